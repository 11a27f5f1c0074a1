/*
 * Declares what an authenticator offers for each request: detecting and verifying credentials, and
 * keeping the user, the failed-login count, the post-login target and its JS callback, and the
 * realm. It also covers logout and a per-request tracking hook. Every method takes the current
 * RequestContext.
 */
package com.belvenix.auth;

import com.belvenix.servlet.RequestContext;

import java.security.Principal;

public interface IAuthenticator 
{
	public boolean containsCredentials(RequestContext context) throws Exception;
	public Principal authenticate(RequestContext context) throws Exception;
	public Object getUserId(RequestContext context) throws Exception;
	
	public Principal getUser(RequestContext context) throws Exception;
	public void setUser(RequestContext context,Principal user) throws Exception;
	
	public void logout(RequestContext context) throws Exception;
	
	public void setLoginCounter(RequestContext context,int value) throws Exception;
	/**
	 * In Authenticator the count lives in the session under the current realm and reads as 0 when
	 * it has never been set.
	 */
	public int getLoginCounter(RequestContext context) throws Exception;
	
	public String getInitialTarget(RequestContext context) throws Exception;
	public void setInitialTarget(RequestContext context,String initialTarget) throws Exception;
	
	public String getInitialTargetJsCallback(RequestContext context) throws Exception;
	public void setInitialTargetJsCallback(RequestContext context,String initialTargetCallback) throws Exception;
	
	public String getRealm(RequestContext context) throws Exception;
	public void setRealm(RequestContext context,String realm) throws Exception;
	
	public void track(RequestContext context) throws Exception;
}
