// Stand-in for the data service's constraint; a plain one matches every object of its target type.
package com.vmware.vise.data;

public class Constraint {
   public String targetType;
}
