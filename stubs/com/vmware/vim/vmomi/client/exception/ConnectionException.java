// Stand-in for the VMODL client's fault when no server answers at an address.
package com.vmware.vim.vmomi.client.exception;

public class ConnectionException extends RuntimeException {
   public ConnectionException(String message) {
      super(message);
   }
}
