/*
 * Checks that a started host's search registry returns the shared VMODL provider for the
 * inventoryservice namespace.
 */
package com.vmware.vsphere.client.tagging;

import static org.junit.Assert.assertSame;

import com.vmware.vise.search.impl.VmodlUtils;

import org.junit.Test;

public class TaggingSearchExtensionRegistryTest extends TaggingHostTestBase {

   @Test
   public void startedHostServesInventoryServiceNamespaceWithVmodlProvider() {
      assertSame(VmodlUtils.getVmodlProvider(), _host.getSearchRegistry().getProvider("inventoryservice"));
   }
}
