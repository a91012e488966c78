// Stand-in for the query client factory: a client for the management server that the URI's address
// names. A sidecar URL carries that address in its path: /external-vecs/SCHEME/HOST/PORT/PATH.
package com.vmware.vim.query.client.impl;

import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.ClientFactory;

import java.net.URI;

import server.ManagementServer;

public class ClientFactoryImpl implements ClientFactory {
   @Override
   public Client createClient(URI uri, Configuration configuration) {
      String[] path = uri.getPath().split("/");
      String address = path.length > 3 && "external-vecs".equals(path[1]) ? path[3] : uri.getHost();
      return new ClientImpl(address, ManagementServer.serving(address),
            configuration.getAuthenticationStrategy());
   }
}
