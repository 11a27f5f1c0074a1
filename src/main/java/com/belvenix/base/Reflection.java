/*
 * Converts loosely typed values into the Java types a reflected method expects, and calls methods
 * by name. invokeMethod and invokeStaticMethod pick a public method whose parameter count and
 * types already accept the runtime arguments, and unwrap InvocationTargetException so callers see
 * the method's own exception. adaptArgsAndInvoke fills a method's parameters in three passes over
 * optional and required ReflectionArgument objects, passing each value through adaptValue. Every
 * adaptValue overload ends in the eight-argument form, which recurses into itself for array
 * elements, collection items and map entries. When no conversion fits, it falls back to building a
 * bean or calling a one-argument constructor, and otherwise throws IllegalArgumentException.
 */
package com.belvenix.base;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.IDoNotAdapt;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Reflection helpers: calls a method by name on an object or class, choosing the public method
 * whose parameters accept the given arguments, and adapts argument values to parameter types
 * (strings to numbers, collections to arrays or typed collections, Maps of values to beans).
 */
public class Reflection {

    /**
     * Shared logger; only adaptArgsAndInvoke's third pass writes to it, at debug level.
     */
    private static Logger log = new Logger(Reflection.class.getName());

    /**
     * Loads and initializes the class through the thread's context loader, so classes visible to
     * the current thread are found; when the thread has none, this class's own loader stands in.
     * On ClassNotFoundException it retries with one-argument Class.forName, which uses the
     * caller's loader, so the exception escapes only when both lookups fail.
     */
    public static Class classForName(String className) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = Reflection.class.getClassLoader();
        try {
            return Class.forName(className, true, loader);
        } catch (ClassNotFoundException e) {
            return Class.forName(className);
        }
    }

    /**
     * A null varargs array becomes empty, so only zero-parameter methods can match. The target
     * must be non-null, and its runtime class is searched rather than any declared type.
     */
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
        // A non-Class target is loaded by its toString(), so a String holding the class name
        // works.
        Class cls = target instanceof Class ? (Class) target : classForName(target.toString());
        Method method = findMatchingMethod(cls, methodName, args, true);
        return invoke(method, null, args);
    }

    /**
     * Shared by both invoke methods. setAccessible lets a public method declared on a non-public
     * class be called. An InvocationTargetException wrapping an Exception is replaced by that
     * Exception; an Error or other Throwable leaves the wrapper to be thrown.
     */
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

    /**
     * Returns the first candidate in getMethods() order, which the JDK leaves undefined. So when
     * overloads of the same arity both accept the arguments, such as foo(Object) and foo(String)
     * given a String, either may be chosen. No adaptation is done here.
     */
    private static Method findMatchingMethod(Class cls, String methodName, Object[] args, boolean isStatic)
            throws NoSuchMethodException {
        for (Method method : cls.getMethods()) {
            if (!method.getName().equals(methodName)) continue;
            // Static lookups skip instance methods; instance lookups accept static ones too, and
            // Method.invoke ignores the target for those.
            if (isStatic && !Modifier.isStatic(method.getModifiers())) continue;
            Class[] types = method.getParameterTypes();
            if (types.length != args.length) continue;
            boolean matches = true;
            for (int i = 0; i < types.length && matches; i++) {
                // A null argument fits any reference parameter but no primitive one. Non-null
                // arguments are tested against the wrapper, so an Integer matches int, but not
                // long: there is no widening.
                matches = args[i] == null ? !types[i].isPrimitive() : wrap(types[i]).isInstance(args[i]);
            }
            if (matches) return method;
        }
        throw new NoSuchMethodException(cls.getName() + "." + methodName + " taking " + args.length + " argument(s)");
    }

    /**
     * Boxes primitive types so isInstance and isAssignableFrom can test wrapper values; reference
     * types come back unchanged.
     */
    static Class wrap(Class type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        // Only void.class reaches this point.
        return Void.class;
    }

    /**
     * The exception behind (possibly nested) InvocationTargetExceptions.
     */
    public static Throwable getRealTargetException(Throwable t) {
        // Unwinds chains such as a reflective call made inside another reflective call, stopping
        // at the first non-wrapper or at a wrapper with no target.
        while (t instanceof InvocationTargetException && ((InvocationTargetException) t).getTargetException() != null) {
            t = ((InvocationTargetException) t).getTargetException();
        }
        return t;
    }

    /**
     * A new instance of the named class, through its public no-argument constructor.
     */
    public static Object instantiateClass(String className) throws Exception {
        return instantiateClass(classForName(className));
    }

    public static Object instantiateClass(Class cls) throws Exception {
        // Uses the declared no-argument constructor of any visibility, made accessible;
        // NoSuchMethodException if the class has none. An exception thrown by the constructor is
        // unwrapped as in invoke.
        Constructor constructor = cls.getDeclaredConstructor();
        constructor.setAccessible(true);
        try {
            return constructor.newInstance();
        } catch (InvocationTargetException e) {
            Throwable real = getRealTargetException(e);
            if (real instanceof Exception) throw (Exception) real;
            throw e;
        }
    }

    public static Object newInstance(String className) throws Exception {
        return instantiateClass(className);
    }

    /**
     * The public method of that name on the object's class (or on the class itself when a Class
     * is passed). Of several, the one taking a single String, else the one with fewest parameters.
     */
    public static Method findMethod(Object target, String methodName) throws NoSuchMethodException {
        // With a Class target, that class's public methods, static ones included, are searched
        // rather than java.lang.Class's own.
        Class cls = target instanceof Class ? (Class) target : target.getClass();
        Method best = null;
        for (Method method : cls.getMethods()) {
            if (!method.getName().equals(methodName)) continue;
            Class[] types = method.getParameterTypes();
            // Returns at once on a one-String overload, so it wins even over a zero-parameter
            // overload seen earlier.
            if (types.length == 1 && types[0] == String.class) return method;
            // Ties on parameter count keep the earlier method in getMethods() order: of run(int)
            // and run(long), whichever is listed first.
            if (best == null || types.length < best.getParameterTypes().length) best = method;
        }
        if (best == null) throw new NoSuchMethodException(cls.getName() + "." + methodName);
        return best;
    }

    /**
     * The public method named "package.Class.method".
     */
    public static Method findMethod(String qualifiedMethodName) throws Exception {
        // "a.b.Foo.bar" splits at the last dot into class "a.b.Foo" and method "bar".
        int dot = qualifiedMethodName == null ? -1 : qualifiedMethodName.lastIndexOf('.');
        // Rejects a null name, a name with no dot ("bar", dot -1), a leading dot (dot 0) or a
        // trailing dot ("Foo.", dot at the last index).
        if (dot <= 0 || dot == qualifiedMethodName.length() - 1) {
            throw new NoSuchMethodException("Not a qualified method name (Class.method): " + qualifiedMethodName);
        }
        return findMethod(classForName(qualifiedMethodName.substring(0, dot)),
                          qualifiedMethodName.substring(dot + 1));
    }

    /**
     * The public method of the named class with exactly these parameter types.
     */
    public static Method findMethod(String className, String methodName, Class[] argTypes) throws Exception {
        // getMethod needs exact parameter types, with no boxing or subtyping, and also finds
        // inherited public methods.
        return classForName(className).getMethod(methodName, argTypes);
    }

    /**
     * True when one of the method's parameters accepts values of the given type.
     */
    public static boolean methodTakesArgType(Method method, Class type) {
        if (method == null || type == null) return false;
        for (Class paramType : method.getParameterTypes()) {
            // Object parameters are skipped since they accept everything. Primitives compare
            // through their wrapper, so an int parameter matches Integer.class but not int.class;
            // ArrayList.class matches a List parameter.
            if (paramType != Object.class && wrap(paramType).isAssignableFrom(type)) return true;
        }
        return false;
    }

    /**
     * Same as the full form with no DataSource and no request.
     */
    public static Object adaptArgsAndInvoke(Object instance, Method method, ReflectionArgument[] requiredArgs,
                                            ReflectionArgument[] optionalArgs) throws Exception {
        return adaptArgsAndInvoke(instance, method, requiredArgs, optionalArgs, null, null);
    }

    /**
     * Invokes the method, supplying each parameter in turn from: an optional argument whose type
     * the parameter accepts; else the next required argument, adapted to the parameter's type;
     * else an adaptable optional argument converted to it (a Map of values becomes a bean,
     * through the DataSource when one is given). Parameters left over get null (or the
     * primitive's zero). Exceptions of the method arrive wrapped in InvocationTargetException.
     */
    public static Object adaptArgsAndInvoke(Object instance, Method method, ReflectionArgument[] requiredArgs,
                                            ReflectionArgument[] optionalArgs, DataSource ds,
                                            DSRequest dsRequest) throws Exception {
        // paramTypes and genericTypes are parallel, so the generic entry carries, say, List<Foo>'s
        // element type into adaptValue. Example: for foo(Request r, String s, int n), an optional
        // argument whose matchesType accepts Request, and adaptable required arguments "a" and
        // "5", pass 1 fills r and pass 2 gives s "a" and n 5.
        Class[] paramTypes = method.getParameterTypes();
        Type[] genericTypes = method.getGenericParameterTypes();
        Object[] args = new Object[paramTypes.length];
        // filled stops later passes from overwriting a parameter; optionalUsed lets each optional
        // argument supply at most one parameter.
        boolean[] filled = new boolean[paramTypes.length];
        int optionalCount = optionalArgs == null ? 0 : optionalArgs.length;
        boolean[] optionalUsed = new boolean[optionalCount];

        // 1: parameters whose type is exactly offered by an optional argument
        for (int i = 0; i < paramTypes.length; i++) {
            // Object parameters are left for the required arguments, since any typed optional
            // argument would otherwise claim them.
            if (paramTypes[i] == Object.class) continue;
            for (int j = 0; j < optionalCount; j++) {
                ReflectionArgument arg = optionalArgs[j];
                // Optional arguments with no known class can't match by type; they may still be
                // used in pass 3.
                if (optionalUsed[j] || arg == null || arg.getArgClass() == null) continue;
                if (arg.matchesType(paramTypes[i])) {
                    args[i] = adaptValue(paramTypes[i], genericTypes[i], arg.getValue(), ds, null, null, null, dsRequest);
                    filled[i] = true;
                    optionalUsed[j] = true;
                    break;
                }
            }
        }

        // 2: the required arguments, in order, for the remaining parameters
        int next = 0;
        // Required arguments are consumed strictly left to right, skipping only the parameters
        // pass 1 filled.
        int requiredCount = requiredArgs == null ? 0 : requiredArgs.length;
        for (int i = 0; i < paramTypes.length && next < requiredCount; i++) {
            if (filled[i]) continue;
            ReflectionArgument arg = requiredArgs[next++];
            Object value = arg == null ? null : arg.getValue();
            // A non-adaptable required argument must already be an instance of the parameter's
            // type, boxed for primitives. next is already incremented, so the message counts
            // arguments from 1.
            if (arg != null && !arg.isAdaptable() && value != null && !wrap(paramTypes[i]).isInstance(value)) {
                throw new IllegalArgumentException("Argument " + next + " of " + describe(method) + " is a "
                        + value.getClass().getName() + ", not a " + paramTypes[i].getName());
            }
            args[i] = adaptValue(paramTypes[i], genericTypes[i], value, ds, null, null, null, dsRequest);
            filled[i] = true;
        }
        // More required arguments than open parameters is an error. Fewer is allowed, and the
        // leftovers go to pass 3.
        if (next < requiredCount) {
            throw new IllegalArgumentException(describe(method) + " takes " + paramTypes.length
                    + " parameter(s); " + requiredCount + " argument(s) were given");
        }

        // 3: adaptable optional arguments converted to the parameters still open
        for (int i = 0; i < paramTypes.length; i++) {
            if (filled[i]) continue;
            for (int j = 0; j < optionalCount; j++) {
                ReflectionArgument arg = optionalArgs[j];
                // Only adaptable optional arguments are tried here; exact type matches were
                // handled in pass 1.
                if (optionalUsed[j] || arg == null || !arg.isAdaptable()) continue;
                // A null optional value fills the parameter only if the argument allows null,
                // giving null or a primitive zero; otherwise the next optional argument is tried.
                if (arg.getValue() == null) {
                    if (!arg.allowsNull()) continue;
                    args[i] = defaultValue(paramTypes[i]);
                    filled[i] = true;
                    optionalUsed[j] = true;
                    break;
                }
                // A failed conversion is expected here: it is logged and the next optional
                // argument is tried for the same parameter.
                try {
                    args[i] = adaptValue(paramTypes[i], genericTypes[i], arg.getValue(), ds, null, null, null, dsRequest);
                    filled[i] = true;
                    optionalUsed[j] = true;
                    break;
                } catch (Exception e) {
                    log.debug("Optional argument " + arg + " can't be adapted to " + paramTypes[i].getName()
                              + ": " + e.getMessage());
                }
            }
            // An unmatched int parameter gets 0 and a boolean gets false.
            if (!filled[i]) {
                log.debug("No value for parameter " + (i + 1) + " (" + paramTypes[i].getName() + ") of "
                          + describe(method) + " - passing " + (paramTypes[i].isPrimitive() ? "its zero value" : "null"));
                args[i] = defaultValue(paramTypes[i]);
            }
        }

        method.setAccessible(true);
        // Static methods get a null target, so instance may then be null. Unlike invoke,
        // exceptions stay wrapped.
        return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : instance, args);
    }

    private static String describe(Method method) {
        return method.getDeclaringClass().getName() + "." + method.getName() + "()";
    }

    /**
     * The zero for each primitive: boolean false, char 0, and the others through convertNumber, so
     * long gives 0L and double 0.0.
     */
    private static Object defaultValue(Class type) {
        if (!type.isPrimitive()) return null;
        if (type == boolean.class) return Boolean.FALSE;
        if (type == char.class) return Character.valueOf((char) 0);
        return convertNumber(Integer.valueOf(0), wrap(type));
    }

    /**
     * The value converted to the given type (see adaptValue with a DataSource).
     */
    public static Object adaptValue(Class targetType, Object value) throws Exception {
        // Uses no generic type information and no DataSource.
        return adaptValue(targetType, null, value, null, null, null, null, null);
    }

    /**
     * Adapts the argument's value to targetType. genericInfo describes the type arguments of a
     * collection or map target (class 0 the element or key type, class 1 the map's value type);
     * javaClass, javaCollectionClass and javaKeyClass override, when given, the element (or bean)
     * class, the concrete collection class and the map key class. A Map value bound for a bean
     * is applied through the DataSource when one is given.
     */
    public static Object adaptValue(Class targetType, VersionSafeChecker.GenericParameterNode genericInfo,
                                    ReflectionArgument arg, String propertyName, DataSource ds,
                                    Class javaClass, Class javaCollectionClass, Class javaKeyClass,
                                    DSRequest dsRequest) throws Exception {
        // Null for a primitive target is rejected only when the argument forbids null; otherwise
        // the eight-argument form turns it into the primitive's zero.
        Object value = arg == null ? null : arg.getValue();
        if (value == null && arg != null && !arg.allowsNull() && targetType.isPrimitive()) {
            throw new IllegalArgumentException("null can't be passed as " + targetType.getName()
                    + (propertyName == null ? "" : " for '" + propertyName + "'"));
        }
        // A non-adaptable argument's value is returned as is, without any check against
        // targetType.
        if (arg != null && !arg.isAdaptable()) return value;
        Class elementClass = javaClass;
        Class keyClass = javaKeyClass;
        // For a Map target, class 0 is the key type and class 1 the value type, so
        // Map<String,Long> gives keyClass String and elementClass Long. For other targets class 0
        // is the element type. Explicitly given classes keep priority.
        if (genericInfo != null) {
            Class first = genericClass(genericInfo, 0);
            Class second = genericClass(genericInfo, 1);
            if (Map.class.isAssignableFrom(targetType)) {
                if (keyClass == null) keyClass = first;
                if (elementClass == null) elementClass = second;
            } else if (elementClass == null) {
                elementClass = first;
            }
        }
        try {
            // genericType is null here, so element types come only from elementClass and keyClass.
            return adaptValue(targetType, null, value, ds, elementClass, javaCollectionClass, keyClass, dsRequest);
        } catch (IllegalArgumentException e) {
            // With a property name, the message gains a prefix such as "'age': " and keeps the
            // original exception as its cause.
            if (propertyName == null) throw e;
            throw new IllegalArgumentException("'" + propertyName + "': " + e.getMessage(), e);
        }
    }

    /**
     * A node that can't supply a class at that index gives null, which leaves items unconverted.
     */
    private static Class genericClass(VersionSafeChecker.GenericParameterNode node, int index) {
        try {
            return node.getClassByIndex(index);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Reduces a Type to a Class: List<Foo> gives List, "? extends Foo" gives Foo, "?" gives Object
     * through its implicit upper bound, and type variables give null.
     */
    private static Class rawClass(Type type) {
        if (type instanceof Class) return (Class) type;
        if (type instanceof ParameterizedType) return rawClass(((ParameterizedType) type).getRawType());
        if (type instanceof WildcardType) {
            Type[] upper = ((WildcardType) type).getUpperBounds();
            return upper.length > 0 ? rawClass(upper[0]) : null;
        }
        return null;
    }

    /**
     * The index-th type argument, so index 1 of Map<K,V> gives V. It is null for a raw class or an
     * index out of range.
     */
    private static Type typeArgument(Type type, int index) {
        if (!(type instanceof ParameterizedType)) return null;
        Type[] args = ((ParameterizedType) type).getActualTypeArguments();
        return index < args.length ? args[index] : null;
    }

    /**
     * The conversion itself. genericType (when known, e.g. a setter's generic parameter type)
     * gives the element types; elementClass, collectionClass and keyClass, when given, win over it.
     */
    public static Object adaptValue(Class targetType, Type genericType, Object value, DataSource ds,
                                     Class elementClass, Class collectionClass, Class keyClass,
                                     DSRequest dsRequest) throws Exception {
        // Null becomes null, or the zero of a primitive target, so a null int is 0.
        if (value == null) return defaultValue(targetType);
        // Primitive targets are handled through their wrappers from here on; targetType is kept
        // for the array check and defaultValue.
        Class target = wrap(targetType);

        // A value implementing IDoNotAdapt that already fits is returned untouched, before the
        // collection branches could copy it.
        if (value instanceof IDoNotAdapt && target.isInstance(value)) return value;

        // collections and arrays
        if (targetType.isArray()) {
            Class componentType = targetType.getComponentType();
            // An array of the exact type is returned as is. Otherwise the value is flattened and
            // each item adapted, so List ["1","2"] to int[] gives {1, 2}, and a single value gives
            // a one-element array.
            if (targetType.isInstance(value)) return value;
            Collection items = toCollection(value);
            Object array = Array.newInstance(componentType, items.size());
            int i = 0;
            for (Object item : items) {
                Array.set(array, i++, adaptValue(componentType, null, item, ds, null, null, null, dsRequest));
            }
            return array;
        }
        if (Collection.class.isAssignableFrom(target)) {
            // The item class comes from elementClass first, then the generic type's first
            // argument. Null means items are copied unconverted.
            Class itemClass = elementClass != null ? elementClass : rawClass(typeArgument(genericType, 0));
            // The same collection is reused only when it already fits and nothing forces per-item
            // conversion or a specific collection class.
            if (target.isInstance(value) && (itemClass == null || itemClass == Object.class) && collectionClass == null) {
                return value;
            }
            // A String[] bound for a Set<Integer> becomes a LinkedHashSet of Integers.
            Collection result = newCollection(collectionClass != null ? collectionClass : target);
            for (Object item : toCollection(value)) {
                result.add(itemClass == null ? item
                           : adaptValue(itemClass, typeArgument(genericType, 0), item, ds, null, null, null, dsRequest));
            }
            return result;
        }
        if (Map.class.isAssignableFrom(target)) {
            if (!(value instanceof Map)) {
                // A non-Map value becomes a Map only through ds.getProperties, and only when a
                // DataSource is given and the value isn't a collection.
                if (ds != null && !(value instanceof Collection)) return ds.getProperties(value);
                throw new IllegalArgumentException("a " + value.getClass().getName() + " can't be turned into a Map");
            }
            Class mapKeyClass = keyClass != null ? keyClass : rawClass(typeArgument(genericType, 0));
            Class mapValueClass = elementClass != null ? elementClass : rawClass(typeArgument(genericType, 1));
            // Entries are rebuilt when either the key or the value type is specific, so {"a": 1}
            // bound for Map<String,String> becomes "a" to "1". Keys are adapted without the
            // DataSource.
            boolean convertEntries = (mapKeyClass != null && mapKeyClass != Object.class)
                                  || (mapValueClass != null && mapValueClass != Object.class);
            if (target.isInstance(value) && !convertEntries && collectionClass == null) return value;
            Map result = newMap(collectionClass != null ? collectionClass : target);
            for (Iterator i = ((Map) value).entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry) i.next();
                Object k = mapKeyClass == null ? entry.getKey()
                           : adaptValue(mapKeyClass, null, entry.getKey(), null, null, null, null, dsRequest);
                Object v = mapValueClass == null ? entry.getValue()
                           : adaptValue(mapValueClass, typeArgument(genericType, 1), entry.getValue(), ds, null, null, null, dsRequest);
                result.put(k, v);
            }
            return result;
        }

        // For the remaining targets, a value that already fits is returned unchanged.
        if (target.isInstance(value)) return value;

        // simple values
        if (target == String.class) {
            // A Date becomes its epoch milliseconds as decimal digits, not formatted text.
            return value instanceof Date ? String.valueOf(((Date) value).getTime()) : value.toString();
        }
        // How strings and other values count as true is left to DataTools.asBoolean.
        if (target == Boolean.class) return Boolean.valueOf(DataTools.asBoolean(value));
        if (target == Character.class) {
            String s = value.toString();
            // A char takes the first character, so "abc" gives 'a'.
            if (s.length() == 0) throw new IllegalArgumentException("an empty string can't be a char");
            return Character.valueOf(s.charAt(0));
        }
        if (Number.class.isAssignableFrom(target)) {
            if (value instanceof Number) return convertNumber((Number) value, target);
            if (value instanceof Date) return convertNumber(Long.valueOf(((Date) value).getTime()), target);
            if (value instanceof Boolean) return convertNumber(Integer.valueOf(((Boolean) value) ? 1 : 0), target);
            // Strings go through BigDecimal, so "3.7" becomes 3 for an int (intValue truncates)
            // and "1e3" becomes 1000. Other text throws NumberFormatException.
            String s = value.toString().trim();
            // A blank string gives null for a wrapper target and zero for a primitive.
            if (s.length() == 0) return defaultValue(targetType);
            return convertNumber(new BigDecimal(s), target);
        }
        if (target.isEnum()) {
            Object[] constants = target.getEnumConstants();
            // Numbers index the constants by ordinal. Strings match a name exactly first, then
            // ignoring case, so "red" finds RED when no constant is named exactly "red".
            if (value instanceof Number) return constants[((Number) value).intValue()];
            for (Object constant : constants) {
                if (((Enum) constant).name().equals(value.toString())) return constant;
            }
            for (Object constant : constants) {
                if (((Enum) constant).name().equalsIgnoreCase(value.toString())) return constant;
            }
            throw new IllegalArgumentException("'" + value + "' is not a constant of " + target.getName());
        }
        if (Date.class.isAssignableFrom(target)) {
            long time;
            if (value instanceof Date) time = ((Date) value).getTime();
            else if (value instanceof Number) time = ((Number) value).longValue();
            else time = parseDate(value.toString());
            // The Date subclass must have a public (long) constructor, as java.sql.Timestamp has;
            // numbers are taken as epoch milliseconds.
            return target.getConstructor(long.class).newInstance(time);
        }

        // a Map of values applied to a bean
        if (value instanceof Map) {
            // elementClass may name a concrete subclass of the target to instantiate, such as an
            // implementation of an interface parameter.
            Class beanClass = elementClass != null && target.isAssignableFrom(elementClass) ? elementClass : target;
            if (beanClass.isInterface() || Modifier.isAbstract(beanClass.getModifiers())) {
                throw new IllegalArgumentException("can't create a bean of the abstract type " + beanClass.getName());
            }
            Object bean = instantiateClass(beanClass);
            // With a DataSource, properties are set through ds.setProperties with the request;
            // otherwise through DataTools.setProperties.
            if (ds != null) return ds.setProperties((Map) value, bean, dsRequest, false);
            return DataTools.setProperties((Map) value, bean);
        }

        // a constructor taking the value, e.g. new File(String)
        for (Constructor constructor : target.getConstructors()) {
            Class[] types = constructor.getParameterTypes();
            // The first public constructor whose single parameter accepts the value is used, e.g.
            // new File(String) for a String. Among several candidates, getConstructors() order
            // decides.
            if (types.length == 1 && wrap(types[0]).isInstance(value)) return constructor.newInstance(value);
        }
        throw new IllegalArgumentException("a " + value.getClass().getName() + " can't be adapted to "
                                           + targetType.getName());
    }

    /**
     * Epoch milliseconds are tried first, then each pattern in turn. Patterns without an XXX
     * offset use the default time zone.
     */
    private static long parseDate(String s) {
        s = s.trim();
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
        }
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
                             "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss"};
        for (String pattern : patterns) {
            try {
                java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(pattern);
                // Non-lenient, so out-of-range fields such as month 13 fail instead of rolling
                // over.
                format.setLenient(false);
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                Date date = format.parse(s, pos);
                // This parse form returns null instead of throwing. Requiring the index to reach
                // the end rejects trailing text, so input with milliseconds falls through the
                // patterns without them until one consumes it all.
                if (date != null && pos.getIndex() == s.length()) return date.getTime();
            } catch (IllegalArgumentException e) {
            }
        }
        throw new IllegalArgumentException("'" + s + "' is not a date");
    }

    /**
     * Narrowing uses Number's xxxValue methods, so overflow wraps silently: Long 4294967297
     * becomes Integer 1.
     */
    private static Object convertNumber(Number n, Class target) {
        if (target == Integer.class) return Integer.valueOf(n.intValue());
        if (target == Long.class) return Long.valueOf(n.longValue());
        if (target == Double.class) return Double.valueOf(n.doubleValue());
        if (target == Float.class) return Float.valueOf(n.floatValue());
        if (target == Short.class) return Short.valueOf(n.shortValue());
        if (target == Byte.class) return Byte.valueOf(n.byteValue());
        // BigDecimal and BigInteger are built from toString, so Double 0.1 gives BigDecimal 0.1
        // rather than its exact binary value; BigInteger drops any fraction.
        if (target == BigDecimal.class) return n instanceof BigDecimal ? n : new BigDecimal(n.toString());
        if (target == BigInteger.class) {
            return n instanceof BigInteger ? n : new BigDecimal(n.toString()).toBigInteger();
        }
        if (target == Number.class) return n;
        throw new IllegalArgumentException("unsupported number type " + target.getName());
    }

    /**
     * Arrays, primitive ones included since Array.get boxes, and iterators are copied into a list,
     * and an Iterator is used up. Any other single value becomes a one-item list.
     */
    private static Collection toCollection(Object value) {
        if (value instanceof Collection) return (Collection) value;
        List list = new ArrayList();
        if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) list.add(Array.get(value, i));
        } else if (value instanceof Iterator) {
            for (Iterator i = (Iterator) value; i.hasNext(); ) list.add(i.next());
        } else {
            list.add(value);
        }
        return list;
    }

    private static Collection newCollection(Class type) throws Exception {
        // Concrete classes are built through their no-argument constructor. For interface or
        // abstract types, a SortedSet gets a TreeSet, another Set a LinkedHashSet, and anything
        // else, such as List or Collection, an ArrayList.
        if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) return (Collection) type.getDeclaredConstructor().newInstance();
        if (SortedSet.class.isAssignableFrom(type)) return new TreeSet();
        if (Set.class.isAssignableFrom(type)) return new LinkedHashSet();
        return new ArrayList();
    }

    private static Map newMap(Class type) throws Exception {
        // A SortedMap type gets a TreeMap; other interface or abstract types get a LinkedHashMap,
        // which keeps the source map's entry order.
        if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) return (Map) type.getDeclaredConstructor().newInstance();
        if (SortedMap.class.isAssignableFrom(type)) return new TreeMap();
        return new LinkedHashMap();
    }
}
