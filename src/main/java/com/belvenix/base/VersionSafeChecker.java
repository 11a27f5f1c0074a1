package com.belvenix.base;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads generic type information and enum-ness through reflection, so that callers can adapt
 * values to parameterized targets such as <code>List&lt;Item&gt;</code> or
 * <code>Map&lt;String, Item&gt;</code>.
 */
public class VersionSafeChecker {

    /**
     * The classes found at one level of a generic type, and the node for the level below. For a
     * parameter of type <code>Map&lt;String, List&lt;Item&gt;&gt;</code> the top node holds
     * [Map], its child [String, List] and that node's child [Item].
     */
    public static class GenericParameterNode {
        private List classes;
        private GenericParameterNode childNode;

        public GenericParameterNode(List classes, GenericParameterNode childNode) {
            this.classes = classes;
            this.childNode = childNode;
        }

        /**
         * The class at the index of this level, or null if there is none.
         */
        public Class getClassByIndex(int index) {
            if (classes == null || index < 0 || index >= classes.size()) return null;
            return (Class) classes.get(index);
        }

        public GenericParameterNode getChildNode() {
            return childNode;
        }

        public String toString() {
            return classes + (childNode == null ? "" : " > " + childNode);
        }
    }

    /**
     * One node per parameter of the method, each describing the parameter's declared type.
     */
    public static List getGenericParameterTypes(Method method) {
        List result = new ArrayList();
        if (method == null) return result;
        Type[] types = method.getGenericParameterTypes();
        for (int i = 0; i < types.length; i++) {
            List classes = new ArrayList();
            classes.add(rawClass(types[i]));
            result.add(new GenericParameterNode(classes, argumentsNode(types[i])));
        }
        return result;
    }

    /**
     * The node for the type arguments of a parameterized type (the component type of an array),
     * or null for a plain class.
     */
    private static GenericParameterNode argumentsNode(Type type) {
        Type[] args = null;
        if (type instanceof ParameterizedType) {
            args = ((ParameterizedType) type).getActualTypeArguments();
        } else if (type instanceof GenericArrayType) {
            args = new Type[] { ((GenericArrayType) type).getGenericComponentType() };
        } else if (type instanceof Class && ((Class) type).isArray()) {
            args = new Type[] { ((Class) type).getComponentType() };
        }
        if (args == null || args.length == 0) return null;
        List classes = new ArrayList();
        for (int i = 0; i < args.length; i++) classes.add(rawClass(args[i]));
        // the level below follows the last argument: a List's element, a Map's value
        return new GenericParameterNode(classes, argumentsNode(args[args.length - 1]));
    }

    private static Class rawClass(Type type) {
        if (type instanceof Class) return (Class) type;
        if (type instanceof ParameterizedType) return rawClass(((ParameterizedType) type).getRawType());
        if (type instanceof GenericArrayType) {
            Class component = rawClass(((GenericArrayType) type).getGenericComponentType());
            return component == null ? Object[].class : java.lang.reflect.Array.newInstance(component, 0).getClass();
        }
        if (type instanceof WildcardType) {
            Type[] upper = ((WildcardType) type).getUpperBounds();
            return upper.length > 0 ? rawClass(upper[0]) : Object.class;
        }
        if (type instanceof TypeVariable) {
            Type[] bounds = ((TypeVariable) type).getBounds();
            return bounds.length > 0 ? rawClass(bounds[0]) : Object.class;
        }
        return Object.class;
    }

    /**
     * True for enum constants (including constants with their own class body).
     */
    public static boolean isEnum(Object obj) {
        if (obj == null) return false;
        if (obj instanceof Enum) return true;
        Class c = obj.getClass();
        return c.isEnum() || (c.getSuperclass() != null && c.getSuperclass().isEnum());
    }
}
