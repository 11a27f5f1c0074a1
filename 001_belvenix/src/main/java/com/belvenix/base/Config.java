package com.belvenix.base;

import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The framework's settings: a Map of keys to values with $variable interpolation (ConfigParser),
 * typed getters, dotted subtrees and per-thread overrides. The global instance is loaded from
 * server.properties by ConfigLoader.
 */
public class Config extends ConfigParser {

    private static Config global;

    private static final ThreadLocal<LinkedList<Map>> threadLocalOverrides = new ThreadLocal<LinkedList<Map>>();

    public Config() {
        super(new LinkedHashMap());
    }

    public Config(Map configData) {
        super(configData);
    }

    public static synchronized Config getGlobal() {
        if (global == null) global = ConfigLoader.loadGlobal();
        return global;
    }

    public static Object getProperty(String key) {
        return getGlobal().get(key);
    }

    public Object get(Object key) {
        LinkedList<Map> overrides = threadLocalOverrides.get();
        if (this == global && overrides != null && key != null) {
            for (Map override : overrides) {
                if (override.containsKey(key)) return interpolateValue(override.get(key));
            }
        }
        return super.get(key);
    }

    private Object interpolateValue(Object value) {
        try {
            return interpolate(value);
        } catch (Exception e) {
            return value;
        }
    }

    public boolean containsKey(Object key) {
        LinkedList<Map> overrides = threadLocalOverrides.get();
        if (this == global && overrides != null) {
            for (Map override : overrides) {
                if (override.containsKey(key)) return true;
            }
        }
        return super.containsKey(key);
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public String getString(String key, String defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : value;
    }

    public Boolean getBoolean(String key) {
        Object value = get(key);
        return value == null ? null : DataTools.asBoolean(value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Boolean value = getBoolean(key);
        return value == null ? defaultValue : value.booleanValue();
    }

    public Integer getInteger(String key) {
        Object value = get(key);
        if (value == null || "".equals(value.toString().trim())) return null;
        if (value instanceof Number) return ((Number) value).intValue();
        return Integer.valueOf(value.toString().trim());
    }

    public int getInt(String key, int defaultValue) {
        Integer value = getInteger(key);
        return value == null ? defaultValue : value.intValue();
    }

    public long getLong(String key, long defaultValue) {
        Object value = get(key);
        if (value == null || "".equals(value.toString().trim())) return defaultValue;
        if (value instanceof Number) return ((Number) value).longValue();
        return Long.parseLong(value.toString().trim());
    }

    /**
     * A path setting, with backslashes turned into slashes and no trailing slash.
     */
    public String getPath(String key) {
        String value = getString(key);
        if (value == null) return null;
        value = value.replace('\\', '/');
        while (value.length() > 1 && value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
    }

    public List getList(String key) {
        return getList(key, null);
    }

    public List getList(String key, List defaultValue) {
        Object value = get(key);
        if (value == null) return defaultValue;
        if (value instanceof List) return (List) value;
        return getCommaSeparatedList(key);
    }

    public List getCommaSeparatedList(String key) {
        Object value = get(key);
        if (value == null) return null;
        if (value instanceof List) return (List) value;
        List result = new ArrayList();
        for (String item : value.toString().split(",")) {
            item = item.trim();
            if (item.length() > 0) result.add(item);
        }
        return result;
    }

    /**
     * The settings under "prefix.", with the prefix taken off their keys; null when there are none.
     */
    public Config getSubtree(String prefix) {
        String start = prefix.endsWith(".") ? prefix : prefix + ".";
        Map subtree = new LinkedHashMap();
        for (Iterator i = keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            if (key instanceof String && ((String) key).startsWith(start)) {
                subtree.put(((String) key).substring(start.length()), get(key));
            }
        }
        return subtree.isEmpty() ? null : new Config(subtree);
    }

    /**
     * The override maps pushed on this thread, innermost first.
     */
    public List<Map> getThreadLocalOverrides() {
        LinkedList<Map> overrides = threadLocalOverrides.get();
        return overrides == null ? new ArrayList<Map>() : new ArrayList<Map>(overrides);
    }

    public static void pushThreadLocal(Map overrides) {
        LinkedList<Map> stack = threadLocalOverrides.get();
        if (stack == null) threadLocalOverrides.set(stack = new LinkedList<Map>());
        stack.addFirst(overrides);
    }

    public static void popThreadLocal() {
        LinkedList<Map> stack = threadLocalOverrides.get();
        if (stack == null || stack.isEmpty()) return;
        stack.removeFirst();
        if (stack.isEmpty()) threadLocalOverrides.remove();
    }
}
