// Stand-in for the platform's session helper: the current session is the one the host opened.
package com.vmware.vise.util.session;

import javax.servlet.http.HttpSession;

public class SessionUtil {
   private static volatile HttpSession _current;

   public static HttpSession getHttpSession() {
      return _current;
   }

   public static void setHttpSession(HttpSession session) {
      _current = session;
   }

   public static String getSessionInfo() {
      HttpSession session = _current;
      return session == null ? "no session" : "session " + session.getId();
   }

   /**
    * The session's value for key; a null session means the current one.
    */
   public static Object getData(String key, HttpSession session, boolean silent) {
      HttpSession target = session == null ? _current : session;
      return target == null ? null : target.getAttribute(key);
   }

   public static void setData(String key, Object value, HttpSession session) {
      session.setAttribute(key, value);
   }

   public static void removeData(String key, HttpSession session) {
      session.removeAttribute(key);
   }

   public static Object getSessionMonitor(HttpSession session) {
      return session;
   }
}
