// Stand-in for the management servers of one linked group, in memory: the inventory that the host
// reads, and the tagging catalog (categories, tags and their attachments) that the servers share.
package server;

import com.vmware.vim.binding.dataservice.QName;
import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.dataservice.fault.InvalidTagAssociationFault;
import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.dataservice.tagging.TagInfo;
import com.vmware.vim.binding.dataservice.tagging.TagManager.AttachTagsResult;
import com.vmware.vim.binding.dataservice.tagging.TagManager.DetachTagsResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vsphere.client.tagging.Util;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps inventory objects, categories and tags in insertion-ordered maps, read and changed through
 * synchronized methods, and one static running instance that start() sets and serving(address)
 * returns only when the address is among the guids that addObject collected. Categories and tags
 * get counter ids such as "cat-1" or "tag-2" under Util.GLOBAL_SERVER_ID, and getProperty answers
 * data service property names from these entries. Create, update and delete throw faults for a
 * missing reference or a blank or repeated name, and deleting a category also drops its tags.
 * attachTags and detachTags instead return one result per object and tag pair, with the fault
 * inside; an object is matched by the URI that QueryUtil.getReferenceUid gives for it. An attach
 * fails when the category limits the types and the object's type is not among them, or when the
 * category takes a single tag and another of its tags is already on the object.
 */
public class ManagementServer {
   private static final String CATEGORY_TYPE = "inventoryservice:InventoryServiceCategory";
   private static final String TAG_TYPE = "inventoryservice:InventoryServiceTag";

   private static volatile ManagementServer _running;

   private final List<String> _serverGuids = new ArrayList<>();
   private final Map<ManagedObjectReference, String> _inventory = new LinkedHashMap<>();
   private final Map<ManagedObjectReference, CategoryEntry> _categories = new LinkedHashMap<>();
   private final Map<ManagedObjectReference, TagEntry> _tags = new LinkedHashMap<>();
   private int _categoryCount;
   private int _tagCount;

   private static class CategoryEntry {
      String name;
      String description;
      boolean multiple;
      /**
       * The associable type names; none means every type.
       */
      List<String> types;
   }

   private static class TagEntry {
      String name;
      String description;
      ManagedObjectReference category;
      final Set<ManagedObjectReference> objects = new LinkedHashSet<>();
   }

   /**
    * Makes this the server that answers at its guids.
    */
   public void start() {
      _running = this;
   }

   /**
    * The running server if it answers at the address, else null.
    */
   public static ManagementServer serving(String address) {
      ManagementServer server = _running;
      return server != null && server.getServerGuids().contains(address) ? server : null;
   }

   public static <F extends MethodFault> F fault(F fault, String message) {
      fault.setMessage(message);
      return fault;
   }

   /**
    * Adds an inventory object; its server guid joins the group's guids.
    */
   public synchronized void addObject(String type, String id, String name, String serverGuid) {
      _inventory.put(new ManagedObjectReference(type, id, serverGuid), name);
      if (!_serverGuids.contains(serverGuid)) {
         _serverGuids.add(serverGuid);
      }
   }

   /**
    * The guids of the group's servers; the first is the local one.
    */
   public synchronized List<String> getServerGuids() {
      return new ArrayList<>(_serverGuids);
   }

   /**
    * The inventory objects, then the categories, then the tags.
    */
   public synchronized List<ManagedObjectReference> getObjects() {
      List<ManagedObjectReference> objects = new ArrayList<>(_inventory.keySet());
      objects.addAll(_categories.keySet());
      objects.addAll(_tags.keySet());
      return objects;
   }

   /**
    * The object with this id, or null.
    */
   public synchronized ManagedObjectReference find(String id) {
      return getObjects().stream().filter(ref -> ref.getValue().equals(id)).findFirst()
            .orElse(null);
   }

   public synchronized boolean isInventoryObject(ManagedObjectReference ref) {
      return _inventory.containsKey(ref);
   }

   /**
    * A property of an object, as the data service serves it; null for one it does not have.
    */
   public synchronized Object getProperty(ManagedObjectReference ref, String property) {
      CategoryEntry category = _categories.get(ref);
      if (category != null) {
         return switch (property) {
            case "name" -> category.name;
            case "description" -> category.description;
            case "multipleCardinality" -> category.multiple;
            case "associableWithAllEntityTypes" -> category.types.isEmpty();
            case "associableEntityTypeName" -> category.types.toArray(new String[0]);
            case "childTags" -> tagsWhere(tag -> tag.category.equals(ref));
            default -> null;
         };
      }
      TagEntry tag = _tags.get(ref);
      if (tag != null) {
         return switch (property) {
            case "name" -> tag.name;
            case "description" -> tag.description;
            case "category" -> tag.category;
            case "categoryName" -> _categories.get(tag.category).name;
            case "entity" -> tag.objects.toArray(new ManagedObjectReference[0]);
            default -> null;
         };
      }
      if (_inventory.containsKey(ref)) {
         return switch (property) {
            case "name" -> _inventory.get(ref);
            case "inventoryservice:tag" -> tagsWhere(t -> t.objects.contains(ref));
            default -> null;
         };
      }
      return null;
   }

   /**
    * Opens a session that lasts until the token expires, and returns that time.
    */
   public Date login(SamlToken token) {
      if (token == null) {
         throw fault(new SecurityError(), "No SAML token");
      }
      if (!token.getExpirationTime().after(new Date())) {
         throw fault(new SecurityError(), "The SAML token of " + token.getSubject() + " has expired");
      }
      return token.getExpirationTime();
   }

   public synchronized ManagedObjectReference createCategory(CategoryInfo info) {
      checkCategoryName(info.getName(), null);
      ManagedObjectReference ref =
            new ManagedObjectReference(CATEGORY_TYPE, "cat-" + ++_categoryCount, Util.GLOBAL_SERVER_ID);
      _categories.put(ref, new CategoryEntry());
      setInfo(_categories.get(ref), info);
      return ref;
   }

   public synchronized void updateCategory(ManagedObjectReference ref, CategoryInfo info) {
      CategoryEntry category = category(ref);
      checkCategoryName(info.getName(), ref);
      setInfo(category, info);
   }

   /**
    * Deletes the category with its tags and their attachments.
    */
   public synchronized void deleteCategory(ManagedObjectReference ref) {
      category(ref);
      _tags.values().removeIf(tag -> tag.category.equals(ref));
      _categories.remove(ref);
   }

   public synchronized ManagedObjectReference createTag(ManagedObjectReference categoryRef,
         TagInfo info) {
      category(categoryRef);
      checkTagName(info.getName(), categoryRef, null);
      ManagedObjectReference ref =
            new ManagedObjectReference(TAG_TYPE, "tag-" + ++_tagCount, Util.GLOBAL_SERVER_ID);
      TagEntry tag = new TagEntry();
      tag.category = categoryRef;
      tag.name = info.getName();
      tag.description = info.getDescription();
      _tags.put(ref, tag);
      return ref;
   }

   public synchronized void updateTag(ManagedObjectReference ref, TagInfo info) {
      TagEntry tag = tag(ref);
      checkTagName(info.getName(), tag.category, ref);
      tag.name = info.getName();
      tag.description = info.getDescription();
   }

   public synchronized void deleteTag(ManagedObjectReference ref) {
      tag(ref);
      _tags.remove(ref);
   }

   /**
    * One result per (object, tag), objects first.
    */
   public synchronized AttachTagsResult[] attachTags(URI[] objects, ManagedObjectReference[] tags) {
      List<AttachTagsResult> results = new ArrayList<>();
      for (URI uri : objects) {
         for (ManagedObjectReference tagRef : tags) {
            results.add(new AttachTagsResult(attach(inventoryObject(uri), tagRef)));
         }
      }
      return results.toArray(new AttachTagsResult[results.size()]);
   }

   private MethodFault attach(ManagedObjectReference object, ManagedObjectReference tagRef) {
      TagEntry tag = _tags.get(tagRef);
      if (object == null || tag == null) {
         return fault(new ManagedObjectNotFound(), "No such object or tag: " + object + ", " + tagRef);
      }
      CategoryEntry category = _categories.get(tag.category);
      if (!category.types.isEmpty() && !category.types.contains(object.getType())) {
         return fault(new InvalidTagAssociationFault(),
               category.name + " does not take objects of type " + object.getType());
      }
      if (!category.multiple && _tags.entrySet().stream().anyMatch(other -> !other.getKey().equals(tagRef)
            && other.getValue().category.equals(tag.category)
            && other.getValue().objects.contains(object))) {
         return fault(new InvalidTagAssociationFault(),
               object + " already has a tag of the single category " + category.name);
      }
      tag.objects.add(object);
      return null;
   }

   /**
    * One result per (object, tag), objects first; a pair that was not attached is no error.
    */
   public synchronized DetachTagsResult[] detachTags(URI[] objects, ManagedObjectReference[] tags) {
      List<DetachTagsResult> results = new ArrayList<>();
      for (URI uri : objects) {
         ManagedObjectReference object = inventoryObject(uri);
         for (ManagedObjectReference tagRef : tags) {
            TagEntry tag = _tags.get(tagRef);
            if (object == null || tag == null) {
               results.add(new DetachTagsResult(fault(new ManagedObjectNotFound(),
                     "No such object or tag: " + uri + ", " + tagRef)));
            } else {
               tag.objects.remove(object);
               results.add(new DetachTagsResult(null));
            }
         }
      }
      return results.toArray(new DetachTagsResult[results.size()]);
   }

   /**
    * The URIs of the objects the tag is attached to.
    */
   public synchronized URI[] getAttachedObjects(ManagedObjectReference tagRef) {
      return tag(tagRef).objects.stream().map(object -> URI.create(QueryUtil.getReferenceUid(object)))
            .toArray(URI[]::new);
   }

   private ManagedObjectReference inventoryObject(URI uri) {
      return _inventory.keySet().stream()
            .filter(ref -> QueryUtil.getReferenceUid(ref).equals(uri.toString())).findFirst()
            .orElse(null);
   }

   private ManagedObjectReference[] tagsWhere(Predicate<TagEntry> condition) {
      return _tags.entrySet().stream().filter(entry -> condition.test(entry.getValue()))
            .map(Map.Entry::getKey).toArray(ManagedObjectReference[]::new);
   }

   private CategoryEntry category(ManagedObjectReference ref) {
      CategoryEntry category = _categories.get(ref);
      if (category == null) {
         throw fault(new ManagedObjectNotFound(), "No such category: " + ref);
      }
      return category;
   }

   private TagEntry tag(ManagedObjectReference ref) {
      TagEntry tag = _tags.get(ref);
      if (tag == null) {
         throw fault(new ManagedObjectNotFound(), "No such tag: " + ref);
      }
      return tag;
   }

   private void setInfo(CategoryEntry category, CategoryInfo info) {
      category.name = info.getName();
      category.description = info.getDescription();
      category.multiple = info.getCardinality() == CategoryInfo.Cardinality.multiple;
      QName[] types = info.getAssociableEntityType();
      category.types = new ArrayList<>();
      for (QName type : types == null ? new QName[0] : types) {
         category.types.add(type.getName());
      }
   }

   /**
    * A blank name is invalid; another category must not have it.
    */
   private void checkCategoryName(String name, ManagedObjectReference self) {
      checkNotBlank(name);
      for (Map.Entry<ManagedObjectReference, CategoryEntry> entry : _categories.entrySet()) {
         if (!entry.getKey().equals(self) && entry.getValue().name.equals(name)) {
            throw fault(new AlreadyExistsFault(), "A category named " + name + " exists");
         }
      }
   }

   /**
    * A blank name is invalid; another tag of the category must not have it.
    */
   private void checkTagName(String name, ManagedObjectReference categoryRef,
         ManagedObjectReference self) {
      checkNotBlank(name);
      for (Map.Entry<ManagedObjectReference, TagEntry> entry : _tags.entrySet()) {
         if (!entry.getKey().equals(self) && entry.getValue().category.equals(categoryRef)
               && entry.getValue().name.equals(name)) {
            throw fault(new AlreadyExistsFault(), "A tag named " + name + " exists in the category");
         }
      }
   }

   private static void checkNotBlank(String name) {
      if (StringUtils.isBlank(name)) {
         throw fault(new InvalidArgument(), "The name is blank");
      }
   }
}
