// Stand-in for the tagging category's data: name, description, cardinality, associable types.
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.dataservice.QName;

public interface CategoryInfo {
   enum Cardinality {
      single, multiple
   }

   String getName();

   void setName(String name);

   String getDescription();

   void setDescription(String description);

   Cardinality getCardinality();

   void setCardinality(Cardinality cardinality);

   QName[] getAssociableEntityType();

   void setAssociableEntityType(QName[] types);
}
