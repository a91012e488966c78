// Stand-in for the platform's data service: answers each query from the in-memory management server.
package com.vmware.vise.data.query;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import server.ManagementServer;

public class DataService {
   /**
    * The target type that any inventory object matches.
    */
   private static final String MANAGED_ENTITY_TYPE = "ManagedEntity";

   private final ManagementServer _server;

   public DataService(ManagementServer server) {
      _server = server;
   }

   /**
    * One result set a query, in the order of the request's queries.
    */
   public Response getData(RequestSpec request) {
      Response response = new Response();
      response.resultSet = new ResultSet[request.querySpec.length];
      // Every query is answered from the in-memory server while holding its monitor, where the
      // platform's data service gathers results from its data providers.
      synchronized (_server) {
         for (int i = 0; i < request.querySpec.length; i++) {
            response.resultSet[i] = query(request.querySpec[i].resourceSpec);
         }
      }
      return response;
   }

   private ResultSet query(ResourceSpec spec) {
      List<ResultItem> items = new ArrayList<>();
      for (ManagedObjectReference object : match(spec.constraint)) {
         ResultItem item = new ResultItem();
         item.resourceObject = object;
         item.properties = new PropertyValue[spec.propertyNames.length];
         for (int i = 0; i < spec.propertyNames.length; i++) {
            item.properties[i] = new PropertyValue();
            item.properties[i].propertyName = spec.propertyNames[i];
            item.properties[i].value = _server.getProperty(object, spec.propertyNames[i]);
         }
         items.add(item);
      }
      ResultSet resultSet = new ResultSet();
      resultSet.items = items.toArray(new ResultItem[items.size()]);
      return resultSet;
   }

   /**
    * The objects that match the constraint: AND is the intersection of the nested constraints'
    * objects, OR their union, EXCEPT the first less the others; any other constraint keeps the
    * objects of its target type that pass it.
    */
   private Set<ManagedObjectReference> match(Constraint constraint) {
      if (constraint instanceof CompositeConstraint) {
         CompositeConstraint composite = (CompositeConstraint) constraint;
         Set<ManagedObjectReference> result = null;
         for (Constraint nested : composite.nestedConstraints) {
            Set<ManagedObjectReference> matched = match(nested);
            if (result == null) {
               result = matched;
            } else if (composite.conjoiner == Conjoiner.AND) {
               result.retainAll(matched);
            } else if (composite.conjoiner == Conjoiner.OR) {
               result.addAll(matched);
            } else {
               result.removeAll(matched);
            }
         }
         return result == null ? new LinkedHashSet<>() : result;
      }

      Set<ManagedObjectReference> related = constraint instanceof RelationalConstraint
            ? match(((RelationalConstraint) constraint).constraintOnRelatedObject) : null;
      Set<ManagedObjectReference> result = new LinkedHashSet<>();
      for (ManagedObjectReference object : _server.getObjects()) {
         if (isOfType(object, constraint.targetType) && passes(constraint, object, related)) {
            result.add(object);
         }
      }
      return result;
   }

   private boolean passes(Constraint constraint, ManagedObjectReference object,
         Set<ManagedObjectReference> related) {
      if (constraint instanceof ObjectIdentityConstraint) {
         return object.equals(((ObjectIdentityConstraint) constraint).target);
      }
      if (constraint instanceof PropertyConstraint) {
         PropertyConstraint property = (PropertyConstraint) constraint;
         // The comparator is not read, so every property constraint tests equality. It matches
         // when the value, or any element of a many-valued property, equals comparableValue, while
         // the platform's data service also offers other comparators.
         return values(object, property.propertyName).contains(property.comparableValue);
      }
      if (constraint instanceof RelationalConstraint) {
         RelationalConstraint relational = (RelationalConstraint) constraint;
         if (!relational.hasInverseRelation) {
            return !Collections.disjoint(values(object, relational.relation), related);
         }
         return related.stream()
               .anyMatch(other -> values(other, relational.relation).contains(object));
      }
      return true;
   }

   private boolean isOfType(ManagedObjectReference object, String type) {
      return type == null || type.equals(object.getType())
            || MANAGED_ENTITY_TYPE.equals(type) && _server.isInventoryObject(object);
   }

   /**
    * A property's values: none when it is not set, each element of a many-valued one.
    */
   private List<Object> values(ManagedObjectReference object, String property) {
      Object value = _server.getProperty(object, property);
      if (value == null) {
         return Collections.emptyList();
      }
      return value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
   }
}
