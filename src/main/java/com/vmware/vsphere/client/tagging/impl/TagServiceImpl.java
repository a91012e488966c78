/*
 * Implements TagService over a query Client by calling the asynchronous vmomi tagging API and
 * waiting on a BlockingFuture for the reply. Each method returns only once the call has completed,
 * and failures are thrown from get() as declared exceptions rather than returned. Calls on a
 * single tag or category go through a stub bound to its reference. Manager-wide calls (category
 * creation, bulk attach and detach, attachment queries) go through the TagManager fetched under
 * this class's class loader.
 */
package com.vmware.vsphere.client.tagging.impl;

import com.vmware.vim.binding.dataservice.tagging.Category;
import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.dataservice.tagging.Tag;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vise.vim.commons.vmomi.VmomiClientHelper;
import com.vmware.vsphere.client.tagging.TagService;

import java.net.URI;
import java.util.concurrent.ExecutionException;

/**
 * Default implementation for {@link TagService}.
 *
 *
 */
public class TagServiceImpl implements TagService {
   /**
    * Supplies both the TagManager and the vmomi client that the stubs are built on.
    */
   private final Client _queryClient;

   /**
    * Create a new instance of this class using the given objects.
    *
    * @param queryClient The query client
    */
   TagServiceImpl(Client queryClient) {
      _queryClient = queryClient;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ManagedObjectReference createTag(ManagedObjectReference category, TagInfo info)
         throws InterruptedException, ExecutionException {
      // The stub binds the Category call to the given reference; the new tag's reference comes
      // back through the future.
      Category cat = createStub(Category.class, category);
      Future<ManagedObjectReference> f = new BlockingFuture<ManagedObjectReference>();
      cat.createTag(info, f);
      // Blocks until the reply arrives, then returns the new tag's reference or throws.
      return f.get();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ManagedObjectReference createCategory(CategoryInfo info)
         throws InterruptedException, ExecutionException {
      Future<ManagedObjectReference> f = new BlockingFuture<ManagedObjectReference>();
      getTagManager().createCategory(info, f);
      return f.get();
   }

   private TagManager getTagManager() {
      // The context class loader is switched to this class's loader only for the TagManager
      // lookup. It is restored in finally, so the caller's thread keeps its own loader even when
      // the lookup throws.
      ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
      try {
         Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
         return _queryClient.getTagManager();
      } finally {
         Thread.currentThread().setContextClassLoader(oldClassLoader);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void updateCategory(ManagedObjectReference categoryRef, CategoryInfo info)
         throws InterruptedException, ExecutionException {
      Category c = createStub(Category.class, categoryRef);
      Future<Void> f = new BlockingFuture<Void>();
      c.updateInfo(info, f);
      f.get();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public TagManager.AttachTagsResult[] attachTags(ManagedObjectReference[] tagRefs, URI[] uris)
         throws InterruptedException, ExecutionException {
      Future<TagManager.AttachTagsResult[]> f = new BlockingFuture<TagManager.AttachTagsResult[]>();
      // bulkAttachTags takes the URIs before the tag references, the reverse of this method's
      // parameter order.
      getTagManager().bulkAttachTags(uris, tagRefs, f);
      return f.get();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public URI[] getAttachedObjects(ManagedObjectReference tagRef)
      throws InterruptedException, ExecutionException {
      Future<URI[]> f = new BlockingFuture<URI[]>();
      // TagMutationProvider sends every URI of a guid to the local service when this returns null.
      getTagManager().queryAttachedObjects(tagRef, f);
      return f.get();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public TagManager.DetachTagsResult[] detachTags(ManagedObjectReference[] tagRefs, URI[] uris)
         throws InterruptedException, ExecutionException {
      Future<TagManager.DetachTagsResult[]> f = new BlockingFuture<TagManager.DetachTagsResult[]>();
      // Same reversed argument order as bulkAttachTags.
      getTagManager().bulkDetachTags(uris, tagRefs, f);
      return f.get();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void updateTag(ManagedObjectReference tagRef, TagInfo info)
         throws InterruptedException, ExecutionException {
      Tag t = createStub(Tag.class, tagRef);
      Future<Void> f = new BlockingFuture<Void>();
      t.updateInfo(info, f);
      // For calls with no value, get() is still awaited so that a failure is thrown here.
      f.get();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void deleteTag(ManagedObjectReference tagRef)
         throws InterruptedException, ExecutionException {
      Tag t = createStub(Tag.class, tagRef);
      Future<Void> f = new BlockingFuture<Void>();
      t.delete(f);
      f.get();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void deleteCategory(ManagedObjectReference categoryRef)
         throws InterruptedException, ExecutionException {
      Category c = createStub(Category.class, categoryRef);
      Future<Void> f = new BlockingFuture<Void>();
      c.delete(f);
      f.get();
   }

   /**
    * Stubs use the query client's vmomi client and this class's class loader, the same loader
    * getTagManager switches to.
    */
   private <T extends ManagedObject> T createStub(Class<T> clazz, ManagedObjectReference moRef) {
      return VmomiClientHelper.createStub(_queryClient.getVmomiClient(), clazz, moRef, getClass()
            .getClassLoader());
   }

}
