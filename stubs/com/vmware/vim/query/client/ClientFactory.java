// Stand-in for the query client factory.
package com.vmware.vim.query.client;

import java.net.URI;

public interface ClientFactory {
   Client createClient(URI uri, Configuration configuration);

   interface Configuration {
      Class<?> getVersion();

      AuthenticationStrategy getAuthenticationStrategy();
   }
}
