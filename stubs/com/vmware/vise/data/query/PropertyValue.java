// Stand-in for one property of a found object.
package com.vmware.vise.data.query;

public class PropertyValue {
   public String propertyName;
   public Object value;
}
