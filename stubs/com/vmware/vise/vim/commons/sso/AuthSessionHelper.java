// Stand-in for the sign-in service: issues tokens to the user of the current session (no real sign-in).
package com.vmware.vise.vim.commons.sso;

import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.util.session.SessionUtil;

import java.util.Date;

import javax.servlet.http.HttpSession;

public class AuthSessionHelper {
   /**
    * The session attribute that holds the name of the user who logged in.
    */
   public static final String USER_ATTRIBUTE = "AuthSessionHelper.user";

   private static final AuthSessionHelper INSTANCE = new AuthSessionHelper();

   private volatile long _tokenLifetimeMillis = 30 * 60 * 1000;

   public static AuthSessionHelper getInstance() {
      return INSTANCE;
   }

   /**
    * Sets how long the tokens issued from now on hold.
    */
   public void setTokenLifetime(long millis) {
      _tokenLifetimeMillis = millis;
   }

   /**
    * A fresh token for the current session's user; its token is null when nobody logged in.
    */
   public SamlTokenEx getSsoTokenEx(String ssoDomain) {
      HttpSession session = SessionUtil.getHttpSession();
      String user = session == null ? null : (String) session.getAttribute(USER_ATTRIBUTE);
      if (user == null) {
         return new SamlTokenEx(null);
      }
      Date expiration = new Date(System.currentTimeMillis() + _tokenLifetimeMillis);
      return new SamlTokenEx(new SamlToken(user + "@" + ssoDomain, expiration));
   }
}
