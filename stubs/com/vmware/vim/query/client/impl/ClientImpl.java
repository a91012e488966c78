// Stand-in for the query client: a connection to the in-memory management server, in a server
// session that a SAML token opens and that lasts until the token expires.
package com.vmware.vim.query.client.impl;

import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;
import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.query.client.AuthenticationManager;
import com.vmware.vim.query.client.AuthenticationStrategy;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.core.Future;

import java.net.URI;
import java.security.PrivateKey;
import java.util.Date;
import java.util.function.Function;

import server.ManagementServer;

class ClientImpl implements Client, com.vmware.vim.vmomi.client.Client, AuthenticationManager {
   private final String _address;
   private final ManagementServer _server;
   private final AuthenticationStrategy _authStrategy;
   private volatile Date _sessionEnd;
   private volatile boolean _closed;

   /**
    * @param server the server at the address, or null when nothing serves it
    */
   ClientImpl(String address, ManagementServer server, AuthenticationStrategy authStrategy) {
      _address = address;
      _server = server;
      _authStrategy = authStrategy;
   }

   @Override
   public AuthenticationManager getAuthenticationManager() {
      return this;
   }

   @Override
   public com.vmware.vim.vmomi.client.Client getVmomiClient() {
      return this;
   }

   @Override
   public void close() {
      // Unlike the real client, which shuts its connection down, this only sets a flag. After it,
      // invoke tries no login and fails every call with SecurityError.
      _closed = true;
   }

   @Override
   public void loginBySamlToken(SamlToken token, PrivateKey privateKey) throws ClientException {
      if (_server == null) {
         throw new ClientException("Login failed",
               new ConnectionException("No server answers at " + _address));
      }
      try {
         _sessionEnd = _server.login(token);
      } catch (SecurityError e) {
         throw new ClientException("Login failed", e);
      }
   }

   @Override
   public void logout() {
      _sessionEnd = null;
   }

   /**
    * Once the session has ended, the authentication strategy logs in again first, at most
    * its maximum number of times.
    */
   @Override
   public <T> void invoke(Future<T> result, Function<ManagementServer, T> call) {
      for (int i = 0; !_closed && !inSession() && i < _authStrategy.getMaxLoginAttempts(); i++) {
         _authStrategy.login(this);
      }
      if (!inSession()) {
         result.setException(ManagementServer.fault(new SecurityError(),
               "Not logged in to " + _address));
         return;
      }
      // The call runs on the caller's thread, so the future is already set when invoke returns,
      // unlike the real client, whose calls travel over the network.
      try {
         result.set(call.apply(_server));
      } catch (MethodFault fault) {
         result.setException(fault);
      }
   }

   private boolean inSession() {
      Date end = _sessionEnd;
      return !_closed && end != null && end.after(new Date());
   }

   @Override
   public TagManager getTagManager() {
      return new TagManager() {
         @Override
         public void createCategory(CategoryInfo info, Future<ManagedObjectReference> result) {
            invoke(result, server -> server.createCategory(info));
         }

         @Override
         public void bulkAttachTags(URI[] objects, ManagedObjectReference[] tags,
               Future<AttachTagsResult[]> result) {
            invoke(result, server -> server.attachTags(objects, tags));
         }

         @Override
         public void bulkDetachTags(URI[] objects, ManagedObjectReference[] tags,
               Future<DetachTagsResult[]> result) {
            invoke(result, server -> server.detachTags(objects, tags));
         }

         @Override
         public void queryAttachedObjects(ManagedObjectReference tag, Future<URI[]> result) {
            invoke(result, server -> server.getAttachedObjects(tag));
         }
      };
   }
}
