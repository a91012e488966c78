// Stand-in for the VMODL client: the connection through which the server-side views' calls go.
package com.vmware.vim.vmomi.client;

import com.vmware.vim.vmomi.core.Future;

import java.util.function.Function;

import server.ManagementServer;

public interface Client {
   /**
    * Makes the call on the server within the connection's session and answers through the future,
    * with the call's value or with the fault it raised.
    */
   <T> void invoke(Future<T> result, Function<ManagementServer, T> call);
}
