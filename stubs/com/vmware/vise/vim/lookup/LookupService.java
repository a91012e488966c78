// Stand-in for the lookup service: the local host's id and the registrations the host made.
package com.vmware.vise.vim.lookup;

import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.util.Arrays;

public class LookupService {
   private final String _localHostId;
   private final ServiceRegistration.Info[] _registrations;

   public LookupService(String localHostId, ServiceRegistration.Info[] registrations) {
      _localHostId = localHostId;
      _registrations = registrations;
   }

   public String getLocalHostId() {
      return _localHostId;
   }

   /**
    * The registrations of the filter's service type.
    */
   public ServiceRegistration.Info[] getServiceRegistrationInfos(ServiceRegistration.Filter filter) {
      return Arrays.stream(_registrations)
            .filter(info -> info.getServiceType().equals(filter.getServiceType()))
            .toArray(ServiceRegistration.Info[]::new);
   }
}
