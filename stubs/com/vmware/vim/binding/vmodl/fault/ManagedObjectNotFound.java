// Stand-in for the VMODL fault ManagedObjectNotFound.
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class ManagedObjectNotFound extends RuntimeFault {
}
