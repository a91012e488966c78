// Stand-in for a SAML token with its holder's private key; the stand-in tokens have no key.
package com.vmware.vcenter.apigw.api.sso.tokenmgmt;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;
import java.util.Optional;

public class SamlTokenEx {
   private final SamlToken _token;

   public SamlTokenEx(SamlToken token) {
      _token = token;
   }

   public SamlToken getToken() {
      return _token;
   }

   public Optional<PrivateKey> getPrivateKey() {
      return Optional.empty();
   }
}
