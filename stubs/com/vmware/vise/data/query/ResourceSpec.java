// Stand-in for what a data query asks for: the objects that match a constraint, with these properties.
package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;

public class ResourceSpec {
   public Constraint constraint;
   public String[] propertyNames;
}
