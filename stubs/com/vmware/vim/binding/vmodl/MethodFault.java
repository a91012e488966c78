// Stand-in for the VMODL base fault: a RuntimeException whose message is set after it is made.
package com.vmware.vim.binding.vmodl;

public class MethodFault extends RuntimeException {
   private String _message;

   @Override
   public String getMessage() {
      return _message;
   }

   public void setMessage(String message) {
      _message = message;
   }
}
