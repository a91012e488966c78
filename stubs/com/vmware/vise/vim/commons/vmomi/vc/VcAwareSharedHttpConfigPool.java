// Stand-in for the shared HTTP configurations: one per endpoint URL, handed out and released.
package com.vmware.vise.vim.commons.vmomi.vc;

import com.vmware.vim.binding.vim.ServiceDirectory.ServiceEndpoint;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;

import java.util.HashMap;
import java.util.Map;

public class VcAwareSharedHttpConfigPool {
   private final Map<String, HttpConfiguration> _configs = new HashMap<>();
   private final Map<String, Integer> _handedOut = new HashMap<>();

   public synchronized HttpConfiguration getHttpConfig(ServiceEndpoint endpoint) {
      _handedOut.merge(endpoint.getUrl(), 1, Integer::sum);
      return _configs.computeIfAbsent(endpoint.getUrl(), url -> new HttpConfiguration());
   }

   /**
    * Takes one hand-out back; the configuration goes when none is out.
    */
   public synchronized void releaseHttpConfig(ServiceEndpoint endpoint, boolean invalidate) {
      if (_handedOut.merge(endpoint.getUrl(), -1, Integer::sum) <= 0) {
         _handedOut.remove(endpoint.getUrl());
         _configs.remove(endpoint.getUrl());
      }
   }

   /**
    * The endpoint's certificate changed: later hand-outs get a new configuration.
    */
   public synchronized void updateThumbprint(ServiceEndpoint endpoint) {
      _configs.put(endpoint.getUrl(), new HttpConfiguration());
   }

   /**
    * How many hand-outs of the endpoint's configuration are not yet released.
    */
   public synchronized int getHandedOutCount(ServiceEndpoint endpoint) {
      return _handedOut.getOrDefault(endpoint.getUrl(), 0);
   }
}
