// Stand-in for the platform's object reference service: uid, server guid and type of a reference.
package com.vmware.vise.data.query;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.util.QueryUtil;

public class ObjectReferenceService {
   public String getUid(Object reference) {
      return QueryUtil.getReferenceUid(reference);
   }

   /**
    * The guid of a managed object reference's server; other references have none.
    */
   public String getServerGuid(Object reference) {
      return reference instanceof ManagedObjectReference
            ? ((ManagedObjectReference) reference).getServerGuid() : null;
   }

   public String getResourceObjectType(Object reference) {
      return reference instanceof ManagedObjectReference
            ? ((ManagedObjectReference) reference).getType() : null;
   }
}
