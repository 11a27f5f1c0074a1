/*
 * Presents an HTTP session's attributes as a Map whose reads and writes go straight to the
 * session. get, put and remove use the key's toString form as the attribute name, while entrySet
 * and size work from the attribute names listed at the moment they are called. A null session
 * makes reads return null or nothing, makes remove do nothing and makes put throw.
 */
package com.belvenix.velocity;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * The attributes of an HTTP session seen as a Map (for templates: $session.name).  Reads and
 * writes go straight to the session; without a session the map is empty and read-only.
 */
public class SessionAttributeMapFacade extends AbstractMap {

    private HttpSession session;

    public SessionAttributeMapFacade(HttpSession session) {
        this.session = session;
    }

    public Object get(Object key) {
        // Any key is looked up by its toString, so the Integer 5 and the String "5" reach the same
        // attribute.
        return session == null || key == null ? null : session.getAttribute(key.toString());
    }

    public boolean containsKey(Object key) {
        // An attribute holding null reads the same as a missing one.
        return get(key) != null;
    }

    public Object put(Object key, Object value) {
        if (session == null) throw new UnsupportedOperationException("No session");
        // The old value is read before the write so that it can be returned, as Map.put requires.
        Object previous = get(key);
        session.setAttribute(key.toString(), value);
        return previous;
    }

    public Object remove(Object key) {
        Object previous = get(key);
        // With no session or a null key, nothing is removed and previous is already null.
        if (session != null && key != null) session.removeAttribute(key.toString());
        return previous;
    }

    private List names() {
        if (session == null) return Collections.EMPTY_LIST;
        Enumeration names = session.getAttributeNames();
        // Collections.list copies the names into a new list, so later session changes do not alter
        // it.
        return names == null ? Collections.EMPTY_LIST : Collections.list(names);
    }

    public Set entrySet() {
        return new AbstractSet() {
            public Iterator iterator() {
                // Entries are a snapshot of names and values taken when iterator() is called, so
                // attributes added later do not appear.
                List entries = new ArrayList();
                for (Iterator i = names().iterator(); i.hasNext(); ) {
                    String name = (String) i.next();
                    entries.add(new AbstractMap.SimpleEntry(name, session.getAttribute(name)) {
                        public Object setValue(Object value) {
                            // Writing to the session as well keeps the attribute in step with the
                            // entry.
                            session.setAttribute((String) getKey(), value);
                            return super.setValue(value);
                        }
                    });
                }
                final Iterator it = entries.iterator();
                return new Iterator() {
                    private Map.Entry current;
                    public boolean hasNext() { return it.hasNext(); }
                    public Object next() { return current = (Map.Entry) it.next(); }
                    // Removes the attribute for the entry that next() last returned, but leaves
                    // the snapshot list unchanged.
                    public void remove() { session.removeAttribute((String) current.getKey()); }
                };
            }
            public int size() {
                // Lists the names afresh on each call, so the count can differ from the snapshot
                // held by an open iterator.
                return names().size();
            }
        };
    }
}
