// Stand-in for the platform's description of a property.
package com.vmware.vise.metadata;

public class PropertyDescriptor {
   public String name;
   public String title;
   public String description;
   public boolean isOptional;
   public String providerName;
   public String valueTypeName;
}
