package com.belvenix.collections;

import com.belvenix.util.DataTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Map decorator with typed getters. Reads and writes go to the decorated map.
 */
public class DataTypeMap<K, V> implements Map<K, V>, Serializable {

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

    public boolean getBoolean(Object key, boolean defaultValue) {
        Object value = map.get(key);
        return value == null ? defaultValue : DataTools.asBoolean(value);
    }

    public Boolean getBoolean(Object key, Boolean defaultValue) {
        Object value = map.get(key);
        return value == null ? defaultValue : Boolean.valueOf(DataTools.asBoolean(value));
    }

    public Long getLong(Object key, Long defaultValue) {
        Object value = map.get(key);
        if (value == null || "".equals(value.toString().trim())) return defaultValue;
        if (value instanceof Number) return ((Number) value).longValue();
        return Long.valueOf(value.toString().trim());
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
        if (value instanceof DataTypeMap) return (DataTypeMap) value;
        return new DataTypeMap((Map) value);
    }

    /**
     * The List under the key; a single value becomes a one-item list.
     */
    public List getList(Object key) {
        Object value = map.get(key);
        if (value == null) return null;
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
    public boolean equals(Object o) { return map.equals(o instanceof DataTypeMap ? ((DataTypeMap) o).map : o); }
    public int hashCode() { return map.hashCode(); }
    public String toString() { return map.toString(); }
}
