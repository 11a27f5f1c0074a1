package com.belvenix.base;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reflection helpers: calls a method by name on an object or class, choosing the public method
 * whose parameters accept the given arguments.
 */
public class Reflection {

    public static Class classForName(String className) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Reflection.class.getClassLoader();
        try {
            return Class.forName(className, true, loader);
        } catch (ClassNotFoundException e) {
            return Class.forName(className);
        }
    }

    public static Object invokeMethod(Object target, String methodName, Object... args) throws Exception {
        if (args == null) args = new Object[0];
        Method method = findMatchingMethod(target.getClass(), methodName, args, false);
        return invoke(method, target, args);
    }

    /**
     * @param target a Class or the name of one
     */
    public static Object invokeStaticMethod(Object target, String methodName, Object... args) throws Exception {
        if (args == null) args = new Object[0];
        Class cls = target instanceof Class ? (Class) target : classForName(target.toString());
        Method method = findMatchingMethod(cls, methodName, args, true);
        return invoke(method, null, args);
    }

    private static Object invoke(Method method, Object target, Object[] args) throws Exception {
        try {
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable real = getRealTargetException(e);
            if (real instanceof Exception) throw (Exception) real;
            throw e;
        }
    }

    private static Method findMatchingMethod(Class cls, String methodName, Object[] args, boolean isStatic)
            throws NoSuchMethodException {
        for (Method method : cls.getMethods()) {
            if (!method.getName().equals(methodName)) continue;
            if (isStatic && !Modifier.isStatic(method.getModifiers())) continue;
            Class[] types = method.getParameterTypes();
            if (types.length != args.length) continue;
            boolean matches = true;
            for (int i = 0; i < types.length && matches; i++) {
                matches = args[i] == null ? !types[i].isPrimitive() : wrap(types[i]).isInstance(args[i]);
            }
            if (matches) return method;
        }
        throw new NoSuchMethodException(cls.getName() + "." + methodName + " taking " + args.length + " argument(s)");
    }

    private static Class wrap(Class type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }

    /**
     * The exception behind (possibly nested) InvocationTargetExceptions.
     */
    public static Throwable getRealTargetException(Throwable t) {
        while (t instanceof InvocationTargetException && ((InvocationTargetException) t).getTargetException() != null) {
            t = ((InvocationTargetException) t).getTargetException();
        }
        return t;
    }
}
