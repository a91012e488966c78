/*
 * Checks how the tag service locator keeps clients per session: one logged-in client per server,
 * released again on logout. Clients are counted as HTTP configs handed out by the host's pool. The
 * tests also cover logging in again after a server session expires, and login failures surfacing
 * as AuthenticationException or HostConnectException.
 */
package com.vmware.vsphere.client.tagging.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.vim.binding.impl.dataservice.tagging.CategoryInfoImpl;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.ServiceEndpointType;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.sso.AuthSessionHelper;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.tagging.TagService;
import com.vmware.vsphere.client.tagging.TaggingHostTestBase;
import com.vmware.vsphere.client.tagging.exception.AuthenticationException;
import com.vmware.vsphere.client.tagging.exception.HostConnectException;

import java.util.Locale;
import java.util.concurrent.ExecutionException;

import javax.servlet.http.HttpSessionEvent;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

public class TagServiceLocatorImplTest extends TaggingHostTestBase {

   /**
    * Finds the server's VcService within its linked group; get throws if no service has that guid.
    */
   private static VcService vcService(String guid) {
      return VimSessionUtil.getLinkedVcGroupRegistry().getLinkedGroupByServiceUuid(guid)
            .getVcServices().stream().filter(service -> service.getServiceGuid().equals(guid))
            .findFirst().get();
   }

   /**
    * The number of configs handed out for the server's first endpoint, used as the count of open
    * clients.
    */
   private int configsInUse(String guid) {
      return _host.getHttpConfigPool().getHandedOutCount(vcService(guid).getServiceEndPoints()[0]);
   }

   private static void createCategory(TagService service, String name) throws Exception {
      CategoryInfoImpl info = new CategoryInfoImpl();
      info.setName(name);
      service.createCategory(info);
   }

   @Test
   public void sessionKeepsOneLoggedInClientPerServer() throws Exception {
      createCategory(_host.getTagServiceLocator().getTagService(null), "Env");
      createCategory(_host.getTagServiceLocator().getTagService("vc-1"), "Owner");
      createCategory(_host.getTagServiceLocator().getTagService("vc-2"), "Cost");

      // null and "vc-1" reach the same client, so vc-1 shows one config in use after two lookups,
      // and vc-2 one after its own.
      assertEquals(1, configsInUse("vc-1"));
      assertEquals(1, configsInUse("vc-2"));
   }

   @Test
   public void logoutLogsOutAndClosesEveryClientOfTheSession() throws Exception {
      TagService local = _host.getTagServiceLocator().getTagService(null);
      _host.getTagServiceLocator().getTagService("vc-2");

      // Logout returns every config, and the client taken before it fails with an
      // ExecutionException caused by SecurityError.
      _host.logout();

      assertEquals(0, configsInUse("vc-1"));
      assertEquals(0, configsInUse("vc-2"));
      try {
         createCategory(local, "Env");
         fail("a closed client still answers");
      } catch (ExecutionException e) {
         assertTrue(e.getCause() instanceof SecurityError);
      }
   }

   @Test
   public void expiredServerSessionIsLoggedInAgain() throws Exception {
      // A 300 ms token lifetime and a 400 ms sleep force the second call to log in again; the test
      // passes if it does not throw.
      AuthSessionHelper.getInstance().setTokenLifetime(300);
      TagService service = _host.getTagServiceLocator().getTagService(null);
      createCategory(service, "Env");

      Thread.sleep(400);

      createCategory(service, "Owner");
   }

   @Test
   public void missingOrExpiredTokenFailsWithAuthenticationException() throws Exception {
      AuthSessionHelper.getInstance().setTokenLifetime(0);
      try {
         _host.getTagServiceLocator().getTagService(null);
         fail("an expired token logged in");
      } catch (AuthenticationException e) {
         assertTrue(e.getCause() instanceof SecurityError);
      }
      assertEquals(0, configsInUse("vc-1"));

      // A new session is registered without any login, so it holds no token and the lookup fails
      // with the null-token message.
      MockHttpSession anonymous = new MockHttpSession();
      SessionUtil.setHttpSession(anonymous);
      _host.getTagServiceLocator().sessionStarted(new HttpSessionEvent(anonymous), Locale.ENGLISH);
      try {
         _host.getTagServiceLocator().getTagService("vc-2");
         fail("no token logged in");
      } catch (AuthenticationException e) {
         assertEquals("The provided SAML token is null.", e.getMessage());
      }
   }

   @Test
   public void serverThatNothingServesFailsWithHostConnectException() throws Exception {
      // vc-9 is in no inventory group, so the login fails with HostConnectException and no config
      // stays handed out.
      ServiceEndpointEx endpoint = new ServiceEndpointEx("https://vc-9:443/invsvc/vmomi/sdk", "vc-9",
            ServiceEndpointType.IS, "vc-9");
      VcService vc9 = new VcService("vc-9", "https://vc-9:443/sdk", "vsphere.local",
            new ServiceEndpointEx[] { endpoint });
      try {
         _host.getClientManager().createClient(vc9);
         fail("a client logged in where no server is");
      } catch (HostConnectException e) {
         assertEquals(0, _host.getHttpConfigPool().getHandedOutCount(endpoint));
      }
   }

   @Test(expected = IllegalStateException.class)
   public void endedSessionHasNoClients() throws Exception {
      _host.logout();
      _host.getTagServiceLocator().getTagService(null);
   }
}
