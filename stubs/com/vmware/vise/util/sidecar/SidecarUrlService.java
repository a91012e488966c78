// Stand-in for the platform's sidecar service, which the host hands in: it maps an https URL to the
// local sidecar that forwards to it.
package com.vmware.vise.util.sidecar;

import java.net.URI;

public interface SidecarUrlService {
   enum CertificateAuthority {
      VECS
   }

   URI createSidecarUrl(URI url, CertificateAuthority authority);
}
