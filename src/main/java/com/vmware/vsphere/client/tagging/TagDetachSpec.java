package com.vmware.vsphere.client.tagging;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * REST spec for detaching tags from resources.
 */
public class TagDetachSpec {

   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "_type")
   public Object[] resources;
}
