// Stand-in for the VMODL client's fault for an HTTP status it did not expect.
package com.vmware.vim.vmomi.client.common;

public class UnexpectedStatusCodeException extends RuntimeException {
   private final int _statusCode;

   public UnexpectedStatusCodeException(int statusCode) {
      super("Unexpected HTTP status " + statusCode);
      _statusCode = statusCode;
   }

   public int getStatusCode() {
      return _statusCode;
   }
}
