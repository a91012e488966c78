// Stand-in for the query client's sign-in to its server.
package com.vmware.vim.query.client;

import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

public interface AuthenticationManager {
   /**
    * Opens a server session that lasts until the token expires.
    */
   void loginBySamlToken(SamlToken token, PrivateKey privateKey) throws ClientException;

   void logout();
}
