// Stand-in for the tagging fault InvalidTagAssociationFault.
package com.vmware.vim.binding.dataservice.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class InvalidTagAssociationFault extends MethodFault {
}
