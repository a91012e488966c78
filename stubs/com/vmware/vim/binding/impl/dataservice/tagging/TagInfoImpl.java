// Stand-in for the tag's data object.
package com.vmware.vim.binding.impl.dataservice.tagging;

import com.vmware.vim.binding.dataservice.tagging.TagInfo;

public class TagInfoImpl implements TagInfo {
   private String _name;
   private String _description;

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
}
