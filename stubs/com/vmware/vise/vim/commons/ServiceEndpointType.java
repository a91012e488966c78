// Stand-in for the kinds of service endpoint a server has: here only its inventory service.
package com.vmware.vise.vim.commons;

public enum ServiceEndpointType {
   IS
}
