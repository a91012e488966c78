package com.vmware.vsphere.client.tagging;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * REST wrapper around the TagManager.TagAttachSpec
 */
public class TagAttachSpec {

   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "_type")
   public Object[] resources;

   public boolean ignoreAlreadyAttached;
}
