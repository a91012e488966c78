// Stand-in for the tagging category's data object.
package com.vmware.vim.binding.impl.dataservice.tagging;

import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;

public class CategoryInfoImpl implements CategoryInfo {
   private String _name;
   private String _description;
   private Cardinality _cardinality;
   private QName[] _associableEntityType;

   @Override
   public String getName() {
      return _name;
   }

   @Override
   public void setName(String name) {
      _name = name;
   }

   @Override
   public String getDescription() {
      return _description;
   }

   @Override
   public void setDescription(String description) {
      _description = description;
   }

   @Override
   public Cardinality getCardinality() {
      return _cardinality;
   }

   @Override
   public void setCardinality(Cardinality cardinality) {
      _cardinality = cardinality;
   }

   @Override
   public QName[] getAssociableEntityType() {
      return _associableEntityType;
   }

   @Override
   public void setAssociableEntityType(QName[] types) {
      _associableEntityType = types;
   }
}
