package com.vmware.vsphere.client.tagging;

import com.vmware.vise.metadata.ObjectModelProvider;
import com.vmware.vise.search.SearchServiceExtensionRegistry;
import com.vmware.vise.search.impl.VmodlUtils;

public class TaggingSearchExtensionRegistry {

   private final SearchServiceExtensionRegistry _searchRegistry;

   /**
    * Must match the namespace the existing provider is bound under, or the unregister misses it.
    */
   private static final String INVENTORY_SERVICE_NAMESPACE = "inventoryservice";

   /**
    * Instantiates the registry, unregisters the provider currently bound to
    * the inventory service namespace of the search service and registers
    * the VMODL object model provider under that namespace instead.
    *
    * @param searchRegistry the search service extension registry to update
    */
   public TaggingSearchExtensionRegistry(
      SearchServiceExtensionRegistry searchRegistry) {
      this._searchRegistry = searchRegistry;
      // Unregister before registering so the namespace is free for the replacement; the swap
      // happens once, as a side effect of construction, so creating this object is what rebinds
      // the search service.
      _searchRegistry.unregisterProvider(INVENTORY_SERVICE_NAMESPACE);
      ObjectModelProvider vmodlProvider = VmodlUtils.getVmodlProvider();
      _searchRegistry.registerProvider(vmodlProvider, INVENTORY_SERVICE_NAMESPACE);
   }
}
