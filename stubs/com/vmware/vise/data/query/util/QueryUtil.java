// Stand-in for the data service's query helpers: builds constraints and queries and runs them.
package com.vmware.vise.data.query.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.ResourceSpec;
import com.vmware.vise.data.query.ResultSet;

import java.net.URI;

public class QueryUtil {
   /**
    * A reference's uid: urn:vmomi:TYPE:ID:SERVER_GUID for a managed object reference, the text of
    * a URI, else null.
    */
   public static String getReferenceUid(Object reference) {
      if (reference instanceof ManagedObjectReference) {
         ManagedObjectReference ref = (ManagedObjectReference) reference;
         return "urn:vmomi:" + ref.getType() + ":" + ref.getValue() + ":" + ref.getServerGuid();
      }
      return reference instanceof URI ? reference.toString() : null;
   }

   public static ObjectIdentityConstraint createObjectIdentityConstraint(Object target) {
      ObjectIdentityConstraint constraint = new ObjectIdentityConstraint();
      constraint.target = target;
      return constraint;
   }

   public static CompositeConstraint createCompositeConstraint(Constraint[] nested,
         Conjoiner conjoiner) {
      CompositeConstraint constraint = new CompositeConstraint();
      constraint.nestedConstraints = nested;
      constraint.conjoiner = conjoiner;
      return constraint;
   }

   public static RelationalConstraint createRelationalConstraint(String relation,
         Constraint onRelatedObject, boolean hasInverseRelation, String targetType) {
      RelationalConstraint constraint = new RelationalConstraint();
      constraint.relation = relation;
      constraint.constraintOnRelatedObject = onRelatedObject;
      constraint.hasInverseRelation = hasInverseRelation;
      constraint.targetType = targetType;
      return constraint;
   }

   public static PropertyConstraint createPropertyConstraint(String targetType,
         String propertyName, Comparator comparator, Object comparableValue) {
      PropertyConstraint constraint = new PropertyConstraint();
      constraint.targetType = targetType;
      constraint.propertyName = propertyName;
      constraint.comparator = comparator;
      constraint.comparableValue = comparableValue;
      return constraint;
   }

   public static QuerySpec buildQuerySpec(Constraint constraint, String[] propertyNames) {
      QuerySpec spec = new QuerySpec();
      spec.resourceSpec = new ResourceSpec();
      spec.resourceSpec.constraint = constraint;
      spec.resourceSpec.propertyNames = propertyNames;
      return spec;
   }

   public static ResultSet getData(DataService dataService, QuerySpec spec) {
      RequestSpec request = new RequestSpec();
      request.querySpec = new QuerySpec[] { spec };
      return dataService.getData(request).resultSet[0];
   }
}
