package com.vmware.vsphere.client.tagging.impl;

import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.query.client.Client;
import com.vmware.vise.security.session.UserSessionListener;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.lookup.LookupService;
import com.vmware.vise.vim.lookup.LookupUtil;
import com.vmware.vsphere.client.tagging.QueryClientManager;
import com.vmware.vsphere.client.tagging.TagService;
import com.vmware.vsphere.client.tagging.TagServiceLocator;
import com.vmware.vsphere.client.tagging.Util;
import com.vmware.vsphere.client.tagging.exception.AuthenticationException;
import com.vmware.vsphere.client.tagging.exception.HostConnectException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Chooses a Tag service based on the provided VC service uuid. 
 */
public class TagServiceLocatorImpl
         implements TagServiceLocator, UserSessionListener {
    
    private static final Log _logger = LogFactory.getLog(TagServiceLocatorImpl.class);
    private static final String QUERY_CLIENT_PER_VC_SERVICE_MAP =
            "TaggingServiceLocator.queryClientPerVcMap";
      
    private final QueryClientManager _clientManager;
    private final LookupService _lookupService;
    
    // Caches the selected VC server's guid.
    private volatile String _serverGuidForTagging;

     public TagServiceLocatorImpl(final QueryClientManager clientManager,
          final LookupService lookupService) {
         this._clientManager = clientManager;
         this._lookupService = lookupService;
      }


    /**
     * Retrieves an instance of a TagService.
     */
    public TagService getTagService(String serviceUuid) throws Exception {
        // for a null or "GLOBAL" uuid the tagging service is instantiated with
        // the guid of the vc registered on the local host in the lookup service

        if (serviceUuid == null || "GLOBAL".equals(serviceUuid)) {

            // see if it is cached
            String serverGuidForTaggingHelper = _serverGuidForTagging;
            // Double-checked caching: the volatile read outside the lock lets later calls skip
            // synchronization once a guid is chosen. A null result from the lookup is not cached,
            // so the lookup is retried on every later call until it yields a guid.
            if (serverGuidForTaggingHelper == null) {
                // cache it. the choice should not change during
                // the lifetime of this application
                // no need to synchronize after the value is already chosen
                synchronized (this) {
                    // Re-read under the lock because another thread may have stored a guid between
                    // the unsynchronized read and entering this block.
                    serverGuidForTaggingHelper = _serverGuidForTagging;
                    if (serverGuidForTaggingHelper == null) {
                        _serverGuidForTagging = serverGuidForTaggingHelper
                                = chooseVcForTaggingOperations();
                    }
                }
            }

            // Only the local copy is used from here on, so a concurrent write to the field cannot
            // change the uuid within this call.
            serviceUuid = serverGuidForTaggingHelper;
        }

        // can come here if LS is not available !!!
        if (serviceUuid == null) {
            // pick any vc as a fallback
            LinkedVcGroupRegistry registry = VimSessionUtil
                    .getLinkedVcGroupRegistry();
            LinkedVcGroup[] groups = registry.getUtils()
                    .getStartupLinkedVcGroups();
            // Takes the first startup linked group and its startup VC; throws if the array is
            // empty or that group has no startup service.
            serviceUuid = groups[0].getStartUpVcService().getServiceGuid();
        }
        return getTagServiceInternal(serviceUuid);
    }

    
    private TagService getTagServiceInternal(String serviceUuid) throws Exception {
        // get corresponding to the input serviceUuid VcService 
        VcService vcService = Util.getVcServiceByUuid(serviceUuid);
        // A null VcService is not an error here: the linked group of the uuid is searched for any
        // active VC instead.
        if (vcService == null) {
            // VcService associated with the input serviceUuid
            // cannot be found currently inside the VcServiceRegistry. This could
            // be because the VC service is not up or it may not even be 
            // linked to the current VC.
            // A best effort is then made to try and return a Tagging Service 
            // that is running on one of the VC's from the linked group to which 
            // the VC having the input serviceUuid belongs to.
            LinkedVcGroupRegistry registry = VimSessionUtil
                    .getLinkedVcGroupRegistry();
            LinkedVcGroup group = registry
                    .getLinkedGroupByServiceUuid(serviceUuid);
            // Throws NullPointerException if no linked group is registered for the uuid.
            Collection<VcService> vcServices = group.getVcServices();
            if (vcServices.isEmpty()) {
                VcService startUpService = group.getStartUpVcService();
                String url = startUpService != null ? startUpService
                        .getServiceUrl() : "???";
                throw new IllegalStateException(LinkedVcGroup.class
                        .getSimpleName()
                        + " "
                        + url
                        + " doesn't contain any active VC services."
                        + " Check the log to find out the reason.");

            }
            // Any active VC of the group is acceptable; iteration order decides which one is used.
            vcService = vcServices.iterator().next();
        }

        Client client = getClient(vcService);
        // A new TagServiceImpl is built per call; only the underlying Client is reused across
        // calls in the session.
        return new TagServiceImpl(client);
    }

    /**
     * Returns a new client if needed, otherwise returns a client instance
     * that was instantiated earlier for the given VC service.
     */
    private Client getClient(final VcService vcService) throws AuthenticationException,
            HostConnectException {

        Client client = null;
        @SuppressWarnings({ "unchecked" })
        Map<VcService, Client> queryClientPerVcService
             = (Map<VcService, Client>) SessionUtil
             .getData(QUERY_CLIENT_PER_VC_SERVICE_MAP, null, true);
        // The map is only put in place by sessionStarted, so null means the session was not
        // started through this listener or was already ended.
        if (queryClientPerVcService == null) {
             _logger.error("Something went wrong with the user session."
                               + " The queryClientPerVcService map is null");
             throw new IllegalStateException("The tagging service client could not be retrieved"
                              + "because queryClientPerVcMap is null.");
        }

        HttpSession currentSession = SessionUtil.getHttpSession();
        // The check and the insert run under the session monitor so that concurrent requests in
        // one session create at most one client per VC service.
        synchronized (SessionUtil.getSessionMonitor(currentSession)) {
           // containsKey is used rather than a null check on get, so a null client stored earlier
           // is returned as is and not recreated.
           if (queryClientPerVcService.containsKey(vcService)) {
              client = queryClientPerVcService.get(vcService);
           } else {
              client = _clientManager.createClient(vcService);
              queryClientPerVcService.put(vcService, client);
           }
        }
        return client;
    }

    private String chooseVcForTaggingOperations() {
        _logger.debug("chooseVcForTaggingOperations using LS");
        String hostId = this._lookupService
                .getLocalHostId();
        // Without a local host id no registration can match, so the caller falls back to the
        // startup VC.
        if (hostId == null) {
            return null;
        }

        ServiceRegistration.ServiceType vcServiceType = new ServiceRegistration.ServiceType(
                "com.vmware.cis",
                "vcenterserver");
        ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
        filter.setServiceType(vcServiceType);
        ServiceRegistration.Info[] vcServiceInfos = _lookupService.getServiceRegistrationInfos(filter);
        if (vcServiceInfos != null) {
            for (ServiceRegistration.Info info : vcServiceInfos) {
                String serviceHostId = LookupUtil.getServiceHostId(info);
                // The first vcenterserver registration on the local host wins; any later ones on
                // the same host are ignored.
                if (hostId.equals(serviceHostId)) {
                    return info.getServiceId();
                }
            }
        }

        return null;
    }


    /**
     * Instantiates a Map object in the user's session that will be used to
     * cache various QueryService clients to the available VC services in 
     * the context of this user session. Note that for simplicity the terms
     * QueryClient and Client are used interchangeably further in the source code.
     */
    @Override
    public void sessionStarted(HttpSessionEvent event, Locale locale)
            throws Exception {
        // A fresh map per session keeps clients from being shared between users.
        SessionUtil.setData(QUERY_CLIENT_PER_VC_SERVICE_MAP,
                new HashMap<VcService, Client>(), event.getSession());
    }

    /**
     * Logs out and closes all active clients created in this user session
     * towards all available VC services for this user session. and removes
     * the map containing those clients from the session.
     */
    @Override
    public void sessionEnded(HttpSessionEvent event) throws Exception {
        @SuppressWarnings("unchecked")
        Map<VcService, Client> queryClientPerVcService
             = (Map<VcService, Client>) SessionUtil
             .getData(QUERY_CLIENT_PER_VC_SERVICE_MAP, event.getSession(), true);
        if (queryClientPerVcService == null) {
           _logger.error("Something went wrong with the user session."
                            + " The queryClientPerVcService map is null");
           throw new IllegalStateException("The queryClientPerVcMap is null");
        }
        // Every client is closed with its own VC service; an exception from one close stops the
        // loop and leaves the map in the session.
        for (Map.Entry<VcService, Client> entry : queryClientPerVcService
                .entrySet()) {
            Client client = entry.getValue();
            VcService vcService = entry.getKey();
            // Closes all active clients with all available VC servers in this user session

           _clientManager.closeClient(client, vcService);
        }

        // Removed only after all clients were closed, so a failed close leaves the map for
        // inspection.
        SessionUtil.removeData(QUERY_CLIENT_PER_VC_SERVICE_MAP,
                event.getSession());

    }

}
