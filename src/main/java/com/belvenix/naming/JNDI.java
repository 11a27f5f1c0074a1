/*
 * Builds directory contexts from the settings and walks a JNDI naming tree for bound objects of a
 * given class. bindConfiguredContext copies the jndi.<name> subtree into an environment Hashtable
 * for an InitialDirContext. searchTreeForClass finds its starting point through a fresh
 * InitialContext. search then lists bindings recursively, building each child's full path,
 * skipping excluded paths and collecting matches into one shared list. The initial context is
 * closed when the search ends, even when it fails.
 */
package com.belvenix.naming;

import com.belvenix.base.Config;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JNDI contexts described in the settings: the keys under "jndi.&lt;name&gt;." are the context's
 * environment (java.naming.factory.initial, java.naming.provider.url, ...).
 */
public class JNDI {

    public static Context bindConfiguredContext(String name) throws NamingException {
        Map settings = Config.getGlobal().getSubtree("jndi." + name);
        // A missing subtree is reported as a NamingException, so no context is created from an
        // empty environment.
        if (settings == null) throw new NamingException("No JNDI context configured under jndi." + name);
        Hashtable env = new Hashtable();
        for (Iterator i = settings.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            env.put(key, settings.get(key));
        }
        // The returned context is new and the caller must close it.
        return new InitialDirContext(env);
    }

    public static List searchTreeForClass(String root, Class type) throws NamingException {
        return searchTreeForClass(root, type, null);
    }

    /**
     * The objects of the given type bound under root ("" for the root of the initial context) or
     * any context below it, as JNDISearchResults named by their full path. Paths listed in
     * excludedPaths, and everything under them, are not searched.
     */
    public static List searchTreeForClass(String root, Class type, List excludedPaths) throws NamingException {
        List results = new ArrayList();
        Context initial = new InitialContext();
        try {
            // A null or empty root starts at the initial context itself; any other name is looked
            // up, and a failed lookup propagates as a NamingException.
            Object start = root == null || root.length() == 0 ? initial : initial.lookup(root);
            if (start instanceof Context) {
                search((Context) start, root == null ? "" : root, type, excludedPaths, results, 0);
            } else if (type.isInstance(start)) {
                results.add(new JNDISearchResult(root));
            }
        } finally {
            initial.close();
        }
        return results;
    }

    private static void search(Context context, String path, Class type, List excludedPaths, List results,
                               int depth) throws NamingException {
        // Recursion stops below depth 32, so a context that binds itself or a cycle of links
        // cannot recurse forever; deeper bindings are skipped without notice.
        if (depth > 32) return;
        NamingEnumeration<Binding> bindings = context.listBindings("");
        try {
            while (bindings.hasMore()) {
                Binding binding = bindings.next();
                // Path "java:comp" with binding "env" gives "java:comp/env"; path "java:" with
                // binding "comp" gives "java:comp", because no slash is added after a trailing
                // colon.
                String childPath = path.length() == 0 ? binding.getName()
                                 : path + (path.endsWith(":") ? "" : "/") + binding.getName();
                if (excludedPaths != null && isExcluded(childPath, excludedPaths)) continue;
                Object value = binding.getObject();
                // A match is recorded and not searched further, even when it is also a Context.
                if (type.isInstance(value)) {
                    results.add(new JNDISearchResult(childPath));
                } else if (value instanceof Context) {
                    try {
                        search((Context) value, childPath, type, excludedPaths, results, depth + 1);
                    } catch (NamingException e) {
                        // a sub-context that can't be listed holds nothing we can use
                    }
                }
            }
        } finally {
            bindings.close();
        }
    }

    private static boolean isExcluded(String path, List excludedPaths) {
        // Matching is by whole path segments: excluding "jdbc" skips "jdbc" and "jdbc/pool" but
        // not "jdbcOld".
        for (Object excluded : excludedPaths) {
            String prefix = String.valueOf(excluded);
            if (path.equals(prefix) || path.startsWith(prefix + "/")) return true;
        }
        return false;
    }
}
