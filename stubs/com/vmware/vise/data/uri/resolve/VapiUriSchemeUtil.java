// Stand-in for the platform's vAPI URI helper, with a plain rule of its own: a URI of scheme "vapi"
// is a vAPI URI, and its local form is the same URI without host and port.
package com.vmware.vise.data.uri.resolve;

import java.net.URI;
import java.net.URISyntaxException;

public class VapiUriSchemeUtil {
   public static boolean isVapiUri(URI uri) {
      return "vapi".equalsIgnoreCase(uri.getScheme());
   }

   public static URI toLocalVapiUri(URI uri) throws URISyntaxException {
      return new URI(uri.getScheme(), null, uri.getPath(), uri.getQuery(), uri.getFragment());
   }
}
