package com.belvenix.auth;

import com.belvenix.servlet.RequestContext;

/**
 * An authenticator that checks the credentials carried by a request and returns the user as any
 * object (usually the Map of the user's record). AuthenticationFilter accepts one as its
 * authenticator and keeps the returned user as an AuthenticatedUser.
 */
public interface IRequestContextAuthenticator {

    /**
     * Whether the request carries credentials at all, valid or not.
     */
    public boolean containsCredentials(RequestContext rc) throws Exception;

    /**
     * The user the credentials of the request identify, or null when they are rejected.
     */
    public Object authenticate(RequestContext rc) throws Exception;

    /**
     * The username of the user that authenticate returned for this request.
     */
    public String getUsername(RequestContext rc, Object user) throws Exception;
}
