// Stand-in for the platform's VMODL helper: views of a category or a tag whose calls go through a
// client's connection to the in-memory management server.
package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vim.binding.dataservice.tagging.Category;
import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.dataservice.tagging.Tag;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;

public class VmomiClientHelper {
   /**
    * A view of the object that type names, Category or Tag.
    */
   public static <T extends ManagedObject> T createStub(Client client, Class<T> type,
         ManagedObjectReference ref, ClassLoader classLoader) {
      if (type == Category.class) {
         return type.cast(new Category() {
            @Override
            public void createTag(TagInfo info, Future<ManagedObjectReference> result) {
               client.invoke(result, server -> server.createTag(ref, info));
            }

            @Override
            public void updateInfo(CategoryInfo info, Future<Void> result) {
               client.invoke(result, server -> {
                  server.updateCategory(ref, info);
                  return null;
               });
            }

            @Override
            public void delete(Future<Void> result) {
               client.invoke(result, server -> {
                  server.deleteCategory(ref);
                  return null;
               });
            }
         });
      }
      return type.cast(new Tag() {
         @Override
         public void updateInfo(TagInfo info, Future<Void> result) {
            client.invoke(result, server -> {
               server.updateTag(ref, info);
               return null;
            });
         }

         @Override
         public void delete(Future<Void> result) {
            client.invoke(result, server -> {
               server.deleteTag(ref);
               return null;
            });
         }
      });
   }
}
