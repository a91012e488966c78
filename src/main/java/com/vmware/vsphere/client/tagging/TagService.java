package com.vmware.vsphere.client.tagging;

import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;
import java.util.concurrent.ExecutionException;

/**
 * Tag service abstraction that provides the Tag CRUD logic.
 */
public interface TagService {

   /**
    * Create a tag under a given category and with a given specification.
    * @throws ExecutionException
    * @throws InterruptedException
    */
   ManagedObjectReference createTag(ManagedObjectReference categoryMoRef, TagInfo createSpec)
         throws InterruptedException, ExecutionException;

   /**
    * Create a category.
    * @throws ExecutionException
    * @throws InterruptedException
    */
   ManagedObjectReference createCategory(CategoryInfo categoryInfo)
         throws InterruptedException, ExecutionException;

   /**
    * Update a category.
    * @throws ExecutionException
    * @throws InterruptedException
    */
   void updateCategory(ManagedObjectReference categoryMoRef, CategoryInfo updateSpec)
         throws InterruptedException, ExecutionException;

   /**
    * Attach tags to objects.
    * @param objectUris
    * @param tagsMoRefs
    * @throws ExecutionException
    * @throws InterruptedException
    */
   TagManager.AttachTagsResult[] attachTags(ManagedObjectReference[] tagsMoRefs, URI[] objectUris)
         throws InterruptedException, ExecutionException;

   /**
    * Get URIs of the objects that have a given tag attached
    * @param tagMoRef
    * @throws ExecutionException
    * @throws InterruptedException
    */
   URI[] getAttachedObjects(ManagedObjectReference tagMoRef)
         throws InterruptedException, ExecutionException;

   /**
    * Detach tags from objects.
    * @param objectUris
    * @param tagsMoRefs
    * @throws ExecutionException
    * @throws InterruptedException
    */
   TagManager.DetachTagsResult[] detachTags(ManagedObjectReference[] tagsMoRefs, URI[] objectUris)
         throws InterruptedException, ExecutionException;

   /**
    * Update a tag
    * @throws InterruptedException
    * @throws ExecutionException
    */
   void updateTag(ManagedObjectReference tagMoRef, TagInfo updateSpec)
         throws InterruptedException, ExecutionException;

   /**
    * Delete a tag
    * @throws InterruptedException
    * @throws ExecutionException
    */
   void deleteTag(ManagedObjectReference tagMoRef)
         throws InterruptedException, ExecutionException;

   /**
    * Delete a category. Like the other operations, it may throw InterruptedException or
    * ExecutionException, and callers must handle both.
    */
   void deleteCategory(ManagedObjectReference categoryMoRef)
         throws InterruptedException, ExecutionException;

}
