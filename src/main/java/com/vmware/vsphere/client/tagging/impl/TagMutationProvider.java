/*
 * Creates, renames, attaches, detaches and deletes tags by calling TagService instances obtained
 * from the TagServiceLocator. Every outcome becomes an OperationResult whose error holds a
 * MethodFault built by MixedUtil, instead of an exception reaching the caller. Creation and
 * attachment run in up to twenty passes with a five second pause between them, and a later pass
 * repeats only the work that failed with ManagedObjectNotFound. Attach and detach first turn their
 * resources into URIs grouped by server guid, then call the tag service for each guid. Detach
 * sends a URI to that guid's service only if the service reports the association, and otherwise to
 * the service located with a null guid, which the code treats as the local one.
 */
package com.vmware.vsphere.client.tagging.impl;

import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.fault.InvalidTagAssociationFault;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.impl.dataservice.tagging.TagInfoImpl;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vise.core.model.exception.CompositeException;
import com.vmware.vise.core.model.mutation.OperationEffect;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.uri.resolve.VapiUriSchemeUtil;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.tagging.TagAttachSpec;
import com.vmware.vsphere.client.tagging.TagCreateSpec;
import com.vmware.vsphere.client.tagging.TagDetachSpec;
import com.vmware.vsphere.client.tagging.TagService;
import com.vmware.vsphere.client.tagging.TagServiceLocator;
import com.vmware.vsphere.client.tagging.Util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements the tag mutation operations
 * 
 */
public class TagMutationProvider implements MutationProvider {
   private static final Log _logger = LogFactory.getLog(TagMutationProvider.class);
   /**
    * Number of passes for creation and attachment: the loop test decrements first, so passes see
    * 19 down to 0, and the last pass (0) never queues a retry.
    */
   private static final int RETRY_COUNT = 20;
   /**
    * Pause in milliseconds before each repeat pass; with 20 passes there are at most 19 pauses,
    * about 95 seconds of waiting in the worst case.
    */
   private static final long RETRY_INTERVAL = 5000;
   private final DataService _dataService;
   private final TagServiceLocator _tagServiceLocator;
   private final ObjectReferenceService _objRefService;
   /**
    * Used by toURI to turn https resource URIs into sidecar URLs.
    */
   private final SidecarUrlService _sidecarUrlService;

   /**
    * Constructor.
    * 
    * @param dataService
    *           The data service.
    * @param objRefService
    *           The ObjectReferenceService
    * @param tagServiceLocator
    *           The tag service locator.
    * @param sidecarUrlService
    *           The sidecar url service
    */
   public TagMutationProvider(DataService dataService,
         ObjectReferenceService objRefService,
         TagServiceLocator tagServiceLocator,
         SidecarUrlService sidecarUrlService) {
      _dataService = dataService;
      _objRefService = objRefService;
      _tagServiceLocator = tagServiceLocator;
      _sidecarUrlService = sidecarUrlService;
   }

   public OperationResult add(final TagCreateSpec spec) {
      // addMulti yields exactly one result per spec, whether it succeeds, fails or is interrupted,
      // so index 0 is this spec's result.
      return addMulti(new TagCreateSpec[] { spec })[0];
   }

   public OperationResult[] addMulti(final TagCreateSpec[] specs) {

      Util.checkNotNull(specs, "specs");

      // An empty array returns at once without asking the locator for any service.
      if (specs.length == 0) {
         return new OperationResult[0];
      }

      // Results are appended in completion order, not spec order. For example, with specs A, B, C
      // where B fails with ManagedObjectNotFound on the first pass, the array ends up A, C, B.
      // Error results carry no entity, so callers cannot match them to specs through it.
      List<OperationResult> results = new LinkedList<OperationResult>();
      List<TagCreateSpec> specsList = Arrays.asList(specs);
      List<TagCreateSpec> retrySpecs = new ArrayList<>();
      int retryCount = RETRY_COUNT;
      try {
         // Each pass walks specsList, which after the first pass holds only the specs queued for
         // retry.
         while (retryCount-- > 0) {
            for (TagCreateSpec spec : specsList) {
               try {
                  // A service is fetched from the locator with a null guid for every spec on every
                  // pass.
                  TagService service = _tagServiceLocator.getTagService(null);

                  OperationResult r = new OperationResult();
                  // The result is added before the attach step, so a created tag is reported even
                  // when attaching it fails.
                  ManagedObjectReference moRef = createTag(service, spec);
                  r.result = moRef;
                  r.entity = moRef;
                  results.add(r);
                  if (spec.attachSpec != null) {
                     // An attach error is reported in the new tag's own result.
                     r.error = apply(moRef, spec.attachSpec).error;
                     // The effect names every resource in the attach spec, whether or not the
                     // attach succeeded for it.
                     r.effect = new OperationEffect();
                     r.effect.affectedEntites = spec.attachSpec.resources;
                  }
               } catch (Exception e) {
                  // The fault is looked for as the cause of the caught exception, not the
                  // exception itself. A queued spec gets no result in this pass, and on the last
                  // pass (retryCount 0) it falls through to the error handling instead.
                  if ((e.getCause() instanceof ManagedObjectNotFound) && retryCount > 0) {
                     // we will retry
                     retrySpecs.add(spec);
                     continue;
                  }

                  // Invalid-argument and already-exists causes become localized messages; anything
                  // else, including an exception with no cause, is wrapped as it is by
                  // MixedUtil.getMethodFault.
                  _logger.error("An error occurred while creating tags", e);
                  OperationResult r = new OperationResult();
                  if (e.getCause() instanceof InvalidArgument) {
                     r.error = MixedUtil.getRuntimeFault(Util.getLocalizedString("error.invalidNameInput"));
                  } else if (e.getCause() instanceof AlreadyExistsFault) {
                     r.error = MixedUtil.getRuntimeFault(Util.getLocalizedString("tag.create.form.error.tag.duplicate"));
                  } else {
                     r.error = MixedUtil.getMethodFault(e);
                  }
                  results.add(r);

               }
            }
            // No queued specs means every spec now has a result.
            if (retrySpecs.size() == 0) {
               break;
            }
            // The next pass works only on the queued specs, and a new list collects that pass's
            // retries.
            specsList = retrySpecs;
            retrySpecs = new ArrayList<>();
            // An interruption during this pause ends the whole loop and is handled below.
            Thread.sleep(RETRY_INTERVAL);
         }
      } catch (InterruptedException ex) {
         _logger.error(ex);
         // Restores the thread's interrupt flag, which is cleared when InterruptedException is
         // thrown.
         Thread.currentThread().interrupt();
         // The specs queued for the next pass get the interruption as their error.
         for (TagCreateSpec spec : specsList) {
            OperationResult r = new OperationResult();
            r.error = MixedUtil.getMethodFault(ex);
            results.add(r);
         }
      }

      return results.toArray(new OperationResult[results.size()]);

   }

   public OperationResult apply(final ManagedObjectReference moRef, final TagCreateSpec spec) {
      final OperationResult result = new OperationResult();
      // The entity is set before the null checks, so even a failed result names the tag being
      // updated.
      result.entity = moRef;
      try {
         Util.checkNotNull(moRef, "moRef");
         Util.checkNotNull(spec, "spec");

         TagService service = _tagServiceLocator.getTagService(null);
         TagInfo info = new TagInfoImpl();
         info.setName(spec.tagName);
         info.setDescription(spec.tagDescription);

         service.updateTag(moRef, info);

      } catch (Exception e) {
         _logger.error("An error occurred while updating tag details", e);
         // A duplicate name gets the same localized message as in tag creation; other failures
         // keep their own fault.
         if (e.getCause() instanceof AlreadyExistsFault) {
            result.error = MixedUtil.getRuntimeFault(Util.getLocalizedString("tag.create.form.error.tag.duplicate"));
         } else {
            result.error = MixedUtil.getMethodFault(e);
         }

      }
      return result;
   }

   public OperationResult apply(final ManagedObjectReference tagRef, final TagAttachSpec spec) {

      final OperationResult result = new OperationResult();
      int retryCount = RETRY_COUNT;

      try {
         Util.checkNotNull(spec, "spec");
         Util.checkNotNull(spec.resources, "spec.resources");

         // An empty resources array throws here and is reported as the result's error through the
         // catch below. With several resources the first is the entity and the rest go into the
         // effect.
         result.entity = spec.resources[0];
         if (spec.resources.length > 1) {
            result.effect = new OperationEffect();
            result.effect.affectedEntites = Arrays.copyOfRange(spec.resources, 1, spec.resources.length);
         }

         // A resource that cannot be converted or grouped fails the whole attach before any
         // service call.
         Map<String, List<URI>> objectServerGuidToUri = getObjectServerGuidToUriMap(spec.resources);
         Map<String, List<URI>> retryObjects = new HashMap<>();
         List<Exception> allExceptions = new ArrayList<>();

         // Same pass scheme as addMulti, but per server guid: a guid's whole URI list is sent
         // again when any of its results failed with ManagedObjectNotFound, including URIs that
         // were attached fine.
         while (retryCount-- > 0) {
            for (Map.Entry<String, List<URI>> entry : objectServerGuidToUri.entrySet()) {
               String serverGuid = entry.getKey();
               List<URI> uris = entry.getValue();
               TagService service = _tagServiceLocator.getTagService(serverGuid);

               // One tag is attached to all URIs of this guid in a single bulk call on that guid's
               // service.
               TagManager.AttachTagsResult[] attachResults = service.attachTags(
                     new ManagedObjectReference[] { tagRef },
                     uris.toArray(new URI[uris.size()]));
               List<Exception> errors = extractErrors(attachResults);
               // On the last pass the not-found errors are kept and reported like any other error.
               if (retryCount > 0 && failedWithManagedObjectNotFound(errors)) {
                  retryObjects.put(serverGuid, uris);
                  continue;
               }

               allExceptions.addAll(errors);
            }

            // An empty retry map ends the loop; otherwise the next pass covers only the queued
            // guids.
            if (retryObjects.size() == 0) {
               break;
            }
            objectServerGuidToUri = retryObjects;
            retryObjects = new HashMap<>();

            // An interruption here reaches the catch below, which restores the interrupt flag and
            // reports only the interruption, not the errors gathered so far.
            Thread.sleep(RETRY_INTERVAL);
         }

         // One error is reported as it is, several as a CompositeException, and none leaves the
         // result without an error.
         setErrors(result, allExceptions);

         return result;
      } catch (Exception e) {
         _logger.error("An error occurred while attaching tags", e);
         if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
         }
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   /**
    * Checks the errors' own types, because attach results carry the fault directly rather than as
    * a cause; an empty list gives false.
    */
   static boolean failedWithManagedObjectNotFound(List<Exception> errors) {
      for (Exception error : errors) {
         if (error instanceof ManagedObjectNotFound) {
            return true;
         }
      }
      return false;
   }

   /**
    * Unlike attach, detach makes a single pass over the guids with no retries.
    */
   public OperationResult apply(final ManagedObjectReference tagRef, final TagDetachSpec spec) {
      final OperationResult result = new OperationResult();

      try {
         Util.checkNotNull(spec, "spec");
         Util.checkNotNull(spec.resources, "spec.resources");

         result.entity = spec.resources[0];
         if (spec.resources.length > 1) {
            result.effect = new OperationEffect();
            result.effect.affectedEntites = Arrays.copyOfRange(spec.resources, 1, spec.resources.length);
         }

         Map<String, List<URI>> objectServerGuidToUri = getObjectServerGuidToUriMap(spec.resources);
         List<Exception> exceptions = new ArrayList<>();
         for (Map.Entry<String, List<URI>> entry : objectServerGuidToUri.entrySet()) {
            String serverGuid = entry.getKey();
            List<URI> urisToDetach = entry.getValue();

            TagService objectTagService = _tagServiceLocator.getTagService(serverGuid);

            List<DynamicData> detachResults = new ArrayList<>(urisToDetach.size());
            Set<URI> objectsToDetachFromTargetTagSvc = new HashSet<>(urisToDetach);
            // Asks that guid's service which objects the tag is attached to; the answer decides
            // where each URI is detached.
            URI[] tagServiceAttachedObjects = objectTagService.getAttachedObjects(tagRef);
            if (tagServiceAttachedObjects != null) {
               /**
                * The target tag service may not know about some of the associations being removed. Those are
                * detached from the local tag service instead, the rest from the target tag service.
                */
               Set<URI> tagServiceAttachedObjectsSet = new HashSet<URI>(Arrays.asList(tagServiceAttachedObjects));
               // retainAll returns true when it removed anything, i.e. when the target service
               // does not report some of the URIs. Example: detaching a, b, c while the service
               // reports a and x leaves a for the target and sends b and c to the local service.
               boolean hasDetachingObjectsNotInTargetTagSvc =
                     objectsToDetachFromTargetTagSvc.retainAll(tagServiceAttachedObjectsSet);
               if (hasDetachingObjectsNotInTargetTagSvc) {
                  Set<URI> objectsToDetachFromLocalTagSvc = new HashSet<URI>(urisToDetach);
                  objectsToDetachFromLocalTagSvc.removeAll(objectsToDetachFromTargetTagSvc);
                  _logger.info(String.format(
                        "Target tag service '%s' has some missing tag associations for tag '%s' and following objects "
                              + "'%s', trying to detach them from the local tag service",
                        serverGuid,
                        tagRef,
                        objectsToDetachFromLocalTagSvc));

                  // Detach from local tag service too
                  TagManager.DetachTagsResult[] res = detachTagFromLocalTagSvc(tagRef, objectsToDetachFromLocalTagSvc);
                  detachResults.addAll(Arrays.asList(res));
               }
               // If the target reports an empty array, this set is empty, so every URI went to the
               // local service and the target call is skipped.
               if (objectsToDetachFromTargetTagSvc.size() > 0) {
                  _logger.info(String.format(
                        "Target tag service '%s' will remove tag associations for tag '%s' and following objects '%s'",
                        serverGuid,
                        tagRef,
                        objectsToDetachFromTargetTagSvc));

                  TagManager.DetachTagsResult[] res = detachTag(objectTagService, tagRef, objectsToDetachFromTargetTagSvc);
                  detachResults.addAll(Arrays.asList(res));
               }
            } else {
               // Detach from local tag service
               _logger.info(String
                     .format(
                           "Target tag service '%s' does not have any attached objects for '%s', trying to detach from the local tag service",
                           serverGuid, tagRef));
               // With a null answer every URI of this guid goes to the local service.
               TagManager.DetachTagsResult[] res = detachTagFromLocalTagSvc(tagRef, objectsToDetachFromTargetTagSvc);
               detachResults.addAll(Arrays.asList(res));
            }
            // Errors from both services are collected for all guids before being reported. An
            // exception from any call ends the loop, and only that exception's fault is reported.
            exceptions.addAll(extractErrors(detachResults.toArray(new DynamicData[detachResults.size()])));
         }
         setErrors(result, exceptions);
      } catch (Exception e) {
         _logger.error("An error occurred while detaching tags", e);
         result.error = MixedUtil.getMethodFault(e);
      }

      return result;
   }

   private TagManager.DetachTagsResult[] detachTagFromLocalTagSvc(
         ManagedObjectReference tagRef,
         Set<URI> uris)
         throws Exception {
      // The same null-guid lookup that creation, update and delete use.
      TagService tagService = _tagServiceLocator.getTagService(null);
      return detachTag(tagService, tagRef, uris);
   }

   private TagManager.DetachTagsResult[] detachTag(
         TagService tagService,
         ManagedObjectReference tagRef,
         Set<URI> uris)
         throws Exception {
      // Sends the one tag and the URI set as a single bulk detach; the set's iteration order
      // decides the URI order.
      return tagService.detachTags(new ManagedObjectReference[] { tagRef },
            uris.toArray(new URI[uris.size()]));
   }

   public OperationResult remove(final ManagedObjectReference moRef, final TagCreateSpec spec) {
      OperationResult result = new OperationResult();
      // The entity is set before the null check, so a failed result still names the tag.
      result.entity = moRef;

      try {
         Util.checkNotNull(moRef, "moRef");

         TagService service = _tagServiceLocator.getTagService(null);
         service.deleteTag(moRef);

      } catch (Exception e) {
         _logger.error("An error occurred while deleting a tag", e);
         result.error = MixedUtil.getMethodFault(e);
      }
      return result;
   }

   private ManagedObjectReference createTag(final TagService service, final TagCreateSpec spec)
         throws InterruptedException, ExecutionException
   {
      // Only name and description are set, and the tag is created under spec.categoryMoRef. A
      // failure is thrown to the catch in addMulti.
      TagInfo info = new TagInfoImpl();
      info.setName(spec.tagName);
      info.setDescription(spec.tagDescription);

      return service.createTag(spec.categoryMoRef, info);
   }

   private List<Exception> extractErrors(DynamicData[] results) {
      List<Exception> exceptions = new ArrayList<>();
      // A null array gives an empty list, which setErrors treats as success.
      if (results == null) {
         return exceptions;
      }

      for (DynamicData result : results) {
         Exception ex = getError(result);
         if (ex != null) {
            exceptions.add(ex);
         }
      }
      return exceptions;
   }

   /**
    * Provides unified way to fetch error from the different Associator operations
    * 
    * @param result
    *           - data
    * @return - null in case of no error or actual error object otherwise
    */
   private Exception getError(DynamicData result) {
      // Only attach and detach results are understood; any other type, or a null result, counts as
      // no error.
      if (result instanceof TagManager.AttachTagsResult) {
         Exception ex = ((TagManager.AttachTagsResult) result).getError();
         if (ex instanceof InvalidTagAssociationFault) {
            // Replace an invalid tag association fault with a localized message.
            MethodFault fault = new MethodFault();
            // The replacement fault carries only the localized message; the original fault's
            // details are not kept.
            fault.setMessage(Util.getLocalizedString("error.unableToAttachTag"));
            ex = fault;
         }
         return ex;
      } else if (result instanceof TagManager.DetachTagsResult) {
         return ((TagManager.DetachTagsResult) result).getError();
      }

      return null;
   }

   private void setErrors(OperationResult opResult, List<Exception> exceptions) {
      if (!exceptions.isEmpty()) {
         Exception error = exceptions.size() == 1 ? exceptions.get(0) : new CompositeException(exceptions);
         opResult.error = MixedUtil.getMethodFault(error);
      }
   }

   /**
    * Creates a map of object server guid to the uris of the objects on the server
    * 
    * @param resources
    *           The resources (managed object references & uris) for which a map must be
    *           created
    * @return Map of object server guid to uris
    * @throws Exception
    */
   private Map<String, List<URI>> getObjectServerGuidToUriMap(Object[] resources) throws Exception {
      Map<String, List<URI>> urisByGuid = new HashMap<>();
      for (Object resource : resources) {

         // Conversion runs before the guid lookup, so a resource with no uid aborts the whole
         // grouping.
         URI uri = toURI(resource);

         String objectServerGuid = _objRefService.getServerGuid(resource);
         // Resources with a null or empty server guid all share the "GLOBAL" key, which is later
         // passed to the locator like any other guid.
         if (StringUtils.isEmpty(objectServerGuid)) {
            _logger.warn("Assigning tags to objects which are not managed object references is not supported.");
            objectServerGuid = "GLOBAL";
         }

         // Within each guid, URIs keep the resources' order; the order of guids follows HashMap
         // iteration and is not defined.
         if (!urisByGuid.containsKey(objectServerGuid)) {
            urisByGuid.put(objectServerGuid, new ArrayList<URI>());
         }
         List<URI> uriList = urisByGuid.get(objectServerGuid);
         uriList.add(uri);
      }

      return urisByGuid;
   }

   private URI toURI(Object resource) throws IllegalStateException, URISyntaxException {
      // A uid is required for every resource, though only non-URI resources are built from it.
      String resourceUid = _objRefService.getUid(resource);
      if (resourceUid == null) {
         throw new IllegalStateException("null reference uid for: " + resource);
      }

      // A non-URI resource, such as a managed object reference, becomes a URI parsed from its uid;
      // a malformed uid throws URISyntaxException.
      if (!(resource instanceof URI)) {
         // For managed objects
         return new URI(resourceUid);
      }

      URI uri = (URI) resource;
      // An https URI is first rewritten to a sidecar URL backed by the VECS certificate authority,
      // and the vAPI check then runs on the rewritten URI.
      if ("https".equalsIgnoreCase(uri.getScheme())) {
         uri = _sidecarUrlService.createSidecarUrl(
               uri,
               SidecarUrlService.CertificateAuthority.VECS);
      }
      if (VapiUriSchemeUtil.isVapiUri(uri)) {
         // vAPI URIs are returned in local form; any other URI is returned unchanged.
         return VapiUriSchemeUtil.toLocalVapiUri(uri);
      }

      return uri;
   }
}
