package com.belvenix.js;

import com.belvenix.datasource.ValidationContext;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bean filter that keeps only the named properties of a bean or Map. RPCManager replaces it by
 * a DataSourceBeanFilter with the same property names when the data is returned for a
 * DataSource.
 */
public class KeepPropertiesBeanFilter implements IContextBeanFilter {

    protected Collection propsToKeep;

    /**
     * @param propsToKeep the names of the properties to keep
     */
    public KeepPropertiesBeanFilter(Collection propsToKeep) {
        this.propsToKeep = propsToKeep;
    }

    /**
     * The names of the properties kept by this filter.
     */
    public Collection getPropsToKeep() {
        return propsToKeep;
    }

    public Map filter(Object obj) throws Exception {
        return filter(obj, null);
    }

    /**
     * Copies the kept properties that the bean or Map has into a new Map, in the order of the
     * property names.
     */
    public Map filter(Object obj, ValidationContext validationContext) throws Exception {
        if (obj == null) return null;
        Map result = new LinkedHashMap();
        if (obj instanceof Map) {
            Map map = (Map)obj;
            for (Iterator i = propsToKeep.iterator(); i.hasNext();) {
                Object key = i.next();
                if (map.containsKey(key)) result.put(key, map.get(key));
            }
            return result;
        }
        BeanInfo info = Introspector.getBeanInfo(obj.getClass());
        PropertyDescriptor[] props = info.getPropertyDescriptors();
        for (Iterator i = propsToKeep.iterator(); i.hasNext();) {
            String name = String.valueOf(i.next());
            for (int j = 0; j < props.length; j++) {
                Method getter = props[j].getReadMethod();
                if (getter != null && name.equals(props[j].getName())) {
                    getter.setAccessible(true);
                    result.put(name, getter.invoke(obj));
                    break;
                }
            }
        }
        return result;
    }
}
