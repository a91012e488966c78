/*
 * Exercises the tag mutation provider. add may attach the new tag at once, and apply's behavior
 * depends on the spec class: TagCreateSpec renames, TagAttachSpec attaches and TagDetachSpec
 * detaches. remove deletes. Results are checked through entity and effect.affectedEntites, and
 * attachments through the tag's entity property.
 */
package com.vmware.vsphere.client.tagging.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vsphere.client.tagging.TagAttachSpec;
import com.vmware.vsphere.client.tagging.TagCreateSpec;
import com.vmware.vsphere.client.tagging.TagDetachSpec;
import com.vmware.vsphere.client.tagging.TaggingHostTestBase;
import com.vmware.vsphere.client.tagging.Util;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;

public class TagMutationProviderTest extends TaggingHostTestBase {
   private static final String DUPLICATE = "tag.create.form.error.tag.duplicate";

   /**
    * categoryMoRef may be null when the spec goes to apply, since the tag is already known there.
    */
   private static TagCreateSpec spec(ManagedObjectReference category, String name) {
      TagCreateSpec spec = new TagCreateSpec();
      spec.categoryMoRef = category;
      spec.tagName = name;
      spec.tagDescription = "about " + name;
      return spec;
   }

   private OperationResult attach(ManagedObjectReference tag, Object... resources) {
      TagAttachSpec spec = new TagAttachSpec();
      spec.resources = resources;
      return _host.getTagProvider().apply(tag, spec);
   }

   private OperationResult detach(ManagedObjectReference tag, Object... resources) {
      TagDetachSpec spec = new TagDetachSpec();
      spec.resources = resources;
      return _host.getTagProvider().apply(tag, spec);
   }

   /**
    * Read as a set, so the order the server lists objects in does not matter.
    */
   private Set<Object> objectsOf(ManagedObjectReference tag) {
      return Set.of((Object[]) property(tag.getValue(), "entity"));
   }

   @Test
   public void addCreatesTagAttachedToTheObjectsGiven() {
      TagCreateSpec spec = spec(category("Env", true), "prod");
      spec.attachSpec = new TagAttachSpec();
      spec.attachSpec.resources = refs("vm-1", "vm-3");

      OperationResult result = _host.getTagProvider().add(spec);

      assertNull(result.error);
      assertEquals(result.result, result.entity);
      ManagedObjectReference prod = (ManagedObjectReference) result.result;
      assertEquals("about prod", property(prod.getValue(), "description"));
      // After add, affectedEntites lists every attached object in the order given.
      assertArrayEquals(refs("vm-1", "vm-3"), result.effect.affectedEntites);
      assertEquals(Set.of(refs("vm-1", "vm-3")), objectsOf(prod));

      TagCreateSpec refused = spec(category("Store", true, "Datastore"), "shared");
      refused.attachSpec = new TagAttachSpec();
      refused.attachSpec.resources = refs("vm-1");
      // Store allows only datastores, so attaching vm-1 during add fails with the localized
      // unable-to-attach text.
      assertEquals(Util.getLocalizedString("error.unableToAttachTag"),
            _host.getTagProvider().add(refused).error.getMessage());
   }

   @Test
   public void applyRenamesTag() {
      ManagedObjectReference prod = tag(category("Env", true), "prod");

      OperationResult result = _host.getTagProvider().apply(prod, spec(null, "production"));

      assertNull(result.error);
      assertEquals(prod, result.entity);
      assertEquals("production", property(prod.getValue(), "name"));
      assertEquals("about production", property(prod.getValue(), "description"));
   }

   @Test
   public void duplicateAndBlankNamesGiveLocalizedErrors() {
      ManagedObjectReference env = category("Env", true);
      ManagedObjectReference prod = tag(env, "prod");
      ManagedObjectReference test = tag(env, "test");
      // prod also exists in Owner, so the duplicate check below is per category, not global.
      tag(category("Owner", true), "prod");

      assertEquals(Util.getLocalizedString(DUPLICATE),
            _host.getTagProvider().add(spec(env, "prod")).error.getMessage());
      assertEquals(Util.getLocalizedString("error.invalidNameInput"),
            _host.getTagProvider().add(spec(env, "")).error.getMessage());
      // Renaming test onto prod is a duplicate, and prod keeps its name.
      assertEquals(Util.getLocalizedString(DUPLICATE),
            _host.getTagProvider().apply(test, spec(null, "prod")).error.getMessage());
      assertEquals("prod", property(prod.getValue(), "name"));
   }

   @Test
   public void removeDeletesTag() {
      ManagedObjectReference prod = tag(category("Env", true), "prod", "vm-1");

      OperationResult result = _host.getTagProvider().remove(prod, null);

      assertNull(result.error);
      assertEquals(prod, result.entity);
      assertFalse(_host.getServer().getObjects().contains(prod));
      // A second remove of the same tag fails with ManagedObjectNotFound.
      assertTrue(_host.getTagProvider().remove(prod, null).error instanceof ManagedObjectNotFound);
   }

   @Test
   public void attachGoesToTheObjectsOfEveryServer() {
      ManagedObjectReference prod = tag(category("Env", true), "prod");

      OperationResult result = attach(prod, (Object[]) refs("vm-1", "vm-3", "ds-1"));

      assertNull(result.error);
      // For attach the first resource becomes the entity and the rest the affected entities: vm-1,
      // then vm-3 on vc-2 and ds-1 on vc-1.
      assertEquals(ref("vm-1"), result.entity);
      assertArrayEquals(refs("vm-3", "ds-1"), result.effect.affectedEntites);
      assertEquals(Set.of(refs("vm-1", "vm-3", "ds-1")), objectsOf(prod));
   }

   @Test
   public void attachReportsWhatTheCategoryDoesNotAllow() {
      ManagedObjectReference env = category("Env", false, "VirtualMachine");
      ManagedObjectReference prod = tag(env, "prod", "vm-1");
      ManagedObjectReference test = tag(env, "test");
      String unable = Util.getLocalizedString("error.unableToAttachTag");

      // test is refused on vm-1 because single-cardinality Env already has prod there, and prod is
      // refused on ds-1 because Env allows only VMs.
      assertEquals(unable, attach(test, ref("vm-1")).error.getMessage());
      assertEquals(unable, attach(prod, ref("ds-1")).error.getMessage());
      OperationResult both = attach(test, (Object[]) refs("vm-1", "ds-1", "vm-2"));
      // With vm-1, ds-1 and vm-2 given, both refusals appear in one error message, yet vm-2 is
      // still attached.
      assertEquals(2, StringUtils.countMatches(both.error.getMessage(), unable));
      assertEquals(Set.of(ref("vm-2")), objectsOf(test));
      // Null resources give an error naming spec.resources.
      assertEquals("spec.resources", attach(prod, (Object[]) null).error.getMessage());
   }

   @Test
   public void attachRetriesObjectThatReachesTheInventoryLater() throws Exception {
      ManagedObjectReference prod = tag(category("Env", true), "prod");
      ManagedObjectReference vm9 = new ManagedObjectReference("VirtualMachine", "vm-9", "vc-2");
      // vm-9 reaches vc-2 only after a one-second delay on another thread; attach is started first
      // and succeeds only by retrying until the object exists. The join makes sure the thread
      // finished before the asserts.
      Thread inventory = new Thread(() -> {
         try {
            Thread.sleep(1000);
            _host.getServer().addObject("VirtualMachine", "vm-9", "web09", "vc-2");
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
      });
      inventory.start();

      OperationResult result = attach(prod, vm9);
      inventory.join();

      assertNull(result.error);
      assertEquals(Set.of(vm9), objectsOf(prod));
   }

   @Test
   public void detachRemovesTheTagWhereverItIsAttached() {
      ManagedObjectReference prod = tag(category("Env", true), "prod", "vm-1", "vm-3");

      // vm-3 carries the tag and vm-2 does not, yet no error comes back: vm-3 is the entity, vm-2
      // an affected entity, and vm-1 keeps the tag.
      OperationResult result = detach(prod, (Object[]) refs("vm-3", "vm-2"));

      assertNull(result.error);
      assertEquals(ref("vm-3"), result.entity);
      assertArrayEquals(refs("vm-2"), result.effect.affectedEntites);
      assertEquals(Set.of(ref("vm-1")), objectsOf(prod));
   }

   @Test
   public void detachReportsUnknownTagAndObject() {
      ManagedObjectReference prod = tag(category("Env", true), "prod");
      ManagedObjectReference gone = new ManagedObjectReference(prod.getType(), "tag-9", prod.getServerGuid());

      assertTrue(detach(gone, ref("vm-1")).error instanceof ManagedObjectNotFound);
      // An unknown tag and an unknown object, vm-9 on vc-1, both fail with ManagedObjectNotFound.
      assertTrue(detach(prod, new ManagedObjectReference("VirtualMachine", "vm-9", "vc-1")).error
            instanceof ManagedObjectNotFound);
   }
}
