/*
 * Gives each test a fresh TaggingHost built from four inventory lines, each naming a type, id,
 * display name and server guid: vm-1, vm-2 and ds-1 on vc-1 and vm-3 on vc-2. A user is logged in
 * before every test and logged out after it. The helpers resolve ids to references through the
 * host's server and read stored properties the same way. They also create categories and tags
 * through the plug-in's mutation providers, failing the test through succeeded as soon as a
 * provider reports an error.
 */
package com.vmware.vsphere.client.tagging;

import static org.junit.Assert.assertNull;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.sso.AuthSessionHelper;

import java.util.List;

import org.junit.After;
import org.junit.Before;

import host.TaggingHost;

/**
 * Starts the host on a small inventory of two servers, with alice logged in.
 */
public abstract class TaggingHostTestBase {
   protected TaggingHost _host;

   @Before
   public void startHost() throws Exception {
      _host = new TaggingHost(List.of(
            "VirtualMachine vm-1 web01 vc-1",
            "VirtualMachine vm-2 db01 vc-1",
            "Datastore ds-1 shared01 vc-1",
            "VirtualMachine vm-3 web02 vc-2"));
      _host.login("alice");
   }

   @After
   public void endSession() throws Exception {
      // AuthSessionHelper is a shared singleton and some tests shorten its token lifetime, so 30 *
      // 60 * 1000 ms (30 minutes) is put back; without it the next test could start with an
      // already expired token.
      AuthSessionHelper.getInstance().setTokenLifetime(30 * 60 * 1000);
      // Tests that already called logout leave no HTTP session, and a second logout is skipped for
      // them.
      if (SessionUtil.getHttpSession() != null) {
         _host.logout();
      }
   }

   protected ManagedObjectReference ref(String id) {
      return _host.getServer().find(id);
   }

   protected Object property(String id, String property) {
      return _host.getServer().getProperty(ref(id), property);
   }

   /**
    * Creates a category through the plug-in; no types means every type.
    */
   protected ManagedObjectReference category(String name, boolean multiple, String... types) {
      CategoryCreateSpec spec = new CategoryCreateSpec();
      spec.categoryName = name;
      spec.multipleCardinality = multiple;
      // An empty varargs array becomes null, so category("Owner", true) leaves the types unset
      // while category("Env", false, "VirtualMachine") sends a one-element array.
      spec.associableEntityTypes = types.length == 0 ? null : types;
      return (ManagedObjectReference) succeeded(_host.getCategoryProvider().add(spec)).result;
   }

   /**
    * Creates a tag through the plug-in, attached to the objects named.
    */
   protected ManagedObjectReference tag(ManagedObjectReference category, String name,
         String... objectIds) {
      TagCreateSpec spec = new TagCreateSpec();
      spec.categoryMoRef = category;
      spec.tagName = name;
      if (objectIds.length > 0) {
         spec.attachSpec = new TagAttachSpec();
         spec.attachSpec.resources = refs(objectIds);
      }
      return (ManagedObjectReference) succeeded(_host.getTagProvider().add(spec)).result;
   }

   protected ManagedObjectReference[] refs(String... ids) {
      ManagedObjectReference[] refs = new ManagedObjectReference[ids.length];
      for (int i = 0; i < ids.length; i++) {
         refs[i] = ref(ids[i]);
      }
      return refs;
   }

   protected static OperationResult succeeded(OperationResult result) {
      // The provider's error message becomes the assertion text, so a failed setup shows what went
      // wrong; the ternary avoids calling getMessage on a null error.
      assertNull(result.error == null ? null : result.error.getMessage(), result.error);
      return result;
   }
}
