// Stand-in for the server helpers: finds an endpoint anew among the registered servers.
package com.vmware.vise.vim.commons;

import com.vmware.vim.binding.vim.ServiceDirectory.ServiceEndpoint;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

public class VcServiceUtil {
   /**
    * The endpoint of the service instance with this uuid, or null.
    */
   public static ServiceEndpoint fetchServiceEndpoint(String instanceUuid) {
      for (LinkedVcGroup group : VimSessionUtil.getLinkedVcGroupRegistry().getStartupLinkedVcGroups()) {
         for (VcService service : group.getVcServices()) {
            for (ServiceEndpoint endpoint : service.getServiceEndPoints()) {
               if (endpoint.instanceUuid.equals(instanceUuid)) {
                  return endpoint;
               }
            }
         }
      }
      return null;
   }
}
