/*
 * Works out, from one serverObject / rpcBindings configuration map, the class, method and instance
 * that serve a DMI call. The class is loaded by name or taken from the looked-up instance. The
 * method is picked by name from that class. The instance is made or looked up by the configured
 * lookup style. Class and instance are kept in fields once found and reused by later calls on the
 * same ServerObject. Factory methods get their arguments by matching each parameter type against
 * the optional arguments given here and then the request context.
 */
package com.belvenix.rpc;

import com.belvenix.base.Reflection;
import com.belvenix.base.ReflectionArgument;
import com.belvenix.interfaces.ISpringBeanFactory;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * The Java object that serves a DMI call, described by a serverObject / rpcBindings entry:
 * <ul>
 * <li>className: the class whose methods are called;</li>
 * <li>lookupStyle: how the instance is had: "new" (default; a new instance per call),
 *     "factory" (the static create method of factoryClassName, or of className), "spring"
 *     (the bean named by "bean" or "ID", via ISpringBeanFactory) or "attribute" (the attribute
 *     attributeName of attributeScope request, session or application, made from className
 *     when absent).</li>
 * </ul>
 * Static methods are called without an instance.
 */
public class ServerObject {

    private static Logger log = new Logger(ServerObject.class.getName());

    /**
     * The raw configuration entry; getString reads any value through toString and trims it, so
     * non-string values are accepted.
     */
    private Map config;
    private RequestContext context;
    private ReflectionArgument[] factoryOptionalArgs;
    private String description;

    /**
     * Filled lazily by _getClass; for "spring", or any style without className, it is the runtime
     * class of the looked-up instance.
     */
    private Class serverClass;
    /**
     * Filled lazily by getInstance; a null result, such as an absent attribute with no className,
     * is not kept, so the next call looks it up again.
     */
    private Object instance;

    public ServerObject(Map config, RequestContext context, String description) {
        this(config, context, new ReflectionArgument[0], description);
    }

    public ServerObject(Map config, RequestContext context, ReflectionArgument[] factoryOptionalArgs,
                        String description) {
        if (config == null) throw new IllegalArgumentException("No serverObject configuration: " + description);
        this.config = config;
        this.context = context;
        // A null array becomes an empty one so optionalArgument can loop over it without a null
        // check.
        this.factoryOptionalArgs = factoryOptionalArgs == null ? new ReflectionArgument[0] : factoryOptionalArgs;
        this.description = description;
    }

    private String getLookupStyle() {
        Object style = config.get("lookupStyle");
        // The style is neither trimmed nor lowercased, so "Spring" or " new" reaches the
        // unknown-lookupStyle exception in getInstance.
        return style == null ? "new" : style.toString();
    }

    private String getString(String key) {
        Object value = config.get(key);
        return value == null ? null : value.toString().trim();
    }

    /**
     * The class of the server object (for "spring" and "attribute" lookups, that of the
     * looked-up instance unless className is given).
     */
    public Class _getClass() throws Exception {
        if (serverClass != null) return serverClass;
        String className = getString("className");
        String style = getLookupStyle();
        // With className and a style that builds from it, the class is loaded without making an
        // object; for "factory" this is className, not the class the factory returns. Otherwise
        // the instance is resolved just to read its class, which also caches it.
        if (className != null && ("new".equals(style) || "factory".equals(style) || "attribute".equals(style))) {
            serverClass = Reflection.classForName(className);
        } else {
            Object object = getInstance();
            if (object == null) {
                throw new Exception("serverObject (" + description + ") yields no object to call");
            }
            serverClass = object.getClass();
        }
        return serverClass;
    }

    /**
     * The public method of that name (with the most parameters, if overloaded), or null.
     */
    public Method getMethod(String methodName) throws Exception {
        Method found = null;
        Method[] methods = _getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            // Bridge methods are skipped so the synthetic copy of a generic override is not
            // chosen; among overloads the one with more parameters wins, and on a tie the first in
            // getMethods order, which is unspecified, is kept.
            if (!method.getName().equals(methodName) || method.isBridge()) continue;
            if (found == null || method.getParameterTypes().length > found.getParameterTypes().length) {
                found = method;
            }
        }
        return found;
    }

    /**
     * The object to call the method on: null for a static method.
     */
    public Object getInstance(Method method) throws Exception {
        // A static method needs no receiver, so no instance is made or looked up for it.
        if (method != null && Modifier.isStatic(method.getModifiers())) return null;
        return getInstance();
    }

    /**
     * The server object, looked up or made on first use.
     */
    public Object getInstance() throws Exception {
        if (instance != null) return instance;
        String style = getLookupStyle();
        if ("new".equals(style)) {
            instance = newInstance(classFor("className"));
        } else if ("factory".equals(style)) {
            instance = fromFactory();
        } else if ("spring".equals(style)) {
            instance = fromSpring();
        } else if ("attribute".equals(style)) {
            instance = fromAttribute();
        } else {
            throw new Exception("serverObject (" + description + "): unknown lookupStyle '" + style + "'");
        }
        return instance;
    }

    private Class classFor(String key) throws Exception {
        String className = getString(key);
        if (className == null) {
            throw new Exception("serverObject (" + description + ") does not specify " + key);
        }
        return Reflection.classForName(className);
    }

    private Object newInstance(Class cls) throws Exception {
        // Only a no-argument constructor is used; a class without one fails with
        // NoSuchMethodException, and setAccessible lets private or package-private constructors be
        // called.
        Constructor constructor = cls.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /**
     * Calls the static "create" method (or factoryMethod) of the factory class, passing the
     * optional arguments its parameters ask for by type.
     */
    private Object fromFactory() throws Exception {
        // factoryClassName takes precedence over className; with neither, classFor throws naming
        // factoryClassName's absence only if set, otherwise className.
        Class factoryClass = getString("factoryClassName") != null ? classFor("factoryClassName") : classFor("className");
        String factoryMethod = getString("factoryMethod");
        if (factoryMethod == null) factoryMethod = "create";
        Method create = null;
        Method[] methods = factoryClass.getMethods();
        for (int i = 0; i < methods.length; i++) {
            // The first public static method with that name is taken whatever its parameters, so
            // with overloads the choice follows getMethods order.
            if (methods[i].getName().equals(factoryMethod) && Modifier.isStatic(methods[i].getModifiers())) {
                create = methods[i];
                break;
            }
        }
        if (create == null) {
            throw new Exception("serverObject (" + description + "): " + factoryClass.getName()
                    + " has no public static " + factoryMethod + "() method");
        }
        Class[] types = create.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // Each parameter is filled on its own, so two parameters of the same type both get the
            // same value.
            args[i] = optionalArgument(types[i]);
        }
        return create.invoke(null, args);
    }

    private Object optionalArgument(Class type) throws Exception {
        // Optional arguments are tried first, in array order, then the context, request, response
        // and servlet context. A parameter of type Object therefore gets the first non-null
        // optional argument, or the context itself when there is none.
        for (int j = 0; j < factoryOptionalArgs.length; j++) {
            Object value = factoryOptionalArgs[j].getValue();
            if (value != null && type.isInstance(value)) return value;
        }
        if (context != null) {
            if (type.isInstance(context)) return context;
            if (context.request != null && type.isInstance(context.request)) return context.request;
            if (context.response != null && type.isInstance(context.response)) return context.response;
            if (context.servletContext != null && type.isInstance(context.servletContext)) return context.servletContext;
            // A session is created when the request has none.
            if (type == HttpSession.class && context.request != null) return context.request.getSession(true);
        }
        // An unmatched primitive parameter cannot take null, so it fails here; an unmatched object
        // parameter gets null.
        if (type.isPrimitive()) throw new Exception("serverObject (" + description + "): no value for factory argument of type " + type.getName());
        return null;
    }

    private Object fromSpring() throws Exception {
        String beanName = getString("bean");
        // "ID" is the fallback bean name when "bean" is absent.
        if (beanName == null) beanName = getString("ID");
        if (beanName == null) throw new Exception("serverObject (" + description + ") with lookupStyle spring names no bean");
        ISpringBeanFactory springBeanFactory = (ISpringBeanFactory) InterfaceProvider.load("ISpringBeanFactory");
        if (springBeanFactory == null) {
            throw new Exception("serverObject (" + description + "): Spring is not available to look up bean '" + beanName + "'");
        }
        Object beanFactory = springBeanFactory.getBeanFactory(context == null ? null : context.servletContext);
        if (beanFactory == null) throw new Exception("serverObject (" + description + "): no Spring bean factory");
        // getBean is called reflectively with the bean name, so the factory object's type is never
        // referenced directly.
        return Reflection.invokeMethod(beanFactory, "getBean", beanName);
    }

    private Object fromAttribute() throws Exception {
        String name = getString("attributeName");
        // The attribute name falls back to ID, then to className, so a bare className entry stores
        // its object under the class name.
        if (name == null) name = getString("ID");
        if (name == null) name = getString("className");
        String scope = getString("attributeScope");
        if (scope == null) scope = "session";
        // Only context is checked; the request and session scopes dereference context.request, and
        // the application scope context.servletContext.
        if (context == null) throw new Exception("serverObject (" + description + "): no request to look up attribute '" + name + "'");

        Object value;
        if ("request".equals(scope)) {
            value = context.request.getAttribute(name);
        } else if ("application".equals(scope)) {
            value = context.servletContext.getAttribute(name);
        } else if ("session".equals(scope)) {
            value = context.request.getSession(true).getAttribute(name);
        } else {
            throw new Exception("serverObject (" + description + "): unknown attributeScope '" + scope + "'");
        }
        // An absent attribute is built from className and stored back in the same scope, so later
        // calls in that scope find it; without className the null result is returned and _getClass
        // reports it.
        if (value == null && getString("className") != null) {
            value = newInstance(classFor("className"));
            log.debug("Created " + scope + " attribute " + name + " for serverObject (" + description + ")");
            if ("request".equals(scope)) context.request.setAttribute(name, value);
            else if ("application".equals(scope)) context.servletContext.setAttribute(name, value);
            else context.request.getSession(true).setAttribute(name, value);
        }
        return value;
    }
}
