package com.belvenix.pool;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * A commons-pool GenericKeyedObjectPool over an ISCKeyedPoolableObjectFactory, configured from the
 * pool settings that PoolManager merges (the same names as for ISCObjectPool, plus maxTotal).
 */
public class ISCKeyedObjectPool extends GenericKeyedObjectPool {

    protected ISCKeyedPoolableObjectFactory objectFactory;

    public ISCKeyedObjectPool(ISCKeyedPoolableObjectFactory factory, com.belvenix.base.Config config) {
        super(factory, (GenericKeyedObjectPool.Config) ISCObjectPool.applySettings(new GenericKeyedObjectPool.Config(), config));
        this.objectFactory = factory;
    }

    public ISCKeyedPoolableObjectFactory getObjectFactory() {
        return objectFactory;
    }

    /**
     * A factory may find nothing for a key (e.g. no DataSource of that name): the empty slot is
     * released at once, so it does not count as lent, and null is returned.
     */
    public Object borrowObject(Object key) throws Exception {
        Object obj = super.borrowObject(key);
        if (obj == null) {
            super.invalidateObject(key, null);
        }
        return obj;
    }
}
