package com.belvenix.pool;

import com.belvenix.datasource.DSRequest;
import com.belvenix.log.Logger;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A PoolManager that knows which objects it has lent out, under which key, so that an object can
 * be checked to belong to it before it is taken back, and that counts the holders that keep it in
 * use (reference count), so that a manager replaced by a fresh one can be closed once nobody uses
 * it any more. Objects made outside the pools (borrowUnpooledObject) are not lent and never
 * come back.
 *
 * @param <T> the type of the objects it lends
 */
public class KeyedObjectPoolManager<T> extends PoolManager {

    private static Logger log = new Logger(KeyedObjectPoolManager.class.getName());

    /**
     * Lent objects by identity, with the key each was borrowed under.
     */
    private final Map<Object, Object> lent = new IdentityHashMap<Object, Object>();

    private int refCount = 0;

    public KeyedObjectPoolManager(String name, IPoolableObjectFactory factory) {
        super(name, factory);
    }

    public Object borrowObject(Object key, DSRequest dsRequest) throws Exception {
        return lend(key, super.borrowObject(key, dsRequest));
    }

    public Object borrowNewObject(Object key) throws Exception {
        return lend(key, super.borrowNewObject(key));
    }

    /**
     * The object goes back under the key it was borrowed with.
     */
    public void returnObject(Object key, Object obj) {
        super.returnObject(takeBack(key, obj), obj);
    }

    public void invalidateObject(Object key, Object obj) {
        super.invalidateObject(takeBack(key, obj), obj);
    }

    /**
     * Whether the object is currently lent out by this manager.
     */
    public boolean isLent(Object obj) {
        synchronized (lent) {
            return obj != null && lent.containsKey(obj);
        }
    }

    public int getLentCount() {
        synchronized (lent) {
            return lent.size();
        }
    }

    public synchronized int incrementRefCount() {
        return ++refCount;
    }

    /**
     * Never goes below zero.
     */
    public synchronized int decrementRefCount() {
        if (refCount > 0) refCount--;
        return refCount;
    }

    public synchronized int getRefCount() {
        return refCount;
    }

    /**
     * Closes the pools built so far, destroying their idle objects; objects still lent are
     * destroyed when they come back.
     */
    public synchronized void close() {
        if (source != null) closeSource(source);
        for (Iterator i = sources.values().iterator(); i.hasNext();) {
            closeSource(i.next());
        }
    }

    private void closeSource(Object objectSource) {
        try {
            if (objectSource instanceof ISCKeyedObjectPool) {
                ((ISCKeyedObjectPool) objectSource).close();
            } else if (objectSource instanceof ISCObjectPool) {
                ((ISCObjectPool) objectSource).close();
            }
        } catch (Exception e) {
            log.warn("Error while closing pool '" + name + "' - ignored.", e);
        }
    }

    private Object lend(Object key, Object obj) {
        if (obj != null) {
            synchronized (lent) {
                lent.put(obj, key);
            }
        }
        return obj;
    }

    private Object takeBack(Object key, Object obj) {
        synchronized (lent) {
            Object lentKey = obj == null ? null : lent.remove(obj);
            return lentKey != null ? lentKey : key;
        }
    }
}
