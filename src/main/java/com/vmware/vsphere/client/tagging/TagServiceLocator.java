/*
 * Declares a lookup that returns the TagService for an endpoint URL.
 */
package com.vmware.vsphere.client.tagging;

public interface TagServiceLocator {
   public TagService getTagService(String endpointUrl) throws Exception ;
}
