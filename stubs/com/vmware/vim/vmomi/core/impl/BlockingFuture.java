// Stand-in for the VMODL future whose get blocks until the result is set.
package com.vmware.vim.vmomi.core.impl;

import com.vmware.vim.vmomi.core.Future;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

public class BlockingFuture<T> implements Future<T> {
   private final CountDownLatch _done = new CountDownLatch(1);
   private volatile T _value;
   private volatile Exception _fault;

   @Override
   public void set(T value) {
      _value = value;
      _done.countDown();
   }

   @Override
   public void setException(Exception fault) {
      _fault = fault;
      _done.countDown();
   }

   @Override
   public T get() throws InterruptedException, ExecutionException {
      _done.await();
      if (_fault != null) {
         throw new ExecutionException(_fault);
      }
      return _value;
   }
}
