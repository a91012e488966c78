package com.vmware.vsphere.client.tagging.exception;

/**
 * The exception is thrown when logging in to a host service fails
 */
public class AuthenticationException extends Exception {
   /**
    * The exception is Serializable, and a fixed version keeps its serialized form stable.
    */
   private static final long serialVersionUID = 1L;

   public AuthenticationException(String message) {
      super(message);
   }

   /**
    * The original failure is kept as the cause.
    */
   public AuthenticationException(String message, Throwable cause) {
      super(message, cause);
   }
}
