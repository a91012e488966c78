package com.vmware.vsphere.client.tagging;

/**
 * REST wrapper around the TagManager.CategoryCreateSpec
 */
public class CategoryCreateSpec {

   // Name of the category
   public String categoryName;
   public String categoryDescription;

   /**
    * Cardinality of the category; false means single cardinality.
    */
   public boolean multipleCardinality;

   public String[] associableEntityTypes;
}
