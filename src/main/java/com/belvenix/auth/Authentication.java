package com.belvenix.auth;

import com.belvenix.base.Base;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

public class Authentication extends Base {

    private static Logger log = new Logger(Authentication.class.getName());

    private static Map authCache = new HashMap();

    public static boolean enabled = config.getBoolean("authentication.enabled", false);

    public static String authenticatorKey = "isc.auth.authenticator";

    /**
     * Get the IAuthenticator handling the specified context, or null if no IAuthenticator was set.
     */
    public static IAuthenticator getAuthenticator(RequestContext context) throws Exception {
        return (IAuthenticator) context.request.getAttribute(authenticatorKey);
    }

    /**
     * Get the username associated with the incoming request
     */
    public static String getUsername(RequestContext context) throws Exception {
        return context.request.getRemoteUser();
    }

    /**
     * Gets the user principal of the incoming request, or null if there is none.
     * <p>
     * The actual Java type of the returned object depends on how the user was attached to the request.
     * You should cast it to the Java type you expect for some method to be available.
     */
    public static Object getUser(RequestContext context) throws Exception {
        return context.request.getUserPrincipal();
    }

    /**
     * Sets the current user associated with the specified context.
     * <p>
     * The object passed as "user" must be a java.security.Principal implementation, or an instance of
     * java.util.Map, with a field on it requested using the "username" name.  If a Map is passed, it will be automatically
     * converted to an instance of AuthenticatedUser.
     * @param context
     * @param user
     * @throws Exception
     */
    public static void setUser(RequestContext context, Object user) throws Exception {
        IAuthenticator authenticator = getAuthenticator(context);
        if (authenticator == null) throw new Exception("No Authenticator configured for this URL");

        Principal p = null;
        if (user instanceof Principal) {
            p = (Principal) user;
        } else if (user instanceof Map) {
            Map userRow = (Map) user;
            p = new AuthenticatedUser((String)userRow.get("username"), userRow);
        }
        authenticator.setUser(context, p);
    }



    /**
     * Returns true if context has been authenticated.
     */
    public static boolean isAuthenticated(RequestContext context) throws Exception {
        return getUser(context) != null;
    }



    /**
     * Log the user out, causing an authenticated session to no longer be authenticated.
     */
    public static void logout(RequestContext context) throws Exception {
        clearAuthInfo(context);
    }

    /**
     * Log the user out through the authenticator of this context
     */
    public static void clearAuthInfo(RequestContext context) throws Exception {
        IAuthenticator authenticator = getAuthenticator(context);
        if (authenticator != null) {
            authenticator.logout(context);
        } else {
            throw new Exception("No Authenticator configured for this URL");
        }
    }




    /**
     * Return the authentication realm for this context
     */
    public static String getRealm(RequestContext context) throws Exception {
        IAuthenticator authenticator = getAuthenticator(context);
        if (authenticator != null) {
            return authenticator.getRealm(context);
        } else {
            throw new Exception("No Authenticator configured for this URL");
        }
    }

    /**
     * Set the authentication realm for this context
     */
    public static void setRealm(RequestContext context, String realm) throws Exception {
        IAuthenticator authenticator = getAuthenticator(context);
        if (authenticator != null) {
             authenticator.setRealm(context,realm);
        } else {
            throw new Exception("No Authenticator configured for this URL");
        }
    }



    /**
     * Tracks the number of login attempts a user makes.
     */
    public static void setLoginCounter(RequestContext context, int counter) throws Exception {
        IAuthenticator authenticator = getAuthenticator(context);
        if (authenticator != null) {
            authenticator.setLoginCounter(context, counter);
        } else {
            throw new Exception("No Authenticator configured for this URL");
        }
    }
    public static int getLoginCounter(RequestContext context) throws Exception {
        IAuthenticator authenticator = getAuthenticator(context);
        if (authenticator != null) {
            return authenticator.getLoginCounter(context);
        } else {
            throw new Exception("No Authenticator configured for this URL");
        }
    }


    /**
     * Stores the jsCallback associated with an initialTarget navigation.  The jsCallback can be used to call
     * back into a completed RPC request.
     */
    public static String getInitialTargetJsCallback(RequestContext context) throws Exception {
        IAuthenticator authenticator = getAuthenticator(context);
        if (authenticator != null) {
            return authenticator.getInitialTargetJsCallback(context);
        } else {
            throw new Exception("No Authenticator configured for this URL");
        }
    }
    public static void setInitialTargetJsCallback(RequestContext context, String jsCallback) throws Exception {
        IAuthenticator authenticator = getAuthenticator(context);
        if (authenticator != null) {
            authenticator.setInitialTargetJsCallback(context, jsCallback);
        } else {
            throw new Exception("No Authenticator configured for this URL");
        }
    }
    public static String getInitialTarget(RequestContext context) throws Exception {
        IAuthenticator authenticator = getAuthenticator(context);
        if (authenticator != null) {
            return authenticator.getInitialTarget(context);
        } else {
            throw new Exception("No Authenticator configured for this URL");
        }
    }
    public static void setInitialTarget(RequestContext context, String initialTarget) throws Exception {
        IAuthenticator authenticator = getAuthenticator(context);
        if (authenticator != null) {
            authenticator.setInitialTarget(context, initialTarget);
        } else {
            throw new Exception("No Authenticator configured for this URL");
        }
    }


}
