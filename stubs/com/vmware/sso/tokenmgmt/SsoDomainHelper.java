// Stand-in for the SSO domain helper: the local domain is the only one.
package com.vmware.sso.tokenmgmt;

public class SsoDomainHelper {
   public static String getLocal() {
      return "vsphere.local";
   }
}
