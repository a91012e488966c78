// Stand-in for the VMODL runtime fault.
package com.vmware.vim.binding.vmodl;

public class RuntimeFault extends MethodFault {
}
