// Stand-in for the qualified type name: a namespace and a type name.
package com.vmware.vim.binding.impl.dataservice;

import com.vmware.vim.binding.dataservice.QName;

public class QNameImpl implements QName {
   private final String _namespace;
   private final String _name;

   public QNameImpl(String namespace, String name) {
      _namespace = namespace;
      _name = name;
   }

   @Override
   public String getName() {
      return _name;
   }
}
