package com.vmware.vsphere.client.tagging;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;

/**
 * REST wrapper around the TagManager.TagAttachSpec
 */
public class TagAttachSpec {

   // Only these types are read; each is named by its class.
   @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "_type")
   @JsonSubTypes({
         // The _type property must hold one of these two names exactly; other names are not
         // resolved to classes.
         @JsonSubTypes.Type(value = ManagedObjectReference.class,
               name = "com.vmware.vim.binding.vmodl.ManagedObjectReference"),
         @JsonSubTypes.Type(value = URI.class, name = "java.net.URI") })
   public Object[] resources;

   public boolean ignoreAlreadyAttached;
}
