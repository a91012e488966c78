// Stand-in for the lookup service's registration types: a service's type, a filter, a registration.
package com.vmware.vim.binding.lookup;

import java.util.Objects;

public class ServiceRegistration {

   public static class ServiceType {
      private final String _product;
      private final String _type;

      public ServiceType(String product, String type) {
         _product = product;
         _type = type;
      }

      @Override
      public boolean equals(Object other) {
         return other instanceof ServiceType && _product.equals(((ServiceType) other)._product)
               && _type.equals(((ServiceType) other)._type);
      }

      @Override
      public int hashCode() {
         return Objects.hash(_product, _type);
      }
   }

   public static class Filter {
      private ServiceType _serviceType;

      public ServiceType getServiceType() {
         return _serviceType;
      }

      public void setServiceType(ServiceType serviceType) {
         _serviceType = serviceType;
      }
   }

   /**
    * A registered service: its id, its type and the id of the host that runs it.
    */
   public static class Info {
      private final String _serviceId;
      private final ServiceType _serviceType;
      private final String _hostId;

      public Info(String serviceId, ServiceType serviceType, String hostId) {
         _serviceId = serviceId;
         _serviceType = serviceType;
         _hostId = hostId;
      }

      public String getServiceId() {
         return _serviceId;
      }

      public ServiceType getServiceType() {
         return _serviceType;
      }

      public String getHostId() {
         return _hostId;
      }
   }
}
