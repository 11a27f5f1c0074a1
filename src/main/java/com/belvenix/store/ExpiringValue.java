package com.belvenix.store;

/**
 * A value held by an ExpiringCache, with the time it was stored.
 */
public class ExpiringValue<V> {

    private final V value;
    private final long storedAt;

    public ExpiringValue(V value) {
        this.value = value;
        this.storedAt = System.currentTimeMillis();
    }

    public V get() {
        return value;
    }

    /**
     * True when the value is older than the interval (a negative interval never expires).
     */
    public boolean isExpired(long interval) {
        return interval >= 0 && System.currentTimeMillis() - storedAt > interval;
    }
}
