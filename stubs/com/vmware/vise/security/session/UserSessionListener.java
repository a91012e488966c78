// Stand-in for the platform's user session listener: told when a user session starts and ends.
package com.vmware.vise.security.session;

import java.util.Locale;

import javax.servlet.http.HttpSessionEvent;

public interface UserSessionListener {
   void sessionStarted(HttpSessionEvent event, Locale locale) throws Exception;

   void sessionEnded(HttpSessionEvent event) throws Exception;
}
