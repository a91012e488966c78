// Stand-in for a server's service endpoint with its type and the guid of the server it belongs to.
package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.binding.vim.ServiceDirectory.ServiceEndpoint;
import com.vmware.vise.vim.commons.ServiceEndpointType;

public class ServiceEndpointEx extends ServiceEndpoint {
   private final ServiceEndpointType _type;
   private final String _vcGuid;

   public ServiceEndpointEx(String url, String instanceUuid, ServiceEndpointType type,
         String vcGuid) {
      super(url, instanceUuid);
      _type = type;
      _vcGuid = vcGuid;
   }

   public ServiceEndpointType getServiceEndpointType() {
      return _type;
   }

   public String getVcGuid() {
      return _vcGuid;
   }

   public String getInstanceUuid() {
      return instanceUuid;
   }
}
