// Stand-in for the platform's exception that carries several others; its message joins theirs.
package com.vmware.vise.core.model.exception;

import java.util.List;
import java.util.stream.Collectors;

public class CompositeException extends Exception {
   public CompositeException(List<Exception> exceptions) {
      super(exceptions.stream().map(Throwable::getMessage).collect(Collectors.joining("; ")));
   }
}
