// Stand-in for the data service's comparators.
package com.vmware.vise.data.query;

public enum Comparator {
   EQUALS
}
