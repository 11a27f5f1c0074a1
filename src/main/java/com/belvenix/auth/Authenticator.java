package com.belvenix.auth;

import com.belvenix.base.Base;
import com.belvenix.base.IAutoConfigurable;
import com.belvenix.servlet.ISCHttpServletRequest;
import com.belvenix.servlet.RequestContext;
import com.belvenix.servlet.ServletTools;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.fileupload.FileUpload;

// ------------------------------------------------------------------------------------------------------------------
// Extend this class instead of implementing IAuthenticator directly as several features are provided here.
// ------------------------------------------------------------------------------------------------------------------

public abstract class Authenticator extends Base implements IAutoConfigurable, IAuthenticator {
	/**
	 * Name of the request parameter read as the username; public so configuration can point it at
	 * a different form field.
	 */
	public String usernameParameter = "username";
	public String passwordParameter = "password";
	
 	/**
 	 * True only when both username and password parameters are present; an empty string still
 	 * counts as present.
 	 */
 	public boolean containsCredentials(RequestContext context) throws Exception {
		return getSubmittedUsername(context) != null && getSubmittedPassword(context) != null;
	}
	// returns the username submitted with the request
	public String getUsername(RequestContext context, Object user) throws Exception {
		// The user argument is ignored; the name always comes from the current request, so it is
		// null on requests that carry no credentials.
		return getSubmittedUsername(context);
	}
	protected String getSubmittedUsername(RequestContext context) throws Exception {
		return getRequestParameter(usernameParameter, context);
	}
	protected String getSubmittedPassword(RequestContext context) throws Exception {
		return getRequestParameter(passwordParameter, context);
	}

	protected String getRequestParameter(String parameterName,RequestContext context) {
		// For multipart bodies the parameters are read from the query string only, so credentials
		// posted as form fields in a multipart upload are not seen.
		if (FileUpload.isMultipartContent(context.request)) {
			Map queryParams = null;
			try {
				queryParams = ServletTools.parseQueryString(context.request.getQueryString());
			} catch (Exception e) {
				RequestContext.staticLog.error("Authenticator can't parse queryParams", e);
				// A query string that fails to parse is logged and treated as the parameter being
				// absent.
				return null;
			}
			return (String) queryParams.get(parameterName);
		}
		// Non-multipart requests use the container's parameter lookup, which covers both query
		// string and form body.
		return context.request.getParameter(parameterName);
	}
	
	
	
	public void logout(RequestContext context) throws Exception {
		// Logout clears the whole auth state of the current realm, not just the user entry.
		clearAuthInfo(context);
	}

	
	// ----------------------------------------------------------------------------------------------------------------
	// The only method you need to implement to create your own authenticator implementation
	// ----------------------------------------------------------------------------------------------------------------
	public abstract Principal authenticate(RequestContext context) throws Exception;
	
	

	// ----------------------------------------------------------------------------------------------------------------
	// User object state: use this to store your user object across multiple requests
	// ----------------------------------------------------------------------------------------------------------------

	private String userKey = "user";

	public void setUser(RequestContext context, Principal user) throws Exception {
		// Stored first in the realm's session map; this throws when no realm is set on the
		// request, so the principal is then not set either.
		setContextValue(context, userKey, user);
		// set UserPrincipal on ServletRequest when setUser() on authenticator is called
		if(context.request instanceof ISCHttpServletRequest)
			context.request.setUserPrincipal(user);
	}

	// reads the user stored in the session for the current realm
	public Principal getUser(RequestContext context) throws Exception {
		// Null when nothing was stored for the realm; throws when the request has no realm.
		return (Principal) getContextValue(context, userKey);
	}
	
	
	// ----------------------------------------------------------------------------------------------------------------
	// The realm associated with this request. Realms are used to group up authentication 'contexts' that exist in
	// the session, so that each area of the site can have a separate authentication state.
	// ----------------------------------------------------------------------------------------------------------------

	private String realmKey = "isc.auth.realm";

	public void setRealm(RequestContext context, String realm) throws Exception {
		// The realm is a request attribute, so it must be set again on every request before any
		// session-backed value can be read or written.
		context.request.setAttribute(realmKey, realm);
	}
	public String getRealm(RequestContext context) throws Exception {
		return (String) context.request.getAttribute(realmKey);
	}

	

	// ----------------------------------------------------------------------------------------------------------------
	// Login counter: you should increment this every time a user fails to login. when this counter reaches the number
	// of max allowed login failures you may call for the user to be locked etc. You should also've set the counter
	// to zero when login is successful.
	// WARNING: this will be lost for stateless clients since the logincounter is stored in the session.
	// ----------------------------------------------------------------------------------------------------------------

	private String loginCounterKey = "loginCounter";

	public void setLoginCounter(RequestContext context,int counter) throws Exception {
		// Stored in the session under the realm, so a client that does not keep its session starts
		// again at zero.
		setContextValue(context,loginCounterKey,new Integer(counter));
	}
	public int getLoginCounter(RequestContext context) throws Exception {
		Integer counter = (Integer) getContextValue(context,loginCounterKey);
		// A realm that never stored a counter reads as zero failures.
		if (counter == null) return 0;
		return counter;
	}

		
	
	// ----------------------------------------------------------------------------------------------------------------
	// Directs where the user is redirected to after login
	// ----------------------------------------------------------------------------------------------------------------

	private String initialTargetKey = "initialTarget";

	public String getInitialTarget(RequestContext context) throws Exception {
		return (String) getContextValue(context,initialTargetKey);
	}

	public void setInitialTarget(RequestContext context,String initialTarget) throws Exception {
		setContextValue(context,initialTargetKey,initialTarget);
	}

		
	private String jsCallbackKey = "jsCallback";

	public String getInitialTargetJsCallback(RequestContext context) throws Exception {
		return (String) getContextValue(context,jsCallbackKey);
	}

	public void setInitialTargetJsCallback(RequestContext context,String jsCallback) throws Exception {
		setContextValue(context,jsCallbackKey,jsCallback);
	}


	// ----------------------------------------------------------------------------------------------------------------
	// Clear everything you know about the authenticated user
	// ----------------------------------------------------------------------------------------------------------------

	public void clearAuthInfo(RequestContext context) throws Exception
	{
		// The realm name doubles as the session attribute key holding that realm's state map.
		String authStateKey = (String) context.request.getAttribute(realmKey);
		// Without a realm there is nothing to clear, so this returns quietly instead of throwing
		// like the get and set helpers.
		if (authStateKey == null) return;
		// Creates a session if none exists, even though the purpose is only to clear state.
		if (context.session == null) context.session = context.request.getSession(true);
		// Drops the realm's whole map in one step, so user, counter, target and callback all go
		// together.
		context.session.setAttribute(authStateKey,null);
	}

	// ----------------------------------------------------------------------------------------------------------------
	// Internal methods for storing authentication flag/user/etc state in the session.
	// ----------------------------------------------------------------------------------------------------------------

	protected Object getContextValue(RequestContext context,String key) throws Exception {
		String authStateKey = (String) context.request.getAttribute(realmKey);
		if (authStateKey == null) {
			// Throwing rather than returning null makes a request outside any realm fail loudly
			// instead of looking unauthenticated.
			throw new Exception ("No context for getContextValue() with key: "+key+" (make sure your authenticator covers this URI: "+context.request.getRequestURI());
		}
		// Reads also create a session when missing, so even a lookup for an anonymous request
		// leaves a session behind.
		if (context.session == null) context.session = context.request.getSession(true);
		Map contextStore = (Map) context.session.getAttribute(authStateKey);
		// No map yet means nothing was ever stored for this realm, so every key reads as null.
		if (contextStore == null) return null;
		return contextStore.get(key);
	}

	protected void setContextValue(RequestContext context,String key,Object value) throws Exception {
		String authStateKey = (String) context.request.getAttribute(realmKey);
		if (authStateKey == null) {
			throw new Exception ("No context for getContextValue() with key: "+key+" (make sure your authenticator covers this URI: "+context.request.getRequestURI());
		}
		if (context.session == null) context.session = context.request.getSession(true);
		synchronized (Authenticator.class) {
		Map contextStore = (Map) context.session.getAttribute(authStateKey);
		// The map is created lazily on first write and registered under the realm name; later
		// writes mutate it in place.
		if (contextStore == null) {
			contextStore = new HashMap();
			context.session.setAttribute(authStateKey,contextStore);
		}
		contextStore.put(key,value);
		}
	}

	// ----------------------------------------------------------------------------------------------------------------
	// Hook for tracking the requests of the user in the context; does nothing by default
	// ----------------------------------------------------------------------------------------------------------------
	
	public void track(RequestContext context) throws Exception {
	}
	
	
	// ----------------------------------------------------------------------------------------------------------------
	// safe way to get the userID of the user in the context
	// ----------------------------------------------------------------------------------------------------------------

	public Object getUserId(RequestContext context) throws Exception {
		// Null when no user is stored, rather than failing on a missing principal.
		Principal user = getUser(context);
		if (user != null) {
			return user.getName();
		}
		return null;
	}
}
