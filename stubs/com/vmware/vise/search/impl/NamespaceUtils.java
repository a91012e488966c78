// Stand-in for the search service's namespace helper: a type name is NAMESPACE#NAME or NAME alone.
package com.vmware.vise.search.impl;

public class NamespaceUtils {
   /**
    * The part before '#', or "" when there is none.
    */
   public static String getNamespace(String typeName) {
      int mark = typeName.lastIndexOf('#');
      return mark < 0 ? "" : typeName.substring(0, mark);
   }
}
