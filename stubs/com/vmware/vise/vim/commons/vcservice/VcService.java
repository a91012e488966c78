// Stand-in for one management server as the platform knows it: guid, URL, SSO domain, endpoints.
package com.vmware.vise.vim.commons.vcservice;

public class VcService {
   private final String _serviceGuid;
   private final String _serviceUrl;
   private final String _ssoDomain;
   private final ServiceEndpointEx[] _endpoints;

   public VcService(String serviceGuid, String serviceUrl, String ssoDomain,
         ServiceEndpointEx[] endpoints) {
      _serviceGuid = serviceGuid;
      _serviceUrl = serviceUrl;
      _ssoDomain = ssoDomain;
      _endpoints = endpoints;
   }

   public String getServiceGuid() {
      return _serviceGuid;
   }

   public String getServiceUrl() {
      return _serviceUrl;
   }

   public String getSsoDomain() {
      return _ssoDomain;
   }

   public ServiceEndpointEx[] getServiceEndPoints() {
      return _endpoints;
   }
}
