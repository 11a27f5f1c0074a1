/*
 * Checks a submitted username and password against the single pair set in this instance's public
 * fields. An exact, case-sensitive match returns an AuthenticatedUser principal and anything else
 * returns null. Both values are read through the inherited parameter lookup, so on multipart
 * requests they are taken from the query string.
 */
package com.belvenix.auth;

import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;

import java.security.Principal;

// ------------------------------------------------------------------------------------------------------------------
// Authenticates based on a simple username and password provided in the config file.
// ------------------------------------------------------------------------------------------------------------------

public class ConfigAuthenticator extends Authenticator {
    private static Logger log = new Logger(ConfigAuthenticator.class.getName());
	
	public String username = null;
	public String password = null;
	
	public Principal authenticate(RequestContext context) throws Exception {
        
        final String submittedUsername = getSubmittedUsername(context);
        final String submittedPassword = getSubmittedPassword(context);
        
        // Configuration is checked before the submitted values, so an instance with either field
        // unset rejects every attempt and logs an error rather than a debug line.
        if (this.username == null || this.password == null) {
    		log.error("Configuration error - username or password not specified in config");
        	return null;
        }
		if (submittedUsername == null) {
        	log.debug("attempt to authenticate with a null username");
			return null;
		}
		if (submittedPassword == null) {
        	log.debug("attempt to authenticate with a null password with username: " + submittedUsername);
			return null;
		}

		if (submittedUsername.equals(this.username) && submittedPassword.equals(this.password)) {
			// The principal is named with the configured username, and its data map holds that
			// same name under "username".
			return new AuthenticatedUser(this.username, DataTools.buildMap("username", this.username));
		}
		
		return null;
    }
}
