// Stand-in for the server's service directory: only its endpoint type is used.
package com.vmware.vim.binding.vim;

public interface ServiceDirectory {
   /**
    * One service endpoint: its URL and the uuid of the service instance behind it.
    */
   class ServiceEndpoint {
      public String instanceUuid;
      private final String _url;

      public ServiceEndpoint(String url, String instanceUuid) {
         _url = url;
         this.instanceUuid = instanceUuid;
      }

      public String getUrl() {
         return _url;
      }
   }
}
