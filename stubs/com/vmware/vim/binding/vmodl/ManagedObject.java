// Stand-in for the VMODL managed object: the type of every server-side view.
package com.vmware.vim.binding.vmodl;

public interface ManagedObject {
}
