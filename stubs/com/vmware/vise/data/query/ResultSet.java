// Stand-in for the objects that one data query found.
package com.vmware.vise.data.query;

public class ResultSet {
   public ResultItem[] items;
}
