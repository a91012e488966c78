// Stand-in for the search service's VMODL helpers: the one VMODL object model provider.
package com.vmware.vise.search.impl;

import com.vmware.vise.metadata.ObjectModelProvider;

public class VmodlUtils {
   private static final ObjectModelProvider VMODL_PROVIDER = new ObjectModelProvider() {
      @Override
      public String toString() {
         return "VMODL provider";
      }
   };

   public static ObjectModelProvider getVmodlProvider() {
      return VMODL_PROVIDER;
   }
}
