// Stand-in for the platform's query builder service: the builders of QueryUtil.
package com.vmware.vise.data.query.util;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.QuerySpec;

public class QuerySpecBuilder {
   public Constraint createObjectIdentityConstraint(Object target) {
      return QueryUtil.createObjectIdentityConstraint(target);
   }

   public Constraint createCompositeConstraint(Constraint[] nested, Conjoiner conjoiner) {
      return QueryUtil.createCompositeConstraint(nested, conjoiner);
   }

   public Constraint createRelationalConstraint(String relation, Constraint onRelatedObject,
         boolean hasInverseRelation, String targetType) {
      return QueryUtil.createRelationalConstraint(relation, onRelatedObject, hasInverseRelation,
            targetType);
   }

   public Constraint createPropertyConstraint(String targetType, String propertyName,
         Comparator comparator, Object comparableValue) {
      return QueryUtil.createPropertyConstraint(targetType, propertyName, comparator,
            comparableValue);
   }

   public QuerySpec buildQuerySpec(Constraint constraint, String[] propertyNames) {
      return QueryUtil.buildQuerySpec(constraint, propertyNames);
   }
}
