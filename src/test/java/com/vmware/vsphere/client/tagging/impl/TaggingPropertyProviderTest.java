/*
 * Builds a catalog of three categories and five tags and checks the property provider's queries.
 * These return the tags an object can still take, every tag as a row, and the objects that carry a
 * given tag.
 */
package com.vmware.vsphere.client.tagging.impl;

import static org.junit.Assert.assertEquals;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vsphere.client.tagging.TagCreateSpec;
import com.vmware.vsphere.client.tagging.TaggingHostTestBase;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TaggingPropertyProviderTest extends TaggingHostTestBase {

   private ManagedObjectReference _prod;
   private ManagedObjectReference _alice;
   private ManagedObjectReference _bob;
   private ManagedObjectReference _gold;

   /**
    * Env (single, VMs): prod on vm-1 and vm-3, test; Owner (multiple, every type): alice on vm-1,
    * bob (described); Storage (single, datastores): gold.
    */
   private void createCatalog() {
      ManagedObjectReference env = category("Env", false, "VirtualMachine");
      _prod = tag(env, "prod", "vm-1", "vm-3");
      tag(env, "test");
      ManagedObjectReference owner = category("Owner", true);
      _alice = tag(owner, "alice", "vm-1");
      _bob = tag(owner, "bob");
      // The tag helper sets no description, so one is added afterwards through apply with a
      // TagCreateSpec.
      TagCreateSpec described = new TagCreateSpec();
      described.tagName = "bob";
      described.tagDescription = "the DBA";
      succeeded(_host.getTagProvider().apply(_bob, described));
      _gold = tag(category("Storage", false, "Datastore"), "gold");
   }

   private static Map<String, Object> row(String name, String description, String categoryName) {
      return Map.of("name", name, "description", description, "categoryName", categoryName);
   }

   @Test
   @SuppressWarnings("unchecked")
   public void assignableTagsLeaveOutTheAttachedAndTheSingleCategorySiblings() {
      createCatalog();

      // vm-1 carries prod and the first Owner tag; test is a sibling of prod in single-cardinality
      // Env and gold needs a datastore, so only the described Owner tag is left.
      Object vm1Tags = _host.getPropertyProvider().getAssignableTagsForTarget(ref("vm-1"));
      List<Map<String, Object>> dsTags =
            (List<Map<String, Object>>) _host.getPropertyProvider().getAssignableTagsForTarget(ref("ds-1"));

      assertEquals(List.of(Map.of("name", "bob", "description", "the DBA", "categoryName", "Owner",
            "resourceObject", _bob)), vm1Tags);
      // Env is limited to VMs and drops out for ds-1; the other three come back in creation order.
      assertEquals(List.of("alice", "bob", "gold"), dsTags.stream().map(row -> row.get("name")).toList());
      // A tag without a description reports an empty string rather than null.
      assertEquals("", dsTags.get(0).get("description"));
      assertEquals(_gold, dsTags.get(2).get("resourceObject"));
   }

   @Test
   public void allTagsHaveNameDescriptionAndCategoryName() {
      createCatalog();

      // Rows from getAllTags carry only name, description and categoryName, with no
      // resourceObject, in creation order.
      assertEquals(List.of(row("prod", "", "Env"), row("test", "", "Env"), row("alice", "", "Owner"),
            row("bob", "the DBA", "Owner"), row("gold", "", "Storage")),
            _host.getPropertyProvider().getAllTags(null));
   }

   @Test
   public void entityObjectsAreTheObjectsThatCarryTheTag() {
      createCatalog();

      ResultSet objects = _host.getPropertyProvider().getEntityObjects(_prod);

      assertEquals(2, objects.items.length);
      for (ResultItem item : objects.items) {
         // properties[0] holds the object's display name: web01 for vm-1, web02 for vm-3.
         assertEquals(item.resourceObject.equals(ref("vm-1")) ? "web01" : "web02",
               item.properties[0].value);
      }
      // The first Owner tag is attached to vm-1 only.
      assertEquals(1, _host.getPropertyProvider().getEntityObjects(_alice).items.length);
   }
}
