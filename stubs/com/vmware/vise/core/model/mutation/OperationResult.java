// Stand-in for the platform's result of one mutation.
package com.vmware.vise.core.model.mutation;

public class OperationResult {
   public Object entity;
   public Object result;
   public Exception error;
   public OperationEffect effect;
}
