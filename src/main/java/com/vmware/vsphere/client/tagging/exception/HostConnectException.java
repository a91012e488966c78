package com.vmware.vsphere.client.tagging.exception;

/**
 * The exception is thrown when host service connect error happens
 */
public class HostConnectException extends Exception {
   private static final long serialVersionUID = 1L;

   /**
    * The message names the URI that failed, and the original failure is kept as the cause.
    */
   public HostConnectException(String uri, Throwable cause) {
      super("Unable to connect to " + uri, cause);
   }
}
