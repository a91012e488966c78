/*
 * Exercises the static helpers of Util against the base inventory. They cover which targets a tag
 * may still go to, descriptors built from class fields and type names, and query-spec validation.
 * URI building, log formatting, spotting an unavailable service and finding a server by uuid are
 * covered too.
 */
package com.vmware.vsphere.client.tagging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.util.QueryUtil;
import com.vmware.vise.metadata.PropertyDescriptor;
import com.vmware.vise.metadata.TypeDescriptor;

import java.net.URI;
import java.net.URISyntaxException;

import org.junit.Test;

public class UtilTest extends TaggingHostTestBase {

   @Test
   public void filterAssignedObjectsKeepsTheTargetsTheTagCanStillGoTo() throws Exception {
      ManagedObjectReference env = category("Env", false);
      ManagedObjectReference prod = tag(env, "prod", "vm-1");
      tag(env, "test", "vm-2");
      ManagedObjectReference owner = category("Owner", true);
      ManagedObjectReference alice = tag(owner, "alice", "vm-1");
      tag(owner, "bob", "vm-2");

      // vm-1 already carries prod and vm-2 carries test, a sibling in single-cardinality Env, so
      // both are dropped; vm-3 and ds-1 remain in input order.
      assertArrayEquals(refs("vm-3", "ds-1"), Util.filterAssignedObjects(_host.getDataService(), prod,
            refs("vm-1", "vm-2", "vm-3", "ds-1")));
      // Owner allows several tags per object, so vm-2 stays although it carries another Owner tag;
      // only vm-1, which already has this tag, is dropped.
      assertArrayEquals(refs("vm-2", "ds-1"), Util.filterAssignedObjects(_host.getDataService(), alice,
            refs("vm-1", "vm-2", "ds-1")));
      // Null or empty targets give an empty array rather than null, even with no data service.
      assertEquals(0, Util.filterAssignedObjects(null, prod, null).length);
      assertEquals(0, Util.filterAssignedObjects(null, prod, new Object[0]).length);
   }

   @Test
   public void descriptorsComeFromPublicFieldsAndTypeNames() {
      PropertyDescriptor[] properties = Util.getPropertyDescriptors(
            new Class<?>[] { TagDetachSpec.class, TagAttachSpec.class });
      // TagDetachSpec contributes one property and TagAttachSpec two, so index 2 is the attach
      // spec's boolean flag.
      assertEquals(3, properties.length);
      assertEquals("ignoreAlreadyAttached", properties[2].name);
      // Title and description are both the field name in ${...} placeholder form.
      assertEquals("${ignoreAlreadyAttached}", properties[2].title);
      assertEquals("${ignoreAlreadyAttached}", properties[2].description);
      assertEquals("boolean", properties[2].valueTypeName);
      assertEquals(TagAttachSpec.class.getName(), properties[2].providerName);
      assertTrue(properties[0].isOptional);
      assertArrayEquals(new String[] { "resources" }, Util.getPropertyNames(TagDetachSpec.class));

      TypeDescriptor[] types = Util.getTypeDescriptors(new String[] { "VirtualMachine", "HostSystem" });
      assertEquals("HostSystem", types[1].name);
      assertEquals("${HostSystem}", types[1].title);
      assertEquals("${HostSystem}", types[1].description);
      assertEquals("true", types[1].tags.get("userSearchable"));
      // Each type descriptor gets its own tags map, so changing one type's tags cannot change
      // another's.
      assertNotSame(types[0].tags, types[1].tags);
   }

   @Test
   public void checkValidQuerySpecAcceptsOnlyTheListedConstraints() {
      QuerySpec spec = QueryUtil.buildQuerySpec(QueryUtil.createObjectIdentityConstraint(ref("vm-1")),
            new String[] { "name" });
      // The spec's constraint is an ObjectIdentityConstraint, and it passes because Constraint, a
      // supertype, is listed; matching is by assignability, not exact class.
      Util.checkValidQuerySpec(spec, new Class<?>[] { RelationalConstraint.class, Constraint.class });

      assertRejected(null, new Class<?>[] { Constraint.class }, "spec");
      assertRejected(new QuerySpec(), new Class<?>[] { Constraint.class }, "spec.resourceSpec");
      // RelationalConstraint alone does not cover an ObjectIdentityConstraint, and an empty list
      // covers nothing.
      assertRejected(spec, new Class<?>[] { RelationalConstraint.class }, "spec.resourceSpec.constraint");
      assertRejected(spec, new Class<?>[0], "spec.resourceSpec.constraint");
      spec.resourceSpec.constraint = null;
      // A null constraint is rejected even when its listed class would match, with the same path
      // as message.
      assertRejected(spec, new Class<?>[] { ObjectIdentityConstraint.class }, "spec.resourceSpec.constraint");
   }

   /**
    * The exception message is the dotted path of the first missing or unsupported part of the
    * spec.
    */
   private static void assertRejected(QuerySpec spec, Class<?>[] supported, String message) {
      try {
         Util.checkValidQuerySpec(spec, supported);
         fail("accepted: " + message);
      } catch (IllegalArgumentException e) {
         assertEquals(message, e.getMessage());
      }
   }

   @Test
   public void toUriFormatLogMessageAndServiceUnavailable() throws Exception {
      // The URI takes the form urn:vmomi:type:value:serverGuid.
      assertEquals(new URI("urn:vmomi:VirtualMachine:vm-1:vc-1"), Util.toURI(ref("vm-1")));
      try {
         // The space in the value "vm 1" makes the URN unparsable, so toURI throws
         // URISyntaxException.
         Util.toURI(new ManagedObjectReference("VirtualMachine", "vm 1", "vc-1"));
         fail("a uid with a space made a URI");
      } catch (URISyntaxException expected) {
      }

      // Only the message template gets the arguments; the server string is inserted as given, so
      // its own %s survives.
      assertEquals("[Server: https://vc-1/%s] Login 2 of 3 failed.",
            Util.formatLogMessage("https://vc-1/%s", "Login %d of %d failed.", 2, 3));

      // Only an UnexpectedStatusCodeException with status 503 counts: a 500, a plain exception
      // whose message is "503" and null all give false.
      assertTrue(Util.isServiceUnavailable(new UnexpectedStatusCodeException(503)));
      assertFalse(Util.isServiceUnavailable(new UnexpectedStatusCodeException(500)));
      assertFalse(Util.isServiceUnavailable(new IllegalStateException("503")));
      assertFalse(Util.isServiceUnavailable(null));
   }

   @Test
   public void getVcServiceByUuidFindsTheGroupServer() {
      // The lookup goes by service guid and finds vc-2, the server of the second inventory group.
      assertEquals("vc-2", Util.getVcServiceByUuid("vc-2").getServiceGuid());
      try {
         Util.getVcServiceByUuid(null);
         fail("a null uuid found a server");
      } catch (IllegalArgumentException e) {
         // A null uuid fails with the localized error.invalidVcUuid text formatted with that null.
         assertEquals(Util.getLocalizedString("error.invalidVcUuid", new String[] { null }), e.getMessage());
      }
   }
}
