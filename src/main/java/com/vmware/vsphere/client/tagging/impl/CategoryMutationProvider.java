/*
 * Turns client mutation requests for tag categories into TagService calls: add and addMulti create
 * categories, apply updates one, and remove deletes one. Each operation gets its TagService from
 * the locator given at construction, passing null, and builds a CategoryInfo from the
 * CategoryCreateSpec fields. Failures are logged and reported in the error field of the returned
 * OperationResult instead of being thrown. Associable entity type names are converted to QNames
 * whose namespace starts with "urn:" before being sent.
 */
package com.vmware.vsphere.client.tagging.impl;

import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.impl.dataservice.QNameImpl;
import com.vmware.vim.binding.impl.dataservice.tagging.CategoryInfoImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.search.impl.NamespaceUtils;
import com.vmware.vise.util.xml.NamespaceUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.tagging.CategoryCreateSpec;
import com.vmware.vsphere.client.tagging.TagService;
import com.vmware.vsphere.client.tagging.TagServiceLocator;
import com.vmware.vsphere.client.tagging.Util;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CategoryMutationProvider implements MutationProvider {

   private final static Log _logger =
      LogFactory.getLog(CategoryMutationProvider.class);

   /**
    * Default namespace prefix for vmomi ( urn:vim)
    */
   private final static String DEFAULT_NAMESPACE_PREFIX = "urn:";

   private final TagServiceLocator _tagServiceLocator;

   public CategoryMutationProvider(final TagServiceLocator tagServiceLocator) {
      _tagServiceLocator = tagServiceLocator;
   }

   /**
    * Transforms an array of fully qualified type names to an array of
    * com.vmware.vim.binding.dataservice.QName based on specs . E.g.
    * urn:vim25/5#VirtualMachine.
    *
    * @param specs
    *           Array of fully qualified type names
    * @return Array of QNames, or null if the input array was null
    */
   private static QName[] typeSpecsToQNames(String[] specs) {
      // A null array is returned as null rather than an empty array, so setAssociableEntityType
      // receives null when the spec lists no types.
      if (specs == null) {
         return null;
      }

      List<QName> names = new LinkedList<QName>();
      for (String spec : specs) {
         // The "urn:" prefix is put in front of whatever namespace NamespaceUtils extracts from
         // the spec, while the unqualified name becomes the QName's local part.
         String namespace = DEFAULT_NAMESPACE_PREFIX
               + NamespaceUtils.getNamespace(spec);
         String unqualifiedName = NamespaceUtil.getUnqualifiedTypeName(spec);
         names.add(new QNameImpl(namespace, unqualifiedName));
      }

      return names.toArray(new QName[names.size()]);
   }

   /**
    * Creates a single category.
    */
   public OperationResult add(CategoryCreateSpec spec) {
      // Indexing [0] is safe because, for a one-element array, addMulti returns exactly one
      // result: either the created category or the error entry. A null spec also ends up as an
      // error entry, because createCategory throws and addMulti catches it.
      return addMulti(new CategoryCreateSpec[] { spec }) [0];
   }

   /**
    * Creates the given categories; on failure an error result is appended
    * after the results created so far.
    */
   public OperationResult[] addMulti(CategoryCreateSpec[] specs) {
      List<OperationResult> results = new LinkedList<OperationResult>();
      try {
         Util.checkNotNull(specs, "specs");

         // An empty array skips the loop and yields an empty result array.
         if (specs.length > 0) {
            for (CategoryCreateSpec spec : specs) {
               // The locator is asked for a service again for every spec, not once per batch.
               TagService service = _tagServiceLocator.getTagService(null);
               OperationResult r = new OperationResult();
               r.result = createCategory(service, spec);
               // Both result and entity hold the reference of the newly created category.
               r.entity = r.result;
               results.add(r);
            }
         }
      } catch (Exception e) {
         // An exception ends the whole loop, so categories created earlier remain, with their
         // results first, and the result array can be shorter than specs.
         _logger.error("A problem occurred while creating categories", e);
         OperationResult r = new OperationResult();
         // Faults are matched on getCause(), so an InvalidArgument or AlreadyExistsFault thrown
         // directly, without wrapping, falls through to the generic method fault.
         if (e.getCause() instanceof InvalidArgument) {
            r.error = MixedUtil.getRuntimeFault(
               Util.getLocalizedString("error.invalidNameInput"));
         }
          else if (e.getCause() instanceof AlreadyExistsFault) {
             r.error = MixedUtil.getRuntimeFault(
                   Util.getLocalizedString("tag.create.form.error.category.duplicate"));
         } else {
            r.error = MixedUtil.getMethodFault(e);
         }
         results.add(r);
      }

      return results.toArray(new OperationResult[results.size()]);
   }

   /**
    * Updates the details of an existing category.
    */
   public OperationResult apply(ManagedObjectReference moRef, CategoryCreateSpec spec) {
      OperationResult result = new OperationResult();
      // entity is set before the null checks, so even an error result carries the reference the
      // caller passed, possibly null.
      result.entity = moRef;
      try {
         Util.checkNotNull(moRef, "moRef");
         Util.checkNotNull(spec, "spec");

         TagService service = _tagServiceLocator.getTagService(null);
         CategoryInfo info = new CategoryInfoImpl();
         info.setName(spec.categoryName);
         info.setDescription(spec.categoryDescription);
         // A true multipleCardinality maps to Cardinality.multiple and false maps to single.
         info.setCardinality(spec.multipleCardinality ? CategoryInfo.Cardinality.multiple : CategoryInfo.Cardinality.single);

         QName[] entityTypes = typeSpecsToQNames(spec.associableEntityTypes);
         info.setAssociableEntityType(entityTypes);

         // The full info is sent, including a null entity type list when the spec gave none.
         service.updateCategory(moRef, info);
      } catch (Exception e) {
         _logger.error("A problem occurred while updating category details", e);
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Deletes a category.
    */
   public OperationResult remove(ManagedObjectReference moRef, CategoryCreateSpec spec) {
      OperationResult result = new OperationResult();
      result.entity = moRef;
      try {
         Util.checkNotNull(moRef, "moRef");

         TagService service = _tagServiceLocator.getTagService(null);
         service.deleteCategory(moRef);
      } catch (Exception e) {
         _logger.error("A problem occurred while deleting a category", e);
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * The spec is not null-checked here; a null spec throws NullPointerException, which addMulti
    * turns into an error result.
    */
   private ManagedObjectReference createCategory(TagService service, CategoryCreateSpec spec) throws InterruptedException, ExecutionException {

      CategoryInfo info = new CategoryInfoImpl();
      info.setName(spec.categoryName);
      info.setDescription(spec.categoryDescription);
      info.setCardinality(spec.multipleCardinality ? CategoryInfo.Cardinality.multiple : CategoryInfo.Cardinality.single);

      QName[] entityTypes = typeSpecsToQNames(spec.associableEntityTypes);
      info.setAssociableEntityType(entityTypes);

      return service.createCategory(info);
   }
}
