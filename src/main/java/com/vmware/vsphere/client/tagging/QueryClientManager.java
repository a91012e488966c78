/*
 * Builds logged-in Query clients for a vCenter's inventory-service endpoint and tears them down
 * again. createClient picks the endpoint, derives a search URL (rewriting an unresolvable host to
 * the vCenter service host), fetches a SAML token for the service's SSO domain, and creates and
 * logs in a client. A certificate-validation failure triggers one retry after the pooled
 * thumbprint is refreshed. Each failed attempt closes the client and releases its pooled HTTP
 * configuration before the error is turned into HostConnectException or AuthenticationException.
 * closeClient is the counterpart: it logs out, closes and releases the configuration, gathering
 * every failure into one CompositeException.
 */
package com.vmware.vsphere.client.tagging;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vim.binding.vim.ServiceDirectory.ServiceEndpoint;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.binding.vmodl.fault.SystemError;
import com.vmware.vim.query.client.AuthenticationStrategy;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.ClientFactory;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.impl.ClientFactoryImpl;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.client.exception.SslException;
import com.vmware.vim.vmomi.client.exception.TransportProtocolException;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;
import com.vmware.vise.core.model.exception.CompositeException;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.util.sidecar.SidecarUrlService.CertificateAuthority;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.ServiceEndpointType;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.sso.AuthSessionHelper;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vmomi.vc.VcAwareSharedHttpConfigPool;
import com.vmware.vsphere.client.tagging.exception.AuthenticationException;
import com.vmware.vsphere.client.tagging.exception.HostConnectException;
import com.vmware.vsphere.client.tagging.impl.TagServiceImpl;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.Validate;
import org.apache.http.conn.HttpHostConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryClientManager {

   private static final Logger _logger = LoggerFactory.getLogger(QueryClientManager.class);

   /**
    * Shared pool of HTTP configurations keyed by service endpoint; every getHttpConfig made while
    * creating a client is matched by a releaseHttpConfig, either on a failure path or later in
    * closeClient.
    */
   private final VcAwareSharedHttpConfigPool _httpConfigPool;
   /**
    * Each manager builds its own factory instance; it is not passed in.
    */
   private final ClientFactory _clientFactory;
   private final SidecarUrlService _sidecarUrlService;
   private final AuthSessionHelper _authSessionHelper;

   public QueryClientManager(
         final VcAwareSharedHttpConfigPool httpConfigPool,
         final SidecarUrlService sidecarUrlService) {
      // Public entry point uses the process-wide AuthSessionHelper singleton; the package-private
      // constructor below lets a different helper be supplied.
      this(httpConfigPool, sidecarUrlService, AuthSessionHelper.getInstance());
   }

   QueryClientManager(
      final VcAwareSharedHttpConfigPool httpConfigPool,
      final SidecarUrlService sidecarUrlService,
      final AuthSessionHelper authSessionHelper
   ) {
      Validate.notNull(sidecarUrlService);
      _clientFactory = new ClientFactoryImpl();
      _httpConfigPool = httpConfigPool;
      _sidecarUrlService = Validate.notNull(sidecarUrlService);
      // The sidecar service and auth helper must be non-null, or construction fails with
      // NullPointerException; the HTTP config pool is stored without a check.
      _authSessionHelper = Validate.notNull(authSessionHelper);
   }

   /**
    * Creates and login to the Query client.
    *
    * @return {@link Client}
    * @throws HostConnectException If the vcService host is unreachable.
    * @throws AuthenticationException If the login fails.
    */
   public Client createClient(final VcService vcService)
         throws HostConnectException, AuthenticationException {

      // Fails with a runtime fault before any token or connection work if the service has no
      // matching inventory-service endpoint.
      ServiceEndpoint serviceEndpoint = getInventoryServiceEndpoint(vcService);
      String searchUrl = getSearchUrl(serviceEndpoint, vcService);

      // The token comes from the SSO domain of this vCenter service; the private key is optional
      // and becomes null when the token carries none, which is passed on as is to the login call.
      SamlTokenEx ssoTokenEx = _authSessionHelper.getSsoTokenEx(vcService.getSsoDomain());
      SamlToken ssoToken = ssoTokenEx.getToken();
      PrivateKey clientPrivateKey = ssoTokenEx.getPrivateKey().orElse(null);

      // Returns a client that is already logged in; the caller owns it and hands it back through
      // closeClient with the same vcService.
      return createClientWithRetry(serviceEndpoint, searchUrl, ssoToken, clientPrivateKey);
   }

   /**
    * Close the Query client.
    *
    * @param client {@link Client}
    * @throws CompositeException
    */
   public void closeClient(final Client client, final VcService vcService)
         throws IllegalArgumentException, CompositeException {

      // Both arguments are needed: the endpoint looked up from vcService is the key under which
      // the pooled HTTP configuration is released.
      if (client == null || vcService == null) {
         throw new IllegalArgumentException("The passed client or vcService is null");
      }

      // The three cleanup steps run independently, so a failed logout still lets the client be
      // closed and the configuration released; their failures are collected here in order.
      List<Exception> exceptionList = new ArrayList<Exception>();
      ServiceEndpoint serviceEndpoint = getInventoryServiceEndpoint(vcService);
      try {
         // A client with no authentication manager skips logout and goes straight to closing.
         if (client.getAuthenticationManager() != null) {
            client.getAuthenticationManager().logout();
         }
      } catch (Exception e) {
         _logger.error("Error logging out of "
            + (serviceEndpoint == null ? "???" : serviceEndpoint.getUrl()), e);
         exceptionList.add(e);
      }
      try {
         client.close();
      } catch (Exception e) {
         _logger.error("Error while trying to close client: ", e);
         exceptionList.add(e);
      }

      try {
         _httpConfigPool.releaseHttpConfig(serviceEndpoint, false);
      } catch (Exception e) {
         _logger.error("Error releasing the client http configuration ", e);
         exceptionList.add(e);
      }

      // Thrown only after all three steps have been tried, so the caller sees every failure at
      // once.
      if (exceptionList.size() != 0) {
         throw new CompositeException(exceptionList);
      }
   }

   /**
    * Picks the first endpoint of type IS whose vcGuid equals the service's own GUID; endpoints of
    * other types, or ones belonging to another vCenter, are skipped.
    */
   private ServiceEndpointEx getInventoryServiceEndpoint(final VcService service) {
      String vcGuid = service.getServiceGuid();
      for (ServiceEndpointEx endpoint : service.getServiceEndPoints()) {
         ServiceEndpointType endpointType = endpoint.getServiceEndpointType();
         if (endpointType == ServiceEndpointType.IS) {
            String endpointVcGuid = endpoint.getVcGuid();
            if (vcGuid.equals(endpointVcGuid)) {
               return endpoint;
            }
         }
      }
      // Reached when no endpoint matches, including when the endpoint list is empty.
      throw MixedUtil.getRuntimeFault("inventory-service-endpoint-not-found-error");
   }

   /**
    * Returns the inventory-service endpoint URL as a string, with its host swapped for the vCenter
    * service host only when the endpoint host cannot be resolved. The sidecar form of the URL is
    * used just to find the host to check; the returned string is still built from the raw endpoint
    * URL, and the sidecar conversion is done again when the client is created.
    */
   private String getSearchUrl(final ServiceEndpoint endpoint, final VcService vcService) {

      String urlStr = endpoint.getUrl();

      // sidecar-url-service code scenario : InventoryServiceEndpoint
      URI qsUri = null;
      try {
         qsUri = new URI(urlStr);
         if ("https".equalsIgnoreCase(qsUri.getScheme())) {
            qsUri = _sidecarUrlService.createSidecarUrl(new URI(urlStr),
                  CertificateAuthority.VECS);
         }
      } catch (URISyntaxException e) {
         // not taking any action when URI throws syntax exception
      }

      // qsUri stays null only when the endpoint URL does not parse, in which case the URL is used
      // unchanged.
      if (qsUri == null) {
         return urlStr;
      }

      // check if the inventory service endpoint url host name is unknown
      try {
         // Resolution is done only to test the host; the address is discarded, and success returns
         // the URL untouched.
         InetAddress.getByName(qsUri.getHost());
         // do not throw for a valid Host Name or a valid IP
         return urlStr;
      } catch (UnknownHostException e) {
         String serviceURL = null;
         if (vcService != null) {
            serviceURL = vcService.getServiceUrl();
         }
         try {
            URI serviceURI = new URI(serviceURL);
            if ("https".equalsIgnoreCase(serviceURI.getScheme())) {
               serviceURI = _sidecarUrlService.createSidecarUrl(new URI(serviceURL),
                     CertificateAuthority.VECS);
            }
            String serviceHost = serviceURI.getHost();
            String qsHost = qsUri.getHost();
            urlStr = urlStr.replaceFirst(qsHost, serviceHost);

         } catch (URISyntaxException ex) {
            // not taking any action when URI throws syntax exception
         }
      } catch (SecurityException e) {
         // not taking any action when InetAddress throws security exception, treat as valid host
         // via exception handling
      }

      // Reached after the host rewrite, or with the original URL when the service URL does not
      // parse or a SecurityException stops the lookup.
      return urlStr;
   }

   /**
    * This method comes to resolve the problem related to the certificate changing and
    * a broken cache item in the HttpConfigPool which results in a CertificateValidationException.
    * When the method detectes this error it creates a query client with a new HttpConfiguration
    * using the new certificate.
    * @param serviceEndpoint
    * @param searchUrl
    * @param ssoToken
    * @param clientPrivateKey
    * @throws AuthenticationException
    * @throws HostConnectException
    */
   private Client createClientWithRetry(ServiceEndpoint serviceEndpoint, String searchUrl,
         SamlToken ssoToken, PrivateKey clientPrivateKey) throws AuthenticationException,
         HostConnectException {
      try {
         // A first attempt that fails with CertificateValidationException has already closed its
         // client and released its HTTP configuration inside createClientForEndpoint, so the retry
         // starts from a clean pool entry.
         return createClientForEndpoint(serviceEndpoint, searchUrl, ssoToken, clientPrivateKey);
      } catch (CertificateValidationException e) {
         // This URI is built only for the log message.
         URI uri = URI.create(searchUrl);
         if ("https".equalsIgnoreCase(uri.getScheme())) {
            uri = _sidecarUrlService.createSidecarUrl(URI.create(searchUrl),
                  CertificateAuthority.VECS);
         }
         String errMsg = Util
               .formatLogMessage(uri.toString(),
                     "Query service threw a CertificateValidationException,"
                           + " seems like its thumbprint has changed. New thumbprint: %1$s.",
                     e.getThumbprint());
         _logger.error(errMsg, e);
         try {
            // Fetches the endpoint again by instance UUID so the pool can take its current
            // thumbprint; there is exactly one retry.
            ServiceEndpoint newEndpoint =
                  VcServiceUtil.fetchServiceEndpoint(serviceEndpoint.instanceUuid);
            _httpConfigPool.updateThumbprint(newEndpoint);
            return createClientForEndpoint(newEndpoint, searchUrl, ssoToken, clientPrivateKey);
         } catch (Exception ex) {
            _logger.error("Retrying to create the query client failed: ", ex);
            // On the retry, only HostConnectException keeps its type; anything else, including a
            // second CertificateValidationException, is wrapped in AuthenticationException.
            if (ex instanceof HostConnectException) {
               throw (HostConnectException) ex;
            }
            throw new AuthenticationException("Unable to create query client: ", ex);
         }
      }
   }

   private Client createClientForEndpoint(final ServiceEndpoint serviceEndpoint,
         final String searchUrl, final SamlToken ssoToken, final PrivateKey clientPrivateKey)
         throws AuthenticationException, HostConnectException, CertificateValidationException {

      // A missing token is rejected before the class loader is switched or any pooled
      // configuration is taken.
      if (ssoToken == null) {
         String msg =
               "No SAML token found. Cannot login to Inventory Service " + searchUrl;
         _logger.error(msg);
         throw new AuthenticationException("The provided SAML token is null.");
      }

      // Use the tagging class loader as context class loader while the client is created
      Thread currThread = Thread.currentThread();
      // The previous context class loader is saved so the finally block can put it back on every
      // exit path, including exceptions.
      ClassLoader originalClassLoader = currThread.getContextClassLoader();
      currThread.setContextClassLoader(TagServiceImpl.class.getClassLoader());
      try {
         URI uri = URI.create(searchUrl);
         if ("https".equalsIgnoreCase(uri.getScheme())) {
            uri = _sidecarUrlService.createSidecarUrl(URI.create(searchUrl),
                  CertificateAuthority.VECS);
         }

         // The sidecar-converted URI is used both to create the client and in log messages;
         // searchUrl itself is passed to the login step.
         String uriStr = uri.toString();

         // From here on the configuration is held from the pool; each failure path below releases
         // it before rethrowing.
         HttpConfiguration config = _httpConfigPool.getHttpConfig(serviceEndpoint);

         HttpClientConfiguration clientConfig = HttpClientConfiguration.Factory.newInstance();
         clientConfig.setHttpConfiguration(config);
         AuthenticationStrategy authStrategy = new TaggingServiceAuthenticationStrategy();
         ClientFactory.Configuration clientFactoryConfig =
            new ClientFactoryConfiguration(clientConfig, authStrategy);

         Client client;
         {
            String sessionInfo = SessionUtil.getSessionInfo();
            _logger.info("Creating a Query Client... " + searchUrl + " (" + sessionInfo + ")");
            try {
               // If the factory throws, no client exists yet, so only the configuration is
               // released.
               client = _clientFactory.createClient(uri, clientFactoryConfig);
            } catch (RuntimeException e) {
               _httpConfigPool.releaseHttpConfig(serviceEndpoint, false);
               throw e;
            }
            try {
               // Login failures close the half-built client before releasing its configuration.
               loginBySamlToken(searchUrl, ssoToken, clientPrivateKey, client);
               _logger.info(Util.formatLogMessage(uriStr, "Login request succeeded."));
            } catch (ClientException e) {
               client.close();
               _httpConfigPool.releaseHttpConfig(serviceEndpoint, false);
               // translateClientException throws on every path, so control reaches the success log
               // below only after a successful login.
               translateClientException(e, uriStr, ssoToken);
            } catch (RuntimeException e) {
               client.close();
               _httpConfigPool.releaseHttpConfig(serviceEndpoint, false);
               // A SystemError during login is reported as an authentication failure; other
               // runtime exceptions pass through unchanged.
               if (e instanceof SystemError) {
                  throw new AuthenticationException("Cannot login to " + uri.toString(), e);
               } else {
                  throw e;
               }
            }
            // The identity hash tells this client instance apart from others in the logs.
            _logger.info("Done creating the Query Client (" + sessionInfo + ", identity " +
                  Integer.toHexString(System.identityHashCode(client)) + ")");
         }
         return client;
      } finally {
         currThread.setContextClassLoader(originalClassLoader);
      }
   }

   /**
    * Convert the ClientException to more suitable one for the caller.
    *
    * @param e {@link ClientException}
    * @param uri
    * @param authnToken - SSO token used for the connection creation
    * @throws HostConnectException
    * @throws AuthenticationException
    */
   private void translateClientException(final ClientException e, final String uri,
         final SamlToken authnToken)
         throws HostConnectException,
         CertificateValidationException, AuthenticationException {
      // Looks through one ExecutionException layer so the real failure decides the outcome; an
      // ExecutionException with no cause is classified as itself.
      Throwable cause = e.getCause();
      if (cause instanceof ExecutionException) {
         // unwrap the cause carried by the ExecutionException
         if (cause.getCause() != null) {
            cause = cause.getCause();
         }
      }

      // Connection-level causes, or any cause Util.isServiceUnavailable flags, become
      // HostConnectException carrying the URI.
      if (cause instanceof ConnectionException
            || cause instanceof HttpHostConnectException
            || cause instanceof SocketException
            || cause instanceof TransportProtocolException
            || Util.isServiceUnavailable(cause)) {
         throw new HostConnectException(uri, cause);
      } else {
         final String sessionInfo = "(" + SessionUtil.getSessionInfo() + ")";
         // A CertificateValidationException may come wrapped in an SslException;
         // in that case it is unwrapped and rethrown.
         if (cause instanceof SslException || cause instanceof CertificateValidationException) {
            // An SslException that only wraps a certificate failure is unwrapped, so both forms
            // reach the same branch.
            if (cause instanceof SslException
                  && cause.getCause() instanceof CertificateValidationException) {
               cause = cause.getCause();
            }
            // Rethrown with its own type so createClientWithRetry can catch it and refresh the
            // thumbprint; other SSL errors end as HostConnectException.
            if (cause instanceof CertificateValidationException) {
               // rethrow the certificate exception itself
               throw (CertificateValidationException) cause;
            } else {
               _logger.error(Util.formatLogMessage(uri, "Invalid certificate. " + sessionInfo),
                     cause);
               throw new HostConnectException(uri, cause);
            }
         } else {
            // For a SecurityError the token's subject, renewability and expiration time are logged
            // instead of a stack trace.
            if (cause instanceof SecurityError) {
               _logger.info(
                     "[Server: {}] SecurityError in login request {}. Login token: subject = {} ; renewable = {} ; expiration time = {}",
                     uri, sessionInfo,
                     authnToken.getSubject(),
                     authnToken.isRenewable(),
                     authnToken.getExpirationTime());
            } else {
               _logger.warn(Util.formatLogMessage(uri, "Error in login request. " + sessionInfo), e);
            }
            // Every cause not handled above ends here as AuthenticationException.
            throw new AuthenticationException("Cannot login to " + uri, cause);
         }
      }
   }

   private void loginBySamlToken(final String searchUrl, final SamlToken ssoToken,
         final PrivateKey clientPrivateKey, final Client client) throws ClientException {

      // The guard skips building the URI and message when info logging is off.
      if (_logger.isInfoEnabled()) {
         URI uri = URI.create(searchUrl);
         _logger.info(Util.formatLogMessage(uri.toString(),
               "Logging in using SAML token. Token expiration time: "
                     + ssoToken.getExpirationTime()));
      }
      try {
         client.getAuthenticationManager().loginBySamlToken(ssoToken, clientPrivateKey);
      } catch (TransportProtocolException e) {
         // Retry the login once on a transport error
         _logger.warn("Unable to login to: " + searchUrl + ", retrying.");
         // A second TransportProtocolException, or any other ClientException, propagates to the
         // caller.
         client.getAuthenticationManager().loginBySamlToken(ssoToken, clientPrivateKey);
      }
   }

   // HTTP client configuration and authentication strategy used by the ClientFactory
   // to create the client.
   private static class ClientFactoryConfiguration implements ClientFactory.Configuration {

      /**
       * Required non-null; the authentication strategy may be null.
       */
      private final HttpClientConfiguration _httpClientConfig;
      private final AuthenticationStrategy _authStrategy;

      public ClientFactoryConfiguration(HttpClientConfiguration httpClientConfig,
            AuthenticationStrategy strategy) {
         Validate.notNull(httpClientConfig);
         _httpClientConfig = httpClientConfig;
         _authStrategy = strategy;
      }

      public HttpClientConfiguration getClientConfig() {
         return _httpClientConfig;
      }

      @Override
      public Class<?> getVersion() {
         // No version class is supplied to the factory.
         return null;
      }

      @Override
      public AuthenticationStrategy getAuthenticationStrategy() {
         return _authStrategy;
      }
   }

   /**
    * Handed to the client factory as the strategy for logging in again. It always asks for a token
    * from the local SSO domain, not from the vCenter service's domain used for the first login.
    */
   private class TaggingServiceAuthenticationStrategy implements AuthenticationStrategy {
      // Logs in again with a token of the local SSO domain; failures are only logged.
      @Override
      public void login(final Client client) {
         try {
            SamlTokenEx ssoTokenEx =
                  _authSessionHelper.getSsoTokenEx(SsoDomainHelper.getLocal());
            SamlToken ssoToken = ssoTokenEx.getToken();
            PrivateKey privateKey = ssoTokenEx.getPrivateKey().orElse(null);
            client.getAuthenticationManager().loginBySamlToken(ssoToken, privateKey);
         } catch (Exception e) {
            _logger.error(
                  "The tagging service query client's attempt to re-login was unsuccessful.", e);

         }
      }

      @Override
      public int getMaxLoginAttempts() {
         // Reports a limit of three login attempts to the client.
         return MAX_LOGIN_ATTEMPTS;
      }

      private static final int MAX_LOGIN_ATTEMPTS = 3;
   }
}
