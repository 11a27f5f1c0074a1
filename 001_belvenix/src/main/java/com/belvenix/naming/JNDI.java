package com.belvenix.naming;

import com.belvenix.base.Config;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * JNDI contexts described in the settings: the keys under "jndi.&lt;name&gt;." are the context's
 * environment (java.naming.factory.initial, java.naming.provider.url, ...).
 */
public class JNDI {

    public static Context bindConfiguredContext(String name) throws NamingException {
        Map settings = Config.getGlobal().getSubtree("jndi." + name);
        if (settings == null) throw new NamingException("No JNDI context configured under jndi." + name);
        Hashtable env = new Hashtable();
        for (Iterator i = settings.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            env.put(key, settings.get(key));
        }
        return new InitialDirContext(env);
    }
}
