// Stand-in for the ways a composite constraint joins its parts.
package com.vmware.vise.data.query;

public enum Conjoiner {
   AND, OR, EXCEPT
}
