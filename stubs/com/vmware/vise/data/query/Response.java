// Stand-in for the data service's answer: one result set a query.
package com.vmware.vise.data.query;

public class Response {
   public ResultSet[] resultSet;
}
