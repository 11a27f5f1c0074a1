package com.belvenix.pool;

import org.apache.commons.pool.PoolableObjectFactory;

/**
 * Base of the factories of one kind of pooled object (commons-pool PoolableObjectFactory).
 * Subclasses make a bare object in makeUnpooledObject; makeObject makes the object the pool keeps
 * (by default the same). A factory can opt out of pooling with poolDisabled, in which case
 * PoolManager uses the factory directly. The counters record the lifecycle calls made.
 */
public abstract class ISCPoolableObjectFactory implements PoolableObjectFactory, IPoolableObjectFactory {

    /**
     * When true, PoolManager builds no pool over this factory.
     */
    public boolean poolDisabled = false;

    /**
     * The pool built over this factory; null when objects are not pooled.
     */
    protected Object pool;

    protected long numMakeObjectCalls;
    protected long numDestroyObjectCalls;
    protected long numActivateObjectCalls;
    protected long numPassivateObjectCalls;
    protected long numValidateObjectCalls;

    public abstract IPoolableObjectFactory newInstance(Object key) throws Exception;

    public void setPool(Object pool) {
        this.pool = pool;
    }

    /**
     * An object that never goes into a pool.
     */
    public abstract Object makeUnpooledObject() throws Exception;

    public Object makeObject() throws Exception {
        ++numMakeObjectCalls;
        return makeUnpooledObject();
    }

    public void destroyObject(Object obj) throws Exception {
        ++numDestroyObjectCalls;
    }

    public boolean validateObject(Object obj) {
        ++numValidateObjectCalls;
        return obj != null;
    }

    public void activateObject(Object obj) throws Exception {
        ++numActivateObjectCalls;
    }

    public void passivateObject(Object obj) throws Exception {
        ++numPassivateObjectCalls;
    }
}
