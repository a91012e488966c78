// Stand-in for the VMODL fault raised when a server's certificate no longer matches its thumbprint.
package com.vmware.vim.vmomi.core.exception;

public class CertificateValidationException extends Exception {
   private final String _thumbprint;

   public CertificateValidationException(String thumbprint) {
      _thumbprint = thumbprint;
   }

   public String getThumbprint() {
      return _thumbprint;
   }
}
