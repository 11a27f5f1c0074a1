package com.belvenix.interfaces;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.log.Logger;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the implementation of an optional service interface by its short name, such as
 * "ICompression".  The implementing class comes from the setting "interfaces.&lt;name&gt;", else
 * from the built-in table below.  An implementation that offers staticInstance()
 * (IInstanceSingleton) is asked for its working instance.  Instances are kept, one per name.
 */
public class InterfaceProvider {

    private static Logger log = new Logger(InterfaceProvider.class.getName());

    private static final Map<String, String> defaultImplementations = new HashMap<String, String>();
    static {
        defaultImplementations.put("ICompression", "com.belvenix.compression.Compression");
        defaultImplementations.put("IHibernateDataSource", "com.belvenix.hibernate.HibernateDataSource");
    }

    private static final Map<String, Object> instances = new HashMap<String, Object>();

    private static String implementationName(String interfaceName) {
        String className = Config.getGlobal().getString("interfaces." + interfaceName);
        if (className == null || className.trim().length() == 0) {
            className = defaultImplementations.get(interfaceName);
        }
        return className == null ? null : className.trim();
    }

    private static Class implementationClass(String interfaceName) {
        String className = implementationName(interfaceName);
        if (className == null) return null;
        try {
            return Reflection.classForName(className);
        } catch (Throwable t) {
            log.debug("Implementation " + className + " of " + interfaceName + " is not available: " + t);
            return null;
        }
    }

    /**
     * Whether an implementation of the named interface can be loaded.
     */
    public static boolean exists(String interfaceName) {
        return implementationClass(interfaceName) != null;
    }

    /**
     * The implementation of the named interface, or null when none is available.
     */
    public static synchronized Object load(String interfaceName) throws Exception {
        if (instances.containsKey(interfaceName)) return instances.get(interfaceName);
        Class cls = implementationClass(interfaceName);
        if (cls == null) {
            log.debug("No implementation available for " + interfaceName);
            return null;
        }
        Object instance = cls.getDeclaredConstructor().newInstance();
        if (isInstanceSingleton(cls)) {
            Method staticInstance = cls.getMethod("staticInstance");
            Object working = staticInstance.invoke(instance);
            if (working != null) instance = working;
        }
        instances.put(interfaceName, instance);
        return instance;
    }

    private static boolean isInstanceSingleton(Class cls) {
        for (Class c = cls; c != null; c = c.getSuperclass()) {
            for (Class iface : c.getInterfaces()) {
                if ("IInstanceSingleton".equals(iface.getSimpleName())) return true;
            }
        }
        return false;
    }
}
