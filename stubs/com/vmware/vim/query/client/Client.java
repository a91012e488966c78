// Stand-in for the query client: one connection to a management server.
package com.vmware.vim.query.client;

import com.vmware.vim.binding.dataservice.tagging.TagManager;

public interface Client {
   AuthenticationManager getAuthenticationManager();

   TagManager getTagManager();

   com.vmware.vim.vmomi.client.Client getVmomiClient();

   void close();
}
