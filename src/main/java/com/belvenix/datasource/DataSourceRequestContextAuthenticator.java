/*
 * Authenticates a request by loading the user record whose username field equals the submitted
 * username from a named data source, then comparing its stored password with the submitted one. On
 * success the record is returned with the password field removed; a missing parameter, no record
 * or a wrong password gives null.
 */
package com.belvenix.datasource;

import com.belvenix.auth.RequestContextAuthenticator;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;

import java.security.MessageDigest;
import java.util.Map;

public class DataSourceRequestContextAuthenticator extends RequestContextAuthenticator {

    private static Logger log = new Logger(DataSourceRequestContextAuthenticator.class.getName());

    public String datasource = "users";
    public String usernameField = "username";
    public String passwordField = "password";

    public Object authenticate(RequestContext rc) throws Exception {

        String username = getSubmittedUsername(rc);
        String password = getSubmittedPassword(rc);

        if (null == username) {

            log.debug("attempt to authenticate with a null username");
            return null;

        } else if (null == password) {

            log.debug("attempt to authenticate with a null password with username: " + username);
            return null;

        } else {

            // The data source is obtained here and handed back in the finally block below, whose
            // own errors are ignored so they cannot replace the result or an exception from the
            // lookup.
            DataSource ds = DataSourceManager.getDataSource(datasource);

            if (null == ds) {
                throw new Exception("Unable to load datasource: " + datasource +
                        " for authentication");
            }

            try {

                Map userData = ds.selectSingle(usernameField, username);

                // An empty map is treated the same as no record.
                if (null == userData || userData.size() == 0) {

                    log.debug("no user record for username: " + username);
                    return null;

                } else {

                    String authenticatedPassword = (String) userData.get(passwordField);

                    if (MessageDigest.isEqual(authenticatedPassword.getBytes("UTF-8"),
                            password.getBytes("UTF-8"))) {

                        log.debug("datasource auth succeded for username: " + username);
                        // Removing the password keeps it out of the user data handed back to the
                        // caller.
                        userData.remove(passwordField);
                        return userData;

                    } else {

                        log.info("password incorrect for username: " + username);
                        return null;
                    }
                }
            } finally {

                try{DataSourceManager.freeDataSource(ds);
                } catch (Exception e) {}
            }
        }
    }
}
