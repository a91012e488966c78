// Stand-in for the data service's constraint on the objects related to an object.
package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;

public class RelationalConstraint extends Constraint {
   public String relation;
   public Constraint constraintOnRelatedObject;
   /**
    * False: the relation is a property of the target; true: of the related object.
    */
   public boolean hasInverseRelation;
}
