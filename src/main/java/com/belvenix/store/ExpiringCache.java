package com.belvenix.store;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache whose entries expire a fixed time after they were stored and which keeps at most a
 * given number of entries, dropping the least recently used. get returns an ExpiringValue (which
 * may hold null) or null when there is no live entry, so cached nulls are told from misses.
 */
public class ExpiringCache<K, V> {

    private final long interval;
    private final long maxSize;
    private final LinkedHashMap<K, ExpiringValue<V>> entries;

    /**
     * @param interval milliseconds an entry lives; negative for never
     * @param maxSize  most entries kept; zero or less for no limit
     */
    public ExpiringCache(long interval, long maxSize) {
        this.interval = interval;
        this.maxSize = maxSize;
        this.entries = new LinkedHashMap<K, ExpiringValue<V>>(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<K, ExpiringValue<V>> eldest) {
                return ExpiringCache.this.maxSize > 0 && size() > ExpiringCache.this.maxSize;
            }
        };
    }

    public synchronized ExpiringValue<V> get(K key) {
        ExpiringValue<V> value = entries.get(key);
        if (value == null) return null;
        if (value.isExpired(interval)) {
            entries.remove(key);
            return null;
        }
        return value;
    }

    public synchronized void put(K key, V value) {
        if (interval == 0) return;
        entries.put(key, new ExpiringValue<V>(value));
    }

    public synchronized void clear() {
        entries.clear();
    }
}
