// Stand-in for the platform's description of an object type.
package com.vmware.vise.metadata;

import java.util.Map;

public class TypeDescriptor {
   public String name;
   public String title;
   public String description;
   public Map<String, String> tags;
}
