package com.vmware.vsphere.client.tagging.impl;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.data.query.util.ResultUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Property provider for Tagging relation
 */
public class TaggingPropertyProvider implements PropertyProviderBean {

   // Data Services
   private final DataService _dataService;
   private final QuerySpecBuilder _querySpecBuilder;
   private final ObjectReferenceService _objRefService;

   // Category entity properties
   private final static String ASSOCIABLE_WITH_ALL_ENTITY_TYPES = "associableWithAllEntityTypes";
   private final static String ASSOCIABLE_ENTITY_TYPE_NAME = "associableEntityTypeName";

   // Tag's category property and the category type
   private final static String TAG_CATEGORY_PROP = "category";
   private final static String TAG_CATEGORY_TYPE = "inventoryservice:InventoryServiceCategory";

   // Category entity properties
   private final static String TAG_CATEGORY_MULTIPLE_CARDINALITY_PROP = "multipleCardinality";
   private final static String TAG_CATEGORY_CHILD_TAGS_PROP = "childTags";

   // Tag property linking to the tagged entities
   private final static String TAG_ENTITY_PROP = "entity";

   // Related objects
   private static final String TAG_TYPE = "inventoryservice:InventoryServiceTag";
   private static final String TYPE_MANAGED_ENTITY = "ManagedEntity";
   private static final String INVENTORY_SERVICE_TAG = "inventoryservice:tag";

   public TaggingPropertyProvider(DataService dataService,
           QuerySpecBuilder querySpecBuilder,
           ObjectReferenceService objRefService) {
      _dataService = dataService;
      _querySpecBuilder = querySpecBuilder;
      _objRefService = objRefService;
   }

   /**
    * Retrieves the tags that can still be assigned to the given inventory object
    */
   @type ("Folder,Datacenter,HostSystem,ComputeResource,VirtualMachine," +
         "ClusterComputeResource,Datastore,DistributedVirtualPortgroup," +
         "DistributedVirtualSwitch,OpaqueNetwork,VmwareDistributedVirtualSwitch," +
         "ResourcePool,VirtualApp,StoragePod,Network,com.vmware.content.Library," +
         "com.vmware.content.library.Item")
   public Object getAssignableTagsForTarget(Object target) {
      // The resource type selects which category association rule (associableEntityTypeName)
      // applies.
      String targetType = _objRefService.getResourceObjectType(target);

      // Create a compound EXCEPT constraint which combines associableTagsConstraint
      // and assignedTagsConstraint and cardinalityForTagsConstraint
      //
      // This constraint should return unassigned tags associable with the input entity

      Constraint tagConstraint = _querySpecBuilder.createCompositeConstraint(
            new Constraint[] { associableTagsConstraint(targetType), assignedTagsConstraint(target),
            cardinalityForTagsConstraint(target) }, Conjoiner.EXCEPT);

      QuerySpec qSpec1 = _querySpecBuilder.buildQuerySpec(tagConstraint,
            new String[] { "name", "category", "description" });

      // The same compound EXCEPT constraint is used to determine which categories
      // should be fetched along qSpec2 below, so that each tag's category
      // (stored in "resourceObject" property) can be resolved to its name.

      Constraint compositeConstraint = _querySpecBuilder.createCompositeConstraint(
            new Constraint[] { associableTagsConstraint(targetType), assignedTagsConstraint(target),
            cardinalityForTagsConstraint(target) }, Conjoiner.EXCEPT);
      // Follows the category relation from the remaining tags to their categories, so only
      // categories actually referenced are fetched.
      Constraint categoryConstraint = _querySpecBuilder.createRelationalConstraint(
            TAG_CATEGORY_PROP, compositeConstraint, true, TAG_CATEGORY_TYPE);

      QuerySpec qSpec2 = _querySpecBuilder.buildQuerySpec(categoryConstraint,
            new String[] { "name" });

      RequestSpec reqSpec = new RequestSpec();
      reqSpec.querySpec = new QuerySpec[] { qSpec1, qSpec2 };
      Response response = _dataService.getData(reqSpec);

      // custom response format
      return formatAssociableTagsResultSet(response.resultSet[0], response.resultSet[1]);
   }

   /**
    * Retrieves all tags defined in the system
    */
   @type ("Folder,Datacenter,HostSystem,ComputeResource,VirtualMachine," +
         "ClusterComputeResource,Datastore,DistributedVirtualPortgroup," +
         "DistributedVirtualSwitch,OpaqueNetwork,VmwareDistributedVirtualSwitch," +
         "ResourcePool,VirtualApp,StoragePod,Network,com.vmware.content.LibraryModel," +
         "com.vmware.content.library.ItemModel")
   public List<Map<String, Object>> getAllTags(ManagedObjectReference target) {

      // Retrieve all tags defined in the system
      Constraint tagConstraint = new Constraint();
      tagConstraint.targetType = TAG_TYPE;

      QuerySpec tagQuerySpec = _querySpecBuilder.buildQuerySpec(tagConstraint,
              new String[] { "name", "description", "categoryName" });

      RequestSpec reqSpec = new RequestSpec();
      reqSpec.querySpec = new QuerySpec[]{tagQuerySpec};
      Response response = _dataService.getData(reqSpec);

      return formatAllTagsResultSet(response.resultSet[0]);
   }

   /**
    * Retrieves the objects related to the given tag.
    */
   @type(TAG_TYPE)
   public ResultSet getEntityObjects(ManagedObjectReference target) {

      Constraint tagConstraint = managedForTagConstraint(target);

      QuerySpec tagQuerySpec = _querySpecBuilder.buildQuerySpec(tagConstraint, new String[] { "name" });

      RequestSpec reqSpec = new RequestSpec();
      reqSpec.querySpec = new QuerySpec[]{tagQuerySpec};
      Response response = _dataService.getData(reqSpec);

      return response.resultSet[0];
   }

   // QuerySpec Constraints

   // Relates the given object through the inventoryservice:tag relation
   private Constraint managedForTagConstraint(ManagedObjectReference target) {
      Constraint objectIdentityConstraint = _querySpecBuilder.createObjectIdentityConstraint(target);
      return _querySpecBuilder.createRelationalConstraint(
            INVENTORY_SERVICE_TAG,
            objectIdentityConstraint,
            false,
            TYPE_MANAGED_ENTITY);
   }

   // Find associable tags
   private Constraint associableTagsConstraint(String targetType) {

      // Categories associable with all entity types
      Constraint propertyConstraint1 = _querySpecBuilder.createPropertyConstraint(
            TAG_CATEGORY_TYPE,
            ASSOCIABLE_WITH_ALL_ENTITY_TYPES,
            Comparator.EQUALS, true);

      // Categories associable with the given target Type
      Constraint propertyConstraint2 = _querySpecBuilder.createPropertyConstraint(
            TAG_CATEGORY_TYPE,
            ASSOCIABLE_ENTITY_TYPE_NAME,
            Comparator.EQUALS, targetType);

      // Compose two property constraints with an OR
      Constraint nestedCompositeConstraint = _querySpecBuilder.createCompositeConstraint(
            new Constraint[] { propertyConstraint1, propertyConstraint2 }, Conjoiner.OR);

      // Find tags whose categories match the filter conditions
      Constraint relationalConstraint = _querySpecBuilder.createRelationalConstraint(
            TAG_CATEGORY_PROP,
            nestedCompositeConstraint,
            false,
            TAG_TYPE);

      // Search for associable tags based on the above filter conditions
      return _querySpecBuilder.createCompositeConstraint(
            new Constraint[] { relationalConstraint }, Conjoiner.AND);
   }

   // Find tags assigned to the given object
   private Constraint assignedTagsConstraint(Object target) {
      Constraint objectIdentityConstraint = _querySpecBuilder.createObjectIdentityConstraint(target);
      return _querySpecBuilder.createRelationalConstraint(
            TAG_ENTITY_PROP,
            objectIdentityConstraint,
            false,
            TAG_TYPE);
   }

   // Find tags of categories with multipleCardinality = false whose child tags are assigned to the given object
   private Constraint cardinalityForTagsConstraint(Object target) {

      Constraint objectIdentityConstraint =
            _querySpecBuilder.createObjectIdentityConstraint(target);

      // Tags assigned to the target.
      Constraint nestedRelationalConstraint1 =
            _querySpecBuilder.createRelationalConstraint(
               TAG_ENTITY_PROP,
               objectIdentityConstraint,
               false,
               TAG_TYPE);

      // Categories that have one of those tags as a child.
      Constraint nestedRelationalConstraint2 =
            _querySpecBuilder.createRelationalConstraint(
               TAG_CATEGORY_CHILD_TAGS_PROP,
               nestedRelationalConstraint1,
               false,
               TAG_CATEGORY_TYPE);

      Constraint nestedPropertyConstraint =
            _querySpecBuilder.createPropertyConstraint(
               TAG_CATEGORY_TYPE,
               TAG_CATEGORY_MULTIPLE_CARDINALITY_PROP,
               Comparator.EQUALS, false);

      Constraint compositeConstraint =
            _querySpecBuilder.createCompositeConstraint(
               new Constraint[] { nestedPropertyConstraint,
               nestedRelationalConstraint2 }, Conjoiner.AND);

      return _querySpecBuilder.createRelationalConstraint(
            TAG_CATEGORY_PROP,
            compositeConstraint,
            false,
            TAG_TYPE);
   }

   /**
    * Formats Tag resultset as a list of Tag key-value maps 
    */
   private List<Map<String, Object>> formatAllTagsResultSet(ResultSet tagResultSet) {
      List<Map<String, Object>> formattedTags = new ArrayList<Map<String, Object>>();
      for (ResultItem item : tagResultSet.items) {
         Map<String, Object> itemPropertyMap = new HashMap<String, Object>();
         // name and categoryName are assumed present; a missing property throws
         // NullPointerException, while description alone falls back to "".
         itemPropertyMap.put("name", ResultUtil.getPropertyValue(item, "name").value.toString());
         // a tag without description gets an empty string
         PropertyValue description = ResultUtil.getPropertyValue(item, "description");
         itemPropertyMap.put("description",
             description != null && description.value != null ? description.value.toString() : "");
         itemPropertyMap.put("categoryName",
             ResultUtil.getPropertyValue(item, "categoryName").value.toString());
         formattedTags.add(itemPropertyMap);
      }

      return formattedTags;
   }

   /**
    * Formats multiple Tag/Category resultset as a list of Tag key-value maps
    */
   private List<Map<String, Object>> formatAssociableTagsResultSet(
                                           ResultSet tagResultSet,
                                           ResultSet categoryResultSet) {
      List<Map<String, Object>> formattedResultSet = null;

      // Returns null, not an empty list, when either result set is missing.
      if (tagResultSet != null && categoryResultSet != null) {

         formattedResultSet = new ArrayList<Map<String, Object>>();

         for (ResultItem item : tagResultSet.items) {

            // For each tag store properties and value as a key-value pair
            Map<String, Object> itemPropertyMap = new HashMap<String, Object>();
            itemPropertyMap.put("name",
                ResultUtil.getPropertyValue(item, "name").value.toString());

            // if tag description is null we should set it
            // to empty string.
            if (ResultUtil.getPropertyValue(item, "description") != null
                  && ResultUtil.getPropertyValue(item, "description").value != null) {

               itemPropertyMap.put("description",
                   ResultUtil.getPropertyValue(item, "description").value.toString());

            } else {
               itemPropertyMap.put("description", "");
            }

            // categoryName stays null when the tag's category is not among the fetched categories.
            String categoryName = findCategoryInCategoryList(categoryResultSet,
                ResultUtil.getPropertyValue(item, "category"));

            itemPropertyMap.put("categoryName", categoryName);
            itemPropertyMap.put("resourceObject", item.resourceObject);
            formattedResultSet.add(itemPropertyMap);
         }
      }

      return formattedResultSet;
   }

   // Find the name of the category referenced by the given "category" property.
   // The "name" property is requested explicitly in the category QuerySpec.
   private String findCategoryInCategoryList(
                                 ResultSet categoryResultSet,
                                 PropertyValue resourceObject) {
      for (ResultItem item : categoryResultSet.items) {
         // Matches the tag's "category" value against each category's resourceObject; a missing
         // category property on the tag throws NullPointerException.
         if (resourceObject.value.equals(item.resourceObject)) {
            return ResultUtil.getPropertyValue(item, "name").value.toString();
         }
      }
      return null;
   }
}
