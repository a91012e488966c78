// Stand-in for the platform's fault helpers.
package com.vmware.vise.vim.commons;

import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.RuntimeFault;

public class MixedUtil {
   public static RuntimeFault getRuntimeFault(String message) {
      RuntimeFault fault = new RuntimeFault();
      fault.setMessage(message);
      return fault;
   }

   /**
    * The MethodFault that e is or wraps, else a new one with e's message.
    */
   public static MethodFault getMethodFault(Exception e) {
      for (Throwable t = e; t != null; t = t.getCause()) {
         if (t instanceof MethodFault) {
            return (MethodFault) t;
         }
      }
      MethodFault fault = new MethodFault();
      fault.setMessage(e.getMessage());
      return fault;
   }
}
