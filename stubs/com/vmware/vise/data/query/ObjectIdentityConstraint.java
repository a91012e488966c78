// Stand-in for the data service's constraint that matches one object.
package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;

public class ObjectIdentityConstraint extends Constraint {
   public Object target;
}
