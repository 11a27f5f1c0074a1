/*
 * Keeps authentication state for a servlet request across the requests of one session. The chosen
 * authenticator and the realm are stored as request attributes, so they must be set again on each
 * request. The realm string is also used as the session attribute name for a HashMap that holds
 * the per-user values. Each context getter and setter reaches that map through getContextValue or
 * setContextValue, and both throw unless setRealm has already run on the request.
 * getAuthenticator(String) builds an authenticator from a class named in config.
 */
package com.belvenix.auth;

import com.belvenix.base.Base;
import com.belvenix.base.Reflection;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;

import java.util.HashMap;
import java.util.Map;

public class Authentication extends Base {

    private static Logger log = new Logger(Authentication.class.getName());

    private static Map authCache = new HashMap();

    /**
     * Read once from config when the class loads, and false when the key is absent.
     */
    public static boolean enabled = config.getBoolean("authentication.enabled", false);

    /**
     * Reads the key "authenticator." plus name, so a name of "ldap" looks up authenticator.ldap.
     * The class is loaded first so that a bad entry fails with a message naming the config key.
     */
    public static IAuthenticator getAuthenticator(String name) throws Exception {

        // get the class name for this mechanism
        //
        String val = config.getString("authenticator."+name);

        if (val == null)
            throw new Exception("Can't find config block for authenticator: " + name
                    + " - looking for authenticator." + name +" block in server.properties");


        //check that class exists - avoids painful CNF exceptions
        //
        try {
            // The returned class is discarded; this call only proves the class can be loaded
            // before getClassInstance runs.
            Reflection.classForName(val);
        } catch (ClassNotFoundException e) {
            throw new Exception("authenticator." + name + " defines: " + val
                    + " as its implementor, but no such class exists in the runtime (class.forName())");
        }

        IAuthenticator authenticator = (IAuthenticator) config.getClassInstance("authenticator." + name);

        return authenticator;
    }


    private static String authenticatorKey="isc.auth.authenticator";

    /**
     * Returns null until setAuthenticator has run on this same request, because request attributes
     * do not carry over to later requests.
     */
    public static IAuthenticator getAuthenticator(RequestContext context) throws Exception {
        return (IAuthenticator)context.request.getAttribute(authenticatorKey);
    }

    public static void setAuthenticator(RequestContext context, IAuthenticator authenticator) throws Exception {
        context.request.setAttribute(authenticatorKey, authenticator);
    }

    /**
     * The realm value doubles as the session attribute name for the state map, so different realms
     * keep separate state within one session.
     */
    private static String realmKey="isc.auth.realm";

    public static void setRealm(RequestContext context, String realm) throws Exception {
        context.request.setAttribute(realmKey,realm);
    }

    public static String getRealm(RequestContext context) throws Exception{
        return (String)context.request.getAttribute(realmKey);
    }

    private static String usernameKey = "username";

    public static String getUsername(RequestContext context) throws Exception {
        String uid = (String)getContextValue(context,usernameKey);
        return uid;
    }

    public static void setUsername(RequestContext context, String uid)throws Exception{
        setContextValue(context,usernameKey,uid);
    }

    private static String userKey = "user";

    public static Object getUser(RequestContext context) throws Exception {
        Object userObj = getContextValue(context,userKey);
        return userObj;
    }

    public static void setUser(RequestContext context, Object user)throws Exception{
        setContextValue(context,userKey,user);
    }


    /**
     * Only a stored user object counts, so a username set without a user still reads as not
     * authenticated. Throws when no realm is set on the request.
     */
    public static boolean isAuthenticated(RequestContext context) throws Exception {
        return getUser(context) != null;
    }


    private static String loginCounterKey= "loginCounter";

    public static void setLoginCounter(RequestContext context, int counter) throws Exception {
        setContextValue(context,loginCounterKey,new Integer(counter));
    }

    /**
     * Returns 0 when no counter has been stored yet.
     */
    public static int getLoginCounter(RequestContext context) throws Exception {
        Integer counter = (Integer)getContextValue(context,loginCounterKey);
        if (counter == null) return 0;
        else return counter.intValue();
    }

    private static String initialTargetKey="initialTarget";

    public static String getInitialTarget(RequestContext context) throws Exception {
        return (String)getContextValue(context,initialTargetKey);
    }

    public static void setInitialTarget(RequestContext context, String initialTarget) throws Exception {
        setContextValue(context,initialTargetKey,initialTarget);
    }


    private static String jsCallbackKey="jsCallback";

    public static String getInitialTargetJsCallback(RequestContext context) throws Exception {
        return (String)getContextValue(context,jsCallbackKey);
    }

    public static void setInitialTargetJsCallback(RequestContext context, String jsCallback) throws Exception {
        setContextValue(context,jsCallbackKey,jsCallback);
    }

    /**
     * Stores null under the key instead of removing it, and the getter returns null in both cases.
     */
    public static void clearInitialTargetJsCallback(RequestContext context) throws Exception {
        setContextValue(context,jsCallbackKey,null);
    }


    private static String achievedSecurityLevelKey = "achievedSecurityLevel";

    public static void setAchievedSecurityLevel (RequestContext context, int newValue) throws Exception {
        setContextValue(context,achievedSecurityLevelKey,new Integer(newValue));
    }

    /**
     * Returns 0 when no level has been stored yet.
     */
    public static int getAchievedSecurityLevel (RequestContext context) throws Exception {
        Integer value = (Integer)getContextValue(context,achievedSecurityLevelKey);
        if (value == null) return 0;
        else return value.intValue();
    }

    /**
     * Drops the whole state map for the current realm by nulling its session attribute, and leaves
     * the maps of other realms alone. A session is created if none exists.
     */
    public static void clearAuthInfo(RequestContext context) throws Exception {
        String authStateKey = (String)
                context.request.getAttribute(realmKey);

        // if there's no auth state attached to this chain of requests we have no user context to
        // clear - return quietly
        if (authStateKey == null) return;

        if (context.session == null)
            context.session = context.request.getSession(true);

        context.session.setAttribute(authStateKey,null);

    }

    /**
     * Even a read creates a session when none exists. When the realm has no map yet, it returns
     * null and does not create one.
     */
    private static Object getContextValue(RequestContext context, String key) throws Exception {

        String authStateKey = (String)
                context.request.getAttribute(realmKey);

        if (authStateKey == null) {
            throw new Exception("No context for getContextValue() with key: " + key
                    + " (make sure your authenticator covers this URI: " + context.request.getRequestURI());
        }

        // no session active yet - create one
        if (context.session == null) context.session = context.request.getSession(true);

        // get the state map in this session
        Map contextStore =(Map)context.session.getAttribute(authStateKey);

        // no context for this identifier
        if (contextStore == null) return null;

        // get the value
        return contextStore.get(key);
    }


    /**
     * The map is created and attached to the session only on the first write. Later writes change
     * that same map in place without calling setAttribute again.
     */
    private static void setContextValue(RequestContext context, String key, Object value) throws Exception {

        String authStateKey = (String)
                context.request.getAttribute(realmKey);

        if (authStateKey == null) {
            throw new Exception("No context for getContextValue() with key: " + key
                    + " (make sure your authenticator covers this URI: " + context.request.getRequestURI());
        }

        // no session active yet - create one
        if (context.session == null) context.session = context.request.getSession(true);

        // get the state map in this session
        Map contextStore =(Map)context.session.getAttribute(authStateKey);

        // no context for this identifier yet - create it
        if (contextStore == null) {
            contextStore = new HashMap();
            context.session.setAttribute(authStateKey,contextStore);
        }

        // store the value
        contextStore.put(key,value);
    }

}
