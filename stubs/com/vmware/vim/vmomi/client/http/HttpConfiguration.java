// Stand-in for the HTTP settings of one endpoint (the in-memory server needs none).
package com.vmware.vim.vmomi.client.http;

public class HttpConfiguration {
}
