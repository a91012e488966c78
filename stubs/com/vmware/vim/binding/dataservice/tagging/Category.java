// Stand-in for the server-side view of a tag category.
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface Category extends ManagedObject {
   void createTag(TagInfo info, Future<ManagedObjectReference> result);

   void updateInfo(CategoryInfo info, Future<Void> result);

   void delete(Future<Void> result);
}
