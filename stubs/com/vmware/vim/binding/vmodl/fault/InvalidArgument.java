// Stand-in for the VMODL fault InvalidArgument.
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class InvalidArgument extends RuntimeFault {
}
