package com.belvenix.servlet;

import com.belvenix.base.Base;
import com.belvenix.log.Logger;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class Session extends Base {

    /**
     * Name of the single HttpSession attribute holding this class's whole state map, so every
     * Session built over the same HttpSession works on that one map. The setting
     * session.uniqueKey, else this class's name.
     */
    protected static String uniqueKey = config.getString("session.uniqueKey", Session.class.getName());
    private static Logger log = new Logger(Session.class.getName());

    private Map stateContainer;
    protected Object persistenceContainer;

    /**
     * Returns the session associated with the requesting browser,
     * without creating one; see {@link HttpServletRequest#getSession(boolean)}.
     */
    static private final HttpSession getSession(HttpServletRequest request) {
        HttpSession sess = request.getSession(false);
        return sess;
    }
    
    /**
     * Returns the session associated with the requesting browser,
     * working the same as {@link HttpServletRequest#getSession(boolean)}.
     */
    static private final HttpSession getOrCreateNasSession(HttpServletRequest request) {
        HttpSession sess = request.getSession(true);
        return sess;
    }

    public Map getStateContainer() {
        return stateContainer;
    }

    /**
     * Invalidates the HttpSession associated with this Session
     * object.
     */
    public void invalidate() {
        // The local map is dropped before the HttpSession ends, which discards everything stored
        // under uniqueKey.
        stateContainer = null;

        if (persistenceContainer instanceof HttpSession) {
            ((HttpSession) persistenceContainer).invalidate();
            persistenceContainer = null;
        }
    }

    /**
     * Sets the associated object in the session via the object's 
     * String identifier and persists the change. A null value
     * removes the key.
     */
    public void set(String key, Object value) {
        // Reload first so the map stored in the HttpSession is the one edited, not an older local
        // reference.
        refreshState();

        synchronized (stateContainer) {
            if (value == null) {
                stateContainer.remove(key);
            }
            else {
                stateContainer.put(key, value);
            }
        }

        // The map is stored again after every change, so the HttpSession gets an attribute update
        // rather than only an in-place edit.
        persistifyState();
    }

    /**
     * Identical to {@link #set(String, Object)}.
     */
    public void put(String key, Object value) {
        set(key, value);
    }

    /**
     * Returns an object from the session that was set using the
     * set() or put() calls.
     */
    public Object get(String key) {
        refreshState();
        synchronized (stateContainer) {
            return stateContainer.get(key);
        }
    }

    /**
     * Reloads the state container from the HttpSession, if this
     * Session is backed by one.
     */
    private final void refreshState() {
        if (persistenceContainer instanceof HttpSession) {
            stateContainer = 
                (Map) ((HttpSession) persistenceContainer).getAttribute(uniqueKey);
        }
        // nothing stored (or invalidated): the state reads as empty
        if (stateContainer == null) stateContainer = new HashMap();

    }

    /**
     * Stores the state container in the HttpSession, if this
     * Session is backed by one.
     */
    private final void persistifyState() {
        if (persistenceContainer instanceof HttpSession) {
            ((HttpSession) persistenceContainer)
                .setAttribute(uniqueKey, stateContainer);
        }

    }

    private final void initialize() {
        this.stateContainer = new HashMap();
        persistenceContainer = null;
    }

    public Session(Object persistenceContainer) {
        // Supplies an empty map, which becomes the stored one when the HttpSession has none yet.
        initialize();

        HttpSession theSession = null;

        if (persistenceContainer instanceof HttpServletRequest) {
            // A request yields its HttpSession, creating one if the browser has none.
            theSession = getOrCreateNasSession((HttpServletRequest) persistenceContainer);
        }
        else if (persistenceContainer instanceof HttpSession) {
            theSession = (HttpSession) persistenceContainer;
        }

        if (theSession == null) {
            // Any other container keeps the state in this object only
            log.error("Can't figure out how to build a Session object on a(n) " +
                      (persistenceContainer == null ? null : persistenceContainer.getClass().getName()) +
                      " - keeping its state in memory only");
            return;
        }
            
        // Only an HttpSession is kept, never the request, so refreshState and persistifyState can
        // act on it directly.
        this.persistenceContainer = theSession;

        // See if a state container is already stored in the HttpSession
        Map existingStateContainer = (Map) theSession.getAttribute(uniqueKey);

        if (existingStateContainer == null) {
            // None stored yet: store the freshly created one
            log.debug("no existing state container, for key: " + uniqueKey + ", creating a new one...");
            persistifyState();
        }
        else {
            // Reuse the state container already in the HttpSession
            refreshState();
        }
    }
}
