package com.belvenix.base;

/**
 * One argument offered to a reflective call (see Reflection.adaptArgsAndInvoke): its declared
 * class, its value, whether a null value may be passed to a parameter it is adapted to, and
 * whether it may be converted to a parameter of another type (a Map of values to a bean, a String
 * to a number...).
 */
public class ReflectionArgument {

    private Class argClass;
    private Object value;
    private boolean allowNull;
    private boolean adaptable;

    /**
     * A positional argument: nulls allowed, converted to the parameter's type as needed.
     */
    public ReflectionArgument(Class argClass, Object value) {
        this(argClass, value, true, true);
    }

    public ReflectionArgument(Class argClass, Object value, boolean allowNull, boolean adaptable) {
        this.argClass = argClass != null ? argClass : (value != null ? value.getClass() : null);
        this.value = value;
        this.allowNull = allowNull;
        this.adaptable = adaptable;
    }

    public Class getArgClass() {
        return argClass;
    }

    public Object getValue() {
        return value;
    }

    public boolean allowsNull() {
        return allowNull;
    }

    public boolean isAdaptable() {
        return adaptable;
    }

    /**
     * True when the argument's declared class can be passed as is to a parameter of this type.
     */
    public boolean matchesType(Class paramType) {
        if (argClass == null) return value == null && !paramType.isPrimitive();
        return Reflection.wrap(paramType).isAssignableFrom(argClass);
    }

    public String toString() {
        return (argClass == null ? "null" : argClass.getName()) + ": " + value;
    }
}
