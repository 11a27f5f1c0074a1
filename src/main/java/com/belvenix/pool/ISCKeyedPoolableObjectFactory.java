package com.belvenix.pool;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * Base of the factories that make objects by key (commons-pool KeyedPoolableObjectFactory), e.g.
 * DataSources by name. Subclasses make a bare object for a key in makeUnpooledObject; makeObject
 * makes the object the pool keeps (by default the same). With poolDisabled set, PoolManager uses
 * the factory directly instead of a pool.
 */
public abstract class ISCKeyedPoolableObjectFactory implements KeyedPoolableObjectFactory, IPoolableObjectFactory {

    /**
     * When true, PoolManager builds no pool over this factory.
     */
    public boolean poolDisabled = false;

    /**
     * The pool built over this factory; null when objects are not pooled.
     */
    protected Object pool;

    public abstract IPoolableObjectFactory newInstance(Object key) throws Exception;

    public void setPool(Object pool) {
        this.pool = pool;
    }

    /**
     * An object for the key that never goes into a pool.
     */
    public abstract Object makeUnpooledObject(Object key) throws Exception;

    public Object makeObject(Object key) throws Exception {
        return makeUnpooledObject(key);
    }

    public void destroyObject(Object key, Object obj) throws Exception {
    }

    public boolean validateObject(Object key, Object obj) {
        return obj != null;
    }

    public void activateObject(Object key, Object obj) throws Exception {
    }

    public void passivateObject(Object key, Object obj) throws Exception {
    }
}
