/*
 * Wraps a Map, or a new LinkedHashMap when given null, and adds typed reads on top of plain Map
 * access. Every Map method forwards to the wrapped map, so reads and writes through the wrapper
 * and through decorated() see the same entries. The getters convert stored values as they are
 * read, treating blank text as absent for numbers. getMap and getList wrap nested values, and the
 * xpath methods run JXPath over the same map tree, so nested maps can be read and built by path.
 */
package com.belvenix.collections;

import com.belvenix.util.DataTools;

import org.apache.commons.jxpath.AbstractFactory;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A Map decorator with typed getters. Reads and writes go to the decorated map.
 */
public class DataTypeMap<K, V> implements Map<K, V>, Serializable {

    /**
     * The wrapped map is never null after construction and is not copied, so changes made through
     * other references to it show here.
     */
    protected Map<K, V> map;

    public DataTypeMap() {
        this(new LinkedHashMap<K, V>());
    }

    public DataTypeMap(Map<K, V> map) {
        this.map = map == null ? new LinkedHashMap<K, V>() : map;
    }

    public Map<K, V> decorated() {
        return map;
    }

    public String getString(Object key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    public String getString(Object key, String defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : value;
    }

    /**
     * The value as a Boolean; null when absent.
     */
    public Boolean getBoolean(Object key) {
        // The cast selects the Boolean overload, so an absent key gives null rather than a
        // primitive default.
        return getBoolean(key, (Boolean) null);
    }

    public boolean getBoolean(Object key, boolean defaultValue) {
        Object value = map.get(key);
        // Only a missing key or a null value falls back to the default; every other value is
        // converted by DataTools.asBoolean.
        return value == null ? defaultValue : DataTools.asBoolean(value);
    }

    public Boolean getBoolean(Object key, Boolean defaultValue) {
        Object value = map.get(key);
        return value == null ? defaultValue : Boolean.valueOf(DataTools.asBoolean(value));
    }

    public Long getLong(Object key, Long defaultValue) {
        Object value = map.get(key);
        // Null and whitespace-only text both count as absent. A Number is narrowed, so 3.7 gives
        // 3. Text is trimmed and parsed, so "42 " gives 42, while "3.7" throws
        // NumberFormatException.
        if (value == null || "".equals(value.toString().trim())) return defaultValue;
        if (value instanceof Number) return ((Number) value).longValue();
        return Long.valueOf(value.toString().trim());
    }

    public Long getLong(Object key) {
        return getLong(key, (Long) null);
    }

    public Integer getInteger(Object key) {
        return getInteger(key, (Integer) null);
    }

    public Integer getInteger(Object key, Integer defaultValue) {
        Object value = map.get(key);
        if (value == null || "".equals(value.toString().trim())) return defaultValue;
        // Follows the same rules as getLong, but with int narrowing, which wraps for numbers
        // outside the int range.
        if (value instanceof Number) return ((Number) value).intValue();
        return Integer.valueOf(value.toString().trim());
    }

    public int getInt(Object key, int defaultValue) {
        Integer value = getInteger(key, (Integer) null);
        return value == null ? defaultValue : value.intValue();
    }

    public Float getFloat(Object key) {
        Object value = map.get(key);
        if (value == null || "".equals(value.toString().trim())) return null;
        if (value instanceof Number) return ((Number) value).floatValue();
        return Float.valueOf(value.toString().trim());
    }

    /**
     * A data size setting in bytes (see dataSizeNumBytes); null when absent.
     */
    public Long getDataSizeNumBytes(Object key) {
        return dataSizeNumBytes(map.get(key), null);
    }

    /**
     * A data size as a number of bytes: a number, or a string of digits with an optional unit
     * (B, K/KB, M/MB, G/GB, T/TB, in powers of 1024, any case). defaultValue for null or blank.
     */
    public static Long dataSizeNumBytes(Object value, Long defaultValue) {
        if (value == null) return defaultValue;
        if (value instanceof Number) return ((Number) value).longValue();
        String s = value.toString().trim().toUpperCase(Locale.ROOT);
        if (s.length() == 0) return defaultValue;
        // The leading run of digits and dots is the number and the trimmed rest is the unit, so
        // "1.5 KB" splits into 1.5 and "KB". A leading sign or letter leaves end at 0, and the
        // value is rejected.
        int end = 0;
        while (end < s.length() && (Character.isDigit(s.charAt(end)) || s.charAt(end) == '.')) end++;
        if (end == 0) throw new NumberFormatException("Not a data size: '" + value + "'");
        // A run such as "1.2.3" fails here with NumberFormatException.
        double number = Double.parseDouble(s.substring(0, end));
        String unit = s.substring(end).trim();
        // One trailing B is dropped, so "KB" equals "K" and "B" alone means plain bytes.
        if (unit.endsWith("B")) unit = unit.substring(0, unit.length() - 1);
        long multiplier;
        if (unit.length() == 0) multiplier = 1L;
        else if (unit.equals("K")) multiplier = 1024L;
        else if (unit.equals("M")) multiplier = 1024L * 1024;
        else if (unit.equals("G")) multiplier = 1024L * 1024 * 1024;
        else if (unit.equals("T")) multiplier = 1024L * 1024 * 1024 * 1024;
        else throw new NumberFormatException("Unknown data size unit in '" + value + "'");
        // The fraction is cut off after scaling: "1.5K" gives 1.5 * 1024 = 1536, and "0.5B" gives
        // 0. A product beyond the long range is clamped to Long.MAX_VALUE by the cast.
        return Long.valueOf((long) (number * multiplier));
    }

    /**
     * The nodes an XPath (e.g. "authentication/users/userId") selects in this map's tree, as a
     * list; null when it selects nothing.
     */
    public List xpathGetList(String xpath) {
        JXPathContext context = JXPathContext.newContext(map);
        // Lenient mode makes a path that does not exist select nothing instead of raising an
        // error, so a missing key ends in null here.
        context.setLenient(true);
        List nodes = context.selectNodes(xpath);
        return nodes == null || nodes.isEmpty() ? null : nodes;
    }

    /**
     * Sets the value at an XPath, creating missing intermediate maps.
     */
    public void xpathSet(String xpath, Object value) {
        JXPathContext context = JXPathContext.newContext(map);
        context.setLenient(true);
        // The factory is asked for each missing step of the path. It puts a new LinkedHashMap
        // under that name when the parent is a Map and declines for any other parent. On an empty
        // map, xpathSet("a/b", 1) yields {a={b=1}}.
        context.setFactory(new AbstractFactory() {
            public boolean createObject(JXPathContext ctx, Pointer pointer, Object parent, String name, int index) {
                if (!(parent instanceof Map)) return false;
                ((Map) parent).put(name, new LinkedHashMap());
                return true;
            }
        });
        context.createPathAndSetValue(xpath, value);
    }

    /**
     * The Map under the key, typed; null when absent.
     */
    public DataTypeMap getMap(Object key) {
        return getMap(key, null);
    }

    public DataTypeMap getMap(Object key, DataTypeMap defaultValue) {
        Object value = map.get(key);
        if (value == null) return defaultValue;
        // An existing DataTypeMap is returned as is. A plain Map is wrapped without copying, so
        // writes through the result change the nested map. A value that is not a Map fails the
        // cast with ClassCastException.
        if (value instanceof DataTypeMap) return (DataTypeMap) value;
        return new DataTypeMap((Map) value);
    }

    /**
     * The List under the key; a single value becomes a one-item list.
     */
    public List getList(Object key) {
        Object value = map.get(key);
        if (value == null) return null;
        // A List is returned itself, not copied. Other collections are copied into a new
        // ArrayList, so changes to that copy are not stored.
        if (value instanceof List) return (List) value;
        if (value instanceof Collection) return new ArrayList((Collection) value);
        List list = new ArrayList();
        list.add(value);
        return list;
    }

    public int size() { return map.size(); }
    public boolean isEmpty() { return map.isEmpty(); }
    public boolean containsKey(Object key) { return map.containsKey(key); }
    public boolean containsValue(Object value) { return map.containsValue(value); }
    public V get(Object key) { return map.get(key); }
    public V put(K key, V value) { return map.put(key, value); }
    public V remove(Object key) { return map.remove(key); }
    public void putAll(Map<? extends K, ? extends V> m) { map.putAll(m); }
    public void clear() { map.clear(); }
    public Set<K> keySet() { return map.keySet(); }
    public Collection<V> values() { return map.values(); }
    public Set<Entry<K, V>> entrySet() { return map.entrySet(); }
    /**
     * Unwrapping another DataTypeMap lets two decorators over equal maps compare equal, in line
     * with hashCode, which is the wrapped map's.
     */
    public boolean equals(Object o) { return map.equals(o instanceof DataTypeMap ? ((DataTypeMap) o).map : o); }
    public int hashCode() { return map.hashCode(); }
    public String toString() { return map.toString(); }
}
