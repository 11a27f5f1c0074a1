package com.belvenix.base;

import com.belvenix.util.DataTools;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /**
     * The global settings; with load false, null when they have not been loaded yet.
     */
    public static synchronized Config getGlobal(boolean load) {
        return load ? getGlobal() : global;
    }

    /**
     * True when the framework runs inside a Spring Boot application: the "springBootApp" setting
     * when present, otherwise whether Spring Boot's launcher classes are on the classpath.
     */
    public static boolean isSpringBootApp() {
        Boolean setting = getGlobal().getBoolean("springBootApp");
        if (setting != null) return setting.booleanValue();
        String[] bootClasses = {"org.springframework.boot.SpringApplication",
                                "org.springframework.boot.loader.launch.JarLauncher"};
        for (String className : bootClasses) {
            try {
                Reflection.classForName(className);
                return true;
            } catch (Throwable t) {
            }
        }
        return false;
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

    public Integer getInteger(String key, Integer defaultValue) {
        Integer value = getInteger(key);
        return value == null ? defaultValue : value;
    }

    public int getInt(String key, int defaultValue) {
        Integer value = getInteger(key);
        return value == null ? defaultValue : value.intValue();
    }

    public Long getLong(String key) {
        Object value = get(key);
        if (value == null || "".equals(value.toString().trim())) return null;
        if (value instanceof Number) return ((Number) value).longValue();
        return Long.valueOf(value.toString().trim());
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

    /**
     * True when this server runs as the hosted (cloud) builder: the "builder.cloud" setting.
     */
    public boolean isReifyCloud() {
        return getBoolean("builder.cloud", false);
    }

    public Object setProperty(String key, Object value) {
        return put(key, value);
    }

    /**
     * Sets the value only when the key has none yet.
     */
    public void setIfNull(String key, Object value) {
        if (get(key) == null) put(key, value);
    }

    /**
     * Stores every entry of values under "prefix.".
     */
    public void putSubtree(String prefix, Map values) {
        String start = prefix.endsWith(".") ? prefix : prefix + ".";
        if (values == null) return;
        for (Iterator i = values.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            put(start + entry.getKey(), entry.getValue());
        }
    }

    /**
     * Removes the key itself and every setting under "prefix.".
     */
    public void clearSubtree(String prefix) {
        String start = prefix.endsWith(".") ? prefix : prefix + ".";
        remove(prefix);
        for (Iterator i = new ArrayList(keySet()).iterator(); i.hasNext(); ) {
            Object key = i.next();
            if (key instanceof String && ((String) key).startsWith(start)) remove(key);
        }
    }

    private Map globalOverrides;
    private Map overriddenValues;

    /**
     * Applies the overrides to these settings for every thread, remembering the values they
     * replace; clearGlobalOverrides puts those back. A second call first clears the earlier ones.
     */
    public synchronized void setGlobalOverrides(Map overrides) {
        if (globalOverrides != null) clearGlobalOverrides();
        if (overrides == null) return;
        overriddenValues = new LinkedHashMap();
        for (Iterator i = overrides.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            Object key = entry.getKey();
            overriddenValues.put(key, map.containsKey(key) ? new Object[] {map.get(key)} : null);
            put(key, entry.getValue());
        }
        globalOverrides = new LinkedHashMap(overrides);
    }

    public synchronized void clearGlobalOverrides() {
        if (globalOverrides == null) return;
        for (Iterator i = overriddenValues.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            Object[] previous = (Object[]) entry.getValue();
            if (previous == null) remove(entry.getKey());
            else put(entry.getKey(), previous[0]);
        }
        globalOverrides = null;
        overriddenValues = null;
    }

    /**
     * A copy of these settings (the thread-local overrides are not part of it).
     */
    public Config clone() {
        return new Config(new LinkedHashMap(map));
    }

    /**
     * These settings as java.util.Properties, values interpolated and turned into strings.
     */
    public Properties asProperties() {
        return buildProperties(this);
    }

    public static Properties buildProperties(Map settings) {
        Properties props = new Properties();
        if (settings == null) return props;
        for (Iterator i = settings.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            Object value = settings.get(key);
            if (key != null && value != null) props.setProperty(key.toString(), value.toString());
        }
        return props;
    }

    /**
     * An instance of the class named by the setting. An IAutoConfigurable instance gets its public
     * fields set from the settings under "key.".
     */
    public Object getClassInstance(String key) throws Exception {
        String className = getString(key);
        if (className == null) return null;
        Object instance = Reflection.instantiateClass(className);
        if (instance instanceof IAutoConfigurable) {
            Config subtree = getSubtree(key);
            if (subtree != null) configureFields(instance, subtree);
        }
        return instance;
    }

    private static void configureFields(Object target, Map values) throws Exception {
        for (Field field : target.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
            if (!values.containsKey(field.getName())) continue;
            Object value = values.get(field.getName());
            field.set(target, Reflection.adaptValue(field.getType(), value));
        }
    }

    private static final Pattern PROPERTY_LINE = Pattern.compile("^\\s*([^#!\\s:=][^:=\\s]*)\\s*[:=\\s].*$");

    /**
     * Writes one setting into a properties file: replaces the line of the key, appends a line when
     * the key is new, and removes the line when value is null.
     */
    public static void persistProperty(String key, Object value, String fileName) throws IOException {
        Map values = new LinkedHashMap();
        values.put(key, value);
        persistProperties(values, fileName);
    }

    /**
     * Writes the settings into a properties file, keeping its other lines and comments.
     */
    public static synchronized void persistProperties(Map values, String fileName) throws IOException {
        if (fileName == null) throw new IOException("No settings file to persist to");
        File file = new File(fileName);
        List<String> lines = file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)
                                           : new ArrayList<String>();
        Set written = new LinkedHashSet();
        List<String> result = new ArrayList<String>();
        for (String line : lines) {
            Matcher m = PROPERTY_LINE.matcher(line);
            if (m.matches() && values.containsKey(m.group(1))) {
                String key = m.group(1);
                if (written.contains(key)) continue;
                written.add(key);
                Object value = values.get(key);
                if (value != null) result.add(key + ": " + value);
                continue;
            }
            result.add(line);
        }
        for (Iterator i = values.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            if (written.contains(key) || values.get(key) == null) continue;
            result.add(key + ": " + values.get(key));
        }
        Files.write(file.toPath(), result, StandardCharsets.UTF_8);
    }
}
