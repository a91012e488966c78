// Stand-in for the platform's XML namespace helper: a type name is NAMESPACE#NAME or NAME alone.
package com.vmware.vise.util.xml;

public class NamespaceUtil {
   /**
    * The part after '#', or the whole name when there is none.
    */
   public static String getUnqualifiedTypeName(String typeName) {
      return typeName.substring(typeName.lastIndexOf('#') + 1);
   }
}
