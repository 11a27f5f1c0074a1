/*
 * Presents a servlet request's attributes as a Map, so Map reads, writes and removals act directly
 * on the request, with each key turned into an attribute name by toString. Entry iteration takes a
 * snapshot of the attribute names and values when iterator() is called. Calling setValue on an
 * entry, or remove on the iterator, writes back to the request. Size is recounted from the request
 * on every call.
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

import javax.servlet.http.HttpServletRequest;

/**
 * The attributes of a servlet request seen as a Map (for templates: $servletRequest.name).
 * Reads and writes go straight to the request.
 */
public class ServletRequestAttributeMapFacade extends AbstractMap {

    private HttpServletRequest request;

    public ServletRequestAttributeMapFacade(HttpServletRequest request) {
        this.request = request;
    }

    public Object get(Object key) {
        // A null key returns null without being converted to a name.
        return key == null ? null : request.getAttribute(key.toString());
    }

    public boolean containsKey(Object key) {
        // Presence is judged by a non-null attribute value, not by a separate lookup of names.
        return get(key) != null;
    }

    public Object put(Object key, Object value) {
        Object previous = get(key);
        request.setAttribute(key.toString(), value);
        return previous;
    }

    public Object remove(Object key) {
        Object previous = get(key);
        if (key != null) request.removeAttribute(key.toString());
        return previous;
    }

    public Set entrySet() {
        return new AbstractSet() {
            public Iterator iterator() {
                List entries = new ArrayList();
                Enumeration names = request.getAttributeNames();
                // Collections.list copies the names up front, so attributes added or removed
                // during iteration do not change which entries are visited.
                List nameList = names == null ? Collections.EMPTY_LIST : Collections.list(names);
                for (Iterator i = nameList.iterator(); i.hasNext(); ) {
                    String name = (String) i.next();
                    entries.add(new AbstractMap.SimpleEntry(name, request.getAttribute(name)) {
                        // Updates the request first, then the entry's cached value, so both agree.
                        public Object setValue(Object value) {
                            request.setAttribute((String) getKey(), value);
                            return super.setValue(value);
                        }
                    });
                }
                final Iterator it = entries.iterator();
                return new Iterator() {
                    private Map.Entry current;
                    public boolean hasNext() { return it.hasNext(); }
                    public Object next() { return current = (Map.Entry) it.next(); }
                    public void remove() { request.removeAttribute((String) current.getKey()); }
                };
            }
            public int size() {
                Enumeration names = request.getAttributeNames();
                // Counts by copying the current attribute names on each call.
                return names == null ? 0 : Collections.list(names).size();
            }
        };
    }
}
