// Stand-in for one object that a data query found, with the properties it asked for.
package com.vmware.vise.data.query;

public class ResultItem {
   public Object resourceObject;
   public PropertyValue[] properties;
}
