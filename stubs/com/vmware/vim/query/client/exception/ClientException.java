// Stand-in for the query client's checked fault; the reason is its cause.
package com.vmware.vim.query.client.exception;

public class ClientException extends Exception {
   public ClientException(String message, Throwable cause) {
      super(message, cause);
   }
}
