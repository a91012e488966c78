// Stand-in for the tagging fault AlreadyExistsFault.
package com.vmware.vim.binding.dataservice.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class AlreadyExistsFault extends MethodFault {
}
