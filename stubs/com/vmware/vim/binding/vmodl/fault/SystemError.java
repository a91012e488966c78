// Stand-in for the VMODL fault SystemError.
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class SystemError extends RuntimeFault {
}
