// Stand-in for the server-side view of a tag.
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface Tag extends ManagedObject {
   void updateInfo(TagInfo info, Future<Void> result);

   void delete(Future<Void> result);
}
