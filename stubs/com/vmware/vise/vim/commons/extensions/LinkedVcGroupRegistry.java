// Stand-in for the registry of linked server groups: the host registers its single group.
package com.vmware.vise.vim.commons.extensions;

import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;

public class LinkedVcGroupRegistry {
   private final LinkedVcGroup _group;

   public LinkedVcGroupRegistry(LinkedVcGroup group) {
      _group = group;
   }

   /**
    * The group that holds a server with this guid, or null.
    */
   public LinkedVcGroup getLinkedGroupByServiceUuid(String serviceUuid) {
      boolean known = _group.getVcServices().stream()
            .anyMatch(service -> service.getServiceGuid().equals(serviceUuid));
      return known ? _group : null;
   }

   public LinkedVcGroupRegistry getUtils() {
      return this;
   }

   public LinkedVcGroup[] getStartupLinkedVcGroups() {
      return new LinkedVcGroup[] { _group };
   }
}
