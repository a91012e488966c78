// Stand-in for the search service's registry: which object model provider serves each namespace.
package com.vmware.vise.search;

import com.vmware.vise.metadata.ObjectModelProvider;

import java.util.HashMap;
import java.util.Map;

public class SearchServiceExtensionRegistry {
   private final Map<String, ObjectModelProvider> _providers = new HashMap<>();

   public synchronized void registerProvider(ObjectModelProvider provider, String namespace) {
      _providers.put(namespace, provider);
   }

   public synchronized void unregisterProvider(String namespace) {
      _providers.remove(namespace);
   }

   public synchronized ObjectModelProvider getProvider(String namespace) {
      return _providers.get(namespace);
   }
}
