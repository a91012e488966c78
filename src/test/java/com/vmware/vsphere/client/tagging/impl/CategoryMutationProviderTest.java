/*
 * Drives the category mutation provider through add, addMulti, apply and remove. Each stored
 * category is then read back through the host server's properties to see what reached it. Failures
 * are expected inside the OperationResult's error field rather than thrown.
 */
package com.vmware.vsphere.client.tagging.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.vim.binding.dataservice.fault.AlreadyExistsFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vsphere.client.tagging.CategoryCreateSpec;
import com.vmware.vsphere.client.tagging.TaggingHostTestBase;
import com.vmware.vsphere.client.tagging.Util;

import org.junit.Test;

public class CategoryMutationProviderTest extends TaggingHostTestBase {

   /**
    * Unlike the base helper, an empty types array is passed as is, and the description "about " +
    * name lets tests check that the description arrived.
    */
   private static CategoryCreateSpec spec(String name, boolean multiple, String... types) {
      CategoryCreateSpec spec = new CategoryCreateSpec();
      spec.categoryName = name;
      spec.categoryDescription = "about " + name;
      spec.multipleCardinality = multiple;
      spec.associableEntityTypes = types;
      return spec;
   }

   @Test
   public void addCreatesCategoryWithEveryField() {
      OperationResult result = _host.getCategoryProvider()
            .add(spec("Env", false, "VirtualMachine", "vim25/5#HostSystem"));

      assertNull(result.error);
      // On add the result and the entity are the same new category reference.
      assertEquals(result.result, result.entity);
      String id = ((ManagedObjectReference) result.result).getValue();
      assertEquals("Env", property(id, "name"));
      assertEquals("about Env", property(id, "description"));
      assertEquals(false, property(id, "multipleCardinality"));
      assertArrayEquals(new String[] { "VirtualMachine", "HostSystem" },
            (Object[]) property(id, "associableEntityTypeName"));
   }

   @Test
   public void addMapsDuplicateAndBlankNamesToLocalizedErrors() {
      _host.getCategoryProvider().add(spec("Env", false));

      // The batch ends at the first error: Owner succeeds, Env is a duplicate, and no result
      // follows for Cost.
      OperationResult[] results = _host.getCategoryProvider().addMulti(
            new CategoryCreateSpec[] { spec("Owner", true), spec("Env", true), spec("Cost", true) });
      assertEquals(2, results.length);
      assertNull(results[0].error);
      assertEquals(Util.getLocalizedString("tag.create.form.error.category.duplicate"),
            results[1].error.getMessage());

      // A name of one space counts as blank and gets the localized invalid-name text.
      assertEquals(Util.getLocalizedString("error.invalidNameInput"),
            _host.getCategoryProvider().add(spec(" ", false)).error.getMessage());
   }

   @Test
   public void applyChangesEveryField() {
      ManagedObjectReference env = category("Env", false, "VirtualMachine");

      // Stage's spec has an empty types array, which lifts Env's VirtualMachine-only limit and
      // makes it associable with every type.
      OperationResult result = _host.getCategoryProvider().apply(env, spec("Stage", true));

      assertNull(result.error);
      assertEquals(env, result.entity);
      assertEquals("Stage", property(env.getValue(), "name"));
      assertEquals("about Stage", property(env.getValue(), "description"));
      assertEquals(true, property(env.getValue(), "multipleCardinality"));
      assertEquals(true, property(env.getValue(), "associableWithAllEntityTypes"));
   }

   @Test
   public void removeDeletesCategoryWithItsTagsAndAttachments() {
      ManagedObjectReference env = category("Env", false);
      ManagedObjectReference prod = tag(env, "prod", "vm-1");

      // Removing the category also deletes its prod tag and takes prod off vm-1, as the next
      // asserts check.
      OperationResult result = _host.getCategoryProvider().remove(env, null);

      assertNull(result.error);
      assertEquals(env, result.entity);
      assertFalse(_host.getServer().getObjects().contains(env));
      assertFalse(_host.getServer().getObjects().contains(prod));
      assertEquals(0, ((Object[]) property("vm-1", "inventoryservice:tag")).length);
   }

   @Test
   public void applyAndRemoveReportFailuresInTheResult() {
      ManagedObjectReference env = category("Env", false);
      category("Owner", true);
      // Same type and server as Env but an id, cat-9, that no category has.
      ManagedObjectReference gone =
            new ManagedObjectReference(env.getType(), "cat-9", env.getServerGuid());

      // Renaming onto an existing name returns the raw AlreadyExistsFault, not the localized
      // duplicate text that add gives, and still names Env as entity.
      OperationResult renamed = _host.getCategoryProvider().apply(env, spec("Owner", true));
      assertEquals(env, renamed.entity);
      assertTrue(renamed.error instanceof AlreadyExistsFault);
      assertTrue(_host.getCategoryProvider().apply(gone, spec("X", true)).error instanceof ManagedObjectNotFound);
      assertTrue(_host.getCategoryProvider().remove(gone, null).error instanceof ManagedObjectNotFound);
      // A null reference yields an error whose message is the parameter name.
      assertEquals("moRef", _host.getCategoryProvider().remove(null, null).error.getMessage());
   }
}
