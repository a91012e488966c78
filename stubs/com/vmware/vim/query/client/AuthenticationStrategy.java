// Stand-in for the query client's way to log in again once its server session has ended.
package com.vmware.vim.query.client;

public interface AuthenticationStrategy {
   void login(Client client);

   int getMaxLoginAttempts();
}
