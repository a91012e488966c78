// Stand-in for the data service's result helpers.
package com.vmware.vise.data.query.util;

import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;

public class ResultUtil {
   /**
    * The item's value of the named property, or null when the query did not ask for it.
    */
   public static PropertyValue getPropertyValue(ResultItem item, String propertyName) {
      for (PropertyValue value : item.properties) {
         if (value.propertyName.equals(propertyName)) {
            return value;
         }
      }
      return null;
   }
}
