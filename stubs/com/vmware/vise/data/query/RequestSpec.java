// Stand-in for a request of several data queries.
package com.vmware.vise.data.query;

public class RequestSpec {
   public QuerySpec[] querySpec;
}
