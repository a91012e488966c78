// Stand-in for the VMODL client's SslException.
package com.vmware.vim.vmomi.client.exception;

public class SslException extends RuntimeException {
}
