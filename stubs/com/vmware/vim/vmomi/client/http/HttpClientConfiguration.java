// Stand-in for the query client's HTTP configuration holder.
package com.vmware.vim.vmomi.client.http;

public class HttpClientConfiguration {
   private HttpConfiguration _httpConfiguration;

   public void setHttpConfiguration(HttpConfiguration httpConfiguration) {
      // Never read here; the real client applies it.
      _httpConfiguration = httpConfiguration;
   }

   public static class Factory {
      public static HttpClientConfiguration newInstance() {
         return new HttpClientConfiguration();
      }
   }
}
