package com.belvenix.pool;

/**
 * A factory that PoolManager can use as the source of objects for a key: newInstance gives the
 * factory that serves the key, and setPool tells it the pool that was built over it (its objects
 * may need to know the pool they go back to).
 */
public interface IPoolableObjectFactory {

    public IPoolableObjectFactory newInstance(Object key) throws Exception;

    public void setPool(Object pool);
}
