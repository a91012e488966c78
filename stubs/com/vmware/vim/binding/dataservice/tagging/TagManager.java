// Stand-in for the server-side tag manager: categories are made and tags attached through it.
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.vmomi.core.Future;

import java.net.URI;

public interface TagManager extends ManagedObject {
   void createCategory(CategoryInfo info, Future<ManagedObjectReference> result);

   void bulkAttachTags(URI[] objects, ManagedObjectReference[] tags,
         Future<AttachTagsResult[]> result);

   void bulkDetachTags(URI[] objects, ManagedObjectReference[] tags,
         Future<DetachTagsResult[]> result);

   void queryAttachedObjects(ManagedObjectReference tag, Future<URI[]> result);

   /**
    * The outcome for one (object, tag) pair: no error means it is attached.
    */
   class AttachTagsResult extends DynamicData {
      private final MethodFault _error;

      public AttachTagsResult(MethodFault error) {
         _error = error;
      }

      public MethodFault getError() {
         return _error;
      }
   }

   /**
    * The outcome for one (object, tag) pair: no error means it is not attached.
    */
   class DetachTagsResult extends DynamicData {
      private final MethodFault _error;

      public DetachTagsResult(MethodFault error) {
         _error = error;
      }

      public MethodFault getError() {
         return _error;
      }
   }
}
