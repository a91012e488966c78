// Stand-in for the VMODL base data object.
package com.vmware.vim.binding.vmodl;

public class DynamicData {
}
