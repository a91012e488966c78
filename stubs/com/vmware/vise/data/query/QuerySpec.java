// Stand-in for one data query.
package com.vmware.vise.data.query;

public class QuerySpec {
   public ResourceSpec resourceSpec;
}
