// Stand-in for a SAML bearer token: whom it names and until when it holds.
package com.vmware.vim.sso.client;

import java.util.Date;

public class SamlToken {
   private final String _subject;
   private final Date _expirationTime;

   public SamlToken(String subject, Date expirationTime) {
      _subject = subject;
      _expirationTime = expirationTime;
   }

   public String getSubject() {
      return _subject;
   }

   public boolean isRenewable() {
      return false;
   }

   public Date getExpirationTime() {
      return _expirationTime;
   }
}
