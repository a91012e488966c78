// Stand-in for the tag's data: name and description.
package com.vmware.vim.binding.dataservice.tagging;

public interface TagInfo {
   String getName();

   void setName(String name);

   String getDescription();

   void setDescription(String description);
}
