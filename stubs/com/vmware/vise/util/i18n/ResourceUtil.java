// Stand-in for the platform's resource helper: a bundle from the given class loader.
package com.vmware.vise.util.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class ResourceUtil {
   public static String getString(String bundleName, String key, ClassLoader loader) {
      return ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader)
            .getString(key);
   }

   /**
    * The string with {0}, {1}... replaced by the args.
    */
   public static String getString(String bundleName, String key, Object[] args,
         ClassLoader loader) {
      return MessageFormat.format(getString(bundleName, key, loader), args);
   }
}
