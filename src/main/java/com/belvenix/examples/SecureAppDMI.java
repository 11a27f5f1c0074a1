package com.belvenix.examples;

import com.belvenix.auth.Authentication;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;

import java.util.List;
import java.util.Map;

/**
 * This class executes a login/logout.
 */
public class SecureAppDMI {
    /**
     * Performs a login call.
     * @param context  request context
     * @return user info following the login
     * @throws Exception in the event of an error
     */
    public Map login(RequestContext context) throws Exception {
        // Login checks no credentials itself. It only reports a user already authenticated for
        // this request, so an unauthenticated call returns null.
        if (Authentication.isAuthenticated(context)) {
            return getUserInfo(context);
        }
        return null;
    }

    /**
     * Returns user information for a user who is currently authenticated.
     * @param context  request context
     * @return the user's id, username and profile, or null if there is no user
     * @throws Exception in the event of an error
     */
    @SuppressWarnings("unchecked")
    public Map getUserInfo(RequestContext context) throws Exception {
        // Only send a subset of the user's properties to the client.
        Map user = (Map)Authentication.getUser(context);
        // A null user means nobody is authenticated. Login passes this null on unchanged.
        if (user == null) {
            return null;
        }
        // Only these three keys are copied into the returned map, so any other stored user
        // property never reaches the client.
        List props = DataTools.buildList(new String[]{"id", "username", "profile"});
        user = DataTools.subsetMap(user, props);
        return user;
    }

    /**
     * Perform a logout.
     * @param context the request context
     * @throws Exception in the event of an error
     */
    public void logout(RequestContext context) throws Exception
    {
        Authentication.clearAuthInfo(context);
    }
}
