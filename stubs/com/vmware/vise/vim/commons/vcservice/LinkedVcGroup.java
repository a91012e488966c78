// Stand-in for a group of linked management servers; the first one is the one started up with.
package com.vmware.vise.vim.commons.vcservice;

import java.util.List;

public class LinkedVcGroup {
   private final List<VcService> _vcServices;

   public LinkedVcGroup(List<VcService> vcServices) {
      _vcServices = vcServices;
   }

   public List<VcService> getVcServices() {
      return _vcServices;
   }

   public VcService getStartUpVcService() {
      return _vcServices.isEmpty() ? null : _vcServices.get(0);
   }
}
