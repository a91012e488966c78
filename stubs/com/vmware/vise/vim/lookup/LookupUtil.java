// Stand-in for the lookup helpers.
package com.vmware.vise.vim.lookup;

import com.vmware.vim.binding.lookup.ServiceRegistration;

public class LookupUtil {
   public static String getServiceHostId(ServiceRegistration.Info info) {
      return info.getHostId();
   }
}
