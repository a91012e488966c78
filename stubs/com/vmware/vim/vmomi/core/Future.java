// Stand-in for the VMODL asynchronous result: the server sets a value or a fault, the caller gets it.
package com.vmware.vim.vmomi.core;

import java.util.concurrent.ExecutionException;

public interface Future<T> {
   void set(T value);

   void setException(Exception fault);

   /**
    * Waits for the result; a fault comes back as the cause of an ExecutionException.
    */
   T get() throws InterruptedException, ExecutionException;
}
