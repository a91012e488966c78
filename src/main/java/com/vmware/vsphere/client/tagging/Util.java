package com.vmware.vsphere.client.tagging;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.metadata.PropertyDescriptor;
import com.vmware.vise.metadata.TypeDescriptor;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ServiceEndpointType;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;

/**
 * Utility for the classes to access the taggingService Plugin.
 * Contains useful functions for working with the HTML5Dev Platform.
 */
public class Util {
   private static final String RESOURCE_BUNDLE_NAME =
      "TaggingService";

   private static final String MANAGED_ENTITY_TYPE =
      "ManagedEntity";

   // Tag category properties
   private static final String TAG_CATEGORY_PROP =
      "category";
   private static final String TAG_CATEGORY_TYPE =
      "inventoryservice:InventoryServiceCategory";
   private static final String TAG_CATEGORY_MULTIPLE_CARDINALITY_PROP =
      "multipleCardinality";
   private static final String TAG_CATEGORY_CHILD_TAGS_PROP =
      "childTags";

   // Tag properties
   private static final String TAG_TYPE =
        "inventoryservice:InventoryServiceTag";
   private static final String TAG_PROP =
        "inventoryservice:tag";

   // Global (ie. not linked mode, IS not even registered with PSC) vc uuid
   public static final String GLOBAL_SERVER_ID = "GLOBAL";

   /**
    * Returns resource string for a supplied id, using TaggingService resource
    * bundle.
    *
    * @param resourceId
    *           Resource id
    * @return Resource string for a supplied id
    */
   static public String getLocalizedString(String resourceId) {
      return ResourceUtil.getString(
         RESOURCE_BUNDLE_NAME, resourceId, Util.class.getClassLoader());
   }

   /* @param resourceId
    *           Resource id
    * @param args
    *           Parameters to be passed to the localized string
    * @return Resource string for a supplied id
    */
   static public String getLocalizedString(String resourceId, String[] args) {
      return ResourceUtil.getString(
            RESOURCE_BUNDLE_NAME, resourceId, args, Util.class.getClassLoader());
   }

   /**
    * Performs rudimentary validation of the query spec provided by the client.
    * Accepts an array of Class objects that are acceptable constraints. If the
    * query spec contains one of the acceptable constraints, the method returns
    * successfully, else a exception is thrown.
    *
    * @param spec
    *        QuerySpec so validate.
    * @param supportedConstraints
    *        Array of Class objects denoting acceptable constraints.
    */
   static public void checkValidQuerySpec(
         QuerySpec spec, Class<?>[] supportedConstraints) {
      if (spec == null) {
         throw new IllegalArgumentException("spec");
      }

      if (spec.resourceSpec == null) {
         throw new IllegalArgumentException("spec.resourceSpec");
      }

      boolean supported = false;
      // The loop does not stop early. Any matching class accepts the spec, and an empty array
      // always rejects it. A null constraint never matches, because isInstance(null) is false.
      for (Class<?> c : supportedConstraints) {
         if (c.isInstance(spec.resourceSpec.constraint)) {
            supported = true;
         }
      }

      if (!supported) {
         throw new IllegalArgumentException("spec.resourceSpec.constraint");
      }
   }

   /**
    * Performs null-check on the object passed as parameter.
    * Threw IllegalArgumentException if the object is null
    *
    * @param obj
    *        Object to validate
    */
   public static void checkNotNull(Object obj, String name) {
      if (obj == null) {
         throw new IllegalArgumentException(name);
      }
   }

   /**
    * Get the PropertyDescriptors specified by the Field of the
    * Classes. All properties are assumed optional.
    * Property name is set to the field name, title and description to the
    * "${fieldName}" key and value type name to the field's type name.
    *
    * @param classes
    *        List of Java SDK classes to search for properties
    * @return Array of TaggingService PropertyDescriptors for all the public
    * Fields in the classes
    */
   public static PropertyDescriptor[] getPropertyDescriptors(
         Class<?>[] classes) {
      List<PropertyDescriptor> result = new LinkedList<PropertyDescriptor>();
      for (Class<?> c : classes) {
         for (Field f : c.getFields()) {
            // For example, a field "name" gives the key "${name}", which is used as both title and
            // description.
            String propNameKey = String.format("${%s}", f.getName());
            PropertyDescriptor p = new PropertyDescriptor();
            p.name = f.getName();
            p.title = propNameKey;
            p.description = propNameKey;
            p.isOptional = true;
            p.providerName = c.getName();

            p.valueTypeName = f.getType().getName();
            result.add(p);
         }
      }
      return result.toArray(new PropertyDescriptor[result.size()]);
   }

   /**
    * Get the property names specified by the Fields of the Class.
    *
    * @param clazz
    *        The Java SDK class to search for properties
    * @return Array of property names for all the public Fields in the class
    */
   public static String[] getPropertyNames(Class<?> clazz) {
      List<String> result = new LinkedList<String>();
      for (Field f : clazz.getFields()) {
         result.add(f.getName());
      }
      return result.toArray(new String[result.size()]);
   }

   /**
    * Get the TypeDescriptors specified by the String array.
    * Name is set to the type name, title and description to the
    * "${typeName}" key, and every type is tagged as user searchable.
    *
    * @param types
    *        List of object type like 'VirtualMachine', 'VmFolder', 'Datacenter'
    * @return Array of TypeDescriptors specified by the String array
    */
   public static TypeDescriptor[] getTypeDescriptors(String[] types) {
      List<TypeDescriptor> result = new LinkedList<TypeDescriptor>();

      for (String type : types) {
         // Each descriptor gets its own map, so changing one type's tags never affects the others.
         Map<String, String> tags = new HashMap<String, String>();
         tags.put("userSearchable", "true");

         // For example, the type "VirtualMachine" gives the title and description
         // "${VirtualMachine}".
         String typeNameKey = String.format("${%s}", type);
         TypeDescriptor t = new TypeDescriptor();
         t.title = typeNameKey;
         t.description = typeNameKey;
         t.name = type;
         t.tags = tags;
         result.add(t);
      }

      return result.toArray(new TypeDescriptor[result.size()]);

   }

   /**
    * Returns the vCenter service specified by guid
    * @param serviceUuid
    * @return VcService for the specified vc
    */
   public static VcService getVcServiceByUuid(String serviceUuid) {
      // The null uuid is passed as a format argument, so the message is built with a null
      // parameter.
      if (serviceUuid == null) {
         throw new IllegalArgumentException(
               Util.getLocalizedString(
                  "error.invalidVcUuid", new String[] { serviceUuid }));
      }

      LinkedVcGroupRegistry registry =
            VimSessionUtil.getLinkedVcGroupRegistry();
      LinkedVcGroup group = registry.getLinkedGroupByServiceUuid(serviceUuid);
      // A group service matches either by its own guid or by an endpoint of type IS with that
      // instance uuid. The first match in group order wins.
      for (VcService service : group.getVcServices()) {
         // Check if endpoint is VC
         if (service.getServiceGuid().equals(serviceUuid)) {
            return service;
         }

         ServiceEndpointEx[] endpoints = service.getServiceEndPoints();
         for (ServiceEndpointEx sep : endpoints) {
            if (sep.getInstanceUuid().equals(serviceUuid)
                  && sep.getServiceEndpointType() == ServiceEndpointType.IS) {
               return service;
            }
         }
      }

      // This is reached when no service in the linked group matches, and it throws the same error
      // as a null uuid.
      throw new IllegalArgumentException(Util.getLocalizedString(
            "error.invalidVcUuid", new String[] { serviceUuid }));
   }

   /**
    * Creates URI from an HTML5 object reference.
    *
    * @param resource
    *        HTLM5 object reference
    * @return URI for the object reference
    */
   public static URI toURI(Object resource) throws URISyntaxException {
      // The reference uid string must parse as a URI, or URISyntaxException is thrown.
      return new URI(QueryUtil.getReferenceUid(resource));
   }

   /**
    * Given the list of potential target objects (of either ManagedEntity or Tag
    * category type), we filter out the objects which the provided tag has
    * already been assigned to.
    *
    * @param dataService
    *           Data service used for querying the data
    * @param tag
    *           Tag for which to get objects
    * @param potentialTargets
    *           List of potential targets for a query filter
    */
   public static Object[] filterAssignedObjects(
         DataService dataService, ManagedObjectReference tag,
         Object[] potentialTargets)
         throws Exception {
      // A null or empty input returns an empty array without querying, so the OR composite below
      // is never built from zero constraints.
      if (potentialTargets == null || potentialTargets.length == 0) {
         return new Object[0];
      }

      // Union constraint builder
      Constraint[] identities = new Constraint[potentialTargets.length];
      // Each target gets one identity constraint, and the constraints are joined with OR, so the
      // query can only return objects from this list.
      for (int i = 0; i < potentialTargets.length; i++) {
         Object target = potentialTargets[i];
         identities[i] =
               QueryUtil.createObjectIdentityConstraint(target);
      }
      CompositeConstraint potentials =
            QueryUtil.createCompositeConstraint(identities, Conjoiner.OR);

      // The query keeps only targets from the potentials set that do not match this constraint, so
      // it must describe every target the tag cannot be assigned to.
      RelationalConstraint exclusions =
         QueryUtil.createRelationalConstraint(
               TAG_PROP,

               // If this tag is directly assigned to targets, exclude them
               QueryUtil.createCompositeConstraint(

                  new Constraint[] {
                     QueryUtil.createObjectIdentityConstraint(tag),
                     QueryUtil.createRelationalConstraint(
                        TAG_CATEGORY_PROP,

                           // If the tag is under a Single cardinality category,
                           // other tags within the category are assigned to
                           // targets, exclude those targets too
                        QueryUtil.createCompositeConstraint(
                           new Constraint[] {
                              QueryUtil.createPropertyConstraint(
                            		TAG_CATEGORY_TYPE,
                                 TAG_CATEGORY_MULTIPLE_CARDINALITY_PROP,
                                 Comparator.EQUALS,
                                 false
                              ),
                              QueryUtil.createRelationalConstraint(
                                 TAG_CATEGORY_CHILD_TAGS_PROP,
                                 QueryUtil.createObjectIdentityConstraint(tag),
                                 false,
                                 TAG_CATEGORY_TYPE
                              )
                           },
                           Conjoiner.AND
                        ),
                        false,
                        TAG_TYPE
                     )
                  },
                  Conjoiner.OR
               ),
               false,
               MANAGED_ENTITY_TYPE
            );


      // EXCEPT yields the potential targets minus the excluded ones; swapping the operands would
      // return the excluded entities instead.
      Constraint filtered =
            QueryUtil.createCompositeConstraint(
               new Constraint[] {
                  potentials, exclusions
               },
               Conjoiner.EXCEPT
            );

      QuerySpec query =
         QueryUtil.buildQuerySpec(
            filtered,
            new String[] {
               "name",
            }
         );
      ResultSet resultSet = QueryUtil.getData(dataService, query);

      ArrayList<Object> resultObjects = new ArrayList<Object>();
      if (resultSet != null) {
         ResultItem[] items = resultSet.items;
         // The items are copied only when the first item is non-null. If items[0] is null, every
         // item is dropped; a null item at a later index is still read and throws.
         if (items != null && items.length > 0 && items[0] != null) {
            for (ResultItem item : items) {
               resultObjects.add(item.resourceObject);
            }
         }
      }

      return resultObjects.toArray(new Object[resultObjects.size()]);
   }

   /**
    * Prepends [Server: endpointUri] to the formatted message built from formatText and args
    * @param endpointUri
    * @param formatText
    * @param args
    * @return formattted message with endpointUri
    */
   public static String formatLogMessage(
         String endpointUri, String formatText, Object... args) {
      String msg = String.format(formatText, args);
      // The result has the form "[Server: uri] message". formatText is applied first, so any '%'
      // in endpointUri is never read as a format specifier.
      return String.format("[Server: %1$s] %2$s", endpointUri, msg);
   }

   /**
    * Checks if server is unavailable by matching 503 error code
    * @param e
    * @return true if e is a UnexpectedStatusCodeException and the status code is 503
    */
   public static boolean isServiceUnavailable(Throwable e) {
      // This is true only for status 503. Any other code or exception type counts as available,
      // and a null e gives false.
      return e instanceof UnexpectedStatusCodeException &&
            ((UnexpectedStatusCodeException)e).getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE;
   }
}
