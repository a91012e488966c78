package com.vmware.vsphere.client.tagging;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class TagCreateSpec {

   /**
    * Category the new tag is created under.
    */
   public ManagedObjectReference categoryMoRef;

   // Name of the tag
   public String tagName;
   public String tagDescription;

   /**
    * Objects the new tag is attached to when it is created.
    */
   public TagAttachSpec attachSpec;
}
