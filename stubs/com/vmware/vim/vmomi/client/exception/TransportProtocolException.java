// Stand-in for the VMODL client's TransportProtocolException.
package com.vmware.vim.vmomi.client.exception;

public class TransportProtocolException extends RuntimeException {
}
