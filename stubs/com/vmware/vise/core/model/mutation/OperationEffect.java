// Stand-in for the platform's record of what a mutation touched beside its entity.
package com.vmware.vise.core.model.mutation;

public class OperationEffect {
   public Object[] affectedEntites;
}
