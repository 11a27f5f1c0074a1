/*
 * Supplies a single shared, stateless factory that JXPath calls back while creating a path, once
 * for each missing step, passing the parent and the step name. It answers true after storing a new
 * object into the parent under that name, and false whenever it cannot, which makes JXPath fail
 * the path creation.
 */
package com.belvenix.util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.jxpath.AbstractFactory;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;

/**
 * Lets JXPath createPath build the missing intermediate objects of a valueXPath: a Map entry
 * becomes a new Map, a bean property becomes a new instance of the property's type (a Map, List
 * or Set for those interfaces).
 */
public class JXPathContextObjectFactory extends AbstractFactory {

    private static final JXPathContextObjectFactory instance = new JXPathContextObjectFactory();

    public static JXPathContextObjectFactory getInstance() {
        return instance;
    }

    @Override
    public boolean createObject(JXPathContext context, Pointer pointer, Object parent, String name, int index) {
        if (parent == null || name == null) return false;
        try {
            // For a Map parent the entry is always a new HashMap, whatever the index, and it
            // replaces any value already under that name.
            if (parent instanceof Map) {
                ((Map) parent).put(name, new HashMap());
                return true;
            }
            // The PropertyDescriptor constructor needs both a getter and a setter named after the
            // property; if either is absent it throws, and the catch turns that into false.
            PropertyDescriptor pd = new PropertyDescriptor(name, parent.getClass());
            if (pd.getWriteMethod() == null) return false;
            Object value = newInstanceOf(pd.getPropertyType());
            if (value == null) return false;
            pd.getWriteMethod().invoke(parent, new Object[] { value });
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static Object newInstanceOf(Class type) throws Exception {
        // Primitive and array property types cannot be built here, so the step fails.
        if (type == null || type.isPrimitive() || type.isArray()) return null;
        if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
            // Checks run in this order, so a Map type gets a HashMap, Collection, List or Iterable
            // get an ArrayList, and Set gets a HashSet; other abstract types fail.
            if (type.isAssignableFrom(HashMap.class)) return new HashMap();
            if (type.isAssignableFrom(ArrayList.class)) return new ArrayList();
            if (type.isAssignableFrom(HashSet.class)) return new HashSet();
            return null;
        }
        // Concrete types need a no-argument constructor; a plain Object property receives a new
        // Object.
        return type.getDeclaredConstructor().newInstance();
    }
}
