/*
 * Checks the username and password submitted with a request against one fixed pair held in the
 * username and password fields. It returns a map holding only the username when both match, or
 * null otherwise.
 */
package com.belvenix.auth;

import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;

import java.security.MessageDigest;
import java.util.Map;

public class ConfigRequestContextAuthenticator extends RequestContextAuthenticator {

    private static Logger log = new Logger(ConfigRequestContextAuthenticator.class.getName());

    public String username = null;
    public String password = null;

    public Object authenticate(RequestContext rc) throws Exception {

        String un = getSubmittedUsername(rc);
        String pw = getSubmittedPassword(rc);

         // The configured pair is checked before the submitted one, so a missing setting is logged
         // as an error on each call and no request can succeed.
         if (null == username || null == password) {

            log.error("Configuration error - username or password not specified in config");
            return null;

         } else if (null == un) {

            log.debug("attempt to authenticate with a null username");
            return null;

         } else if (null == pw) {

            log.debug("attempt to authenticate with a null password with username: " + un);
            return null;

         } else if (un.equals(username)
                 && MessageDigest.isEqual(pw.getBytes("UTF-8"), password.getBytes("UTF-8"))) { 

            Map userData = DataTools.buildMap("username", username);
            return userData;
        
         } else
           return null;    // return null user on authentication failure
    }
}
