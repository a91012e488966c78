// Stand-in for the qualified type name that a category's associable types are given in.
package com.vmware.vim.binding.dataservice;

public interface QName {
   /**
    * The type name without its namespace, e.g. VirtualMachine.
    */
   String getName();
}
