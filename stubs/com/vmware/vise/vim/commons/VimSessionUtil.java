// Stand-in for the platform's access to the linked server groups, which the host sets at start.
package com.vmware.vise.vim.commons;

import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;

public class VimSessionUtil {
   private static volatile LinkedVcGroupRegistry _registry;

   public static LinkedVcGroupRegistry getLinkedVcGroupRegistry() {
      return _registry;
   }

   public static void setLinkedVcGroupRegistry(LinkedVcGroupRegistry registry) {
      _registry = registry;
   }
}
