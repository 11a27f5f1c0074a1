package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.pool.IPoolableObjectFactory;
import com.belvenix.pool.ISCKeyedPoolableObjectFactory;

/**
 * Makes DataSource instances by name for the "datasources" pool of DataSourceManager, through
 * DataSource's own loading (dynamic generators first, then the default repository). The request
 * of the borrow in progress is handed over per thread, since one factory serves every thread. A
 * pooled instance whose definition file changed fails validation (when the pool tests its
 * objects), so the pool drops it and loads a fresh one.
 */
public class PoolableDataSourceFactory extends ISCKeyedPoolableObjectFactory {

    private static Logger log = new Logger(PoolableDataSourceFactory.class.getName());

    private static final ThreadLocal<DSRequest> currentRequest = new ThreadLocal<DSRequest>();

    public PoolableDataSourceFactory() {
    }

    /**
     * One factory serves every DataSource name.
     */
    public IPoolableObjectFactory newInstance(Object key) throws Exception {
        return this;
    }

    /**
     * The request the next DataSource made on this thread is made for; null clears it.
     */
    public void setDSRequest(DSRequest dsRequest) {
        if (dsRequest == null) currentRequest.remove();
        else currentRequest.set(dsRequest);
    }

    /**
     * The DataSource named by the key; null when there is no such DataSource.
     */
    public Object makeUnpooledObject(Object key) throws Exception {
        String name = key == null ? null : key.toString();
        if (name == null) return null;
        DataSource ds = DataSource.forName(name, currentRequest.get());
        if (ds == null) log.debug("No DataSource named '" + name + "'");
        return ds;
    }

    /**
     * A pooled instance is reused only while its definition is up to date.
     */
    public boolean validateObject(Object key, Object obj) {
        if (!(obj instanceof DataSource)) return false;
        try {
            return !((DataSource) obj).isStale();
        } catch (Exception e) {
            log.warn("Can't check whether DataSource '" + key + "' is stale: " + e);
            return false;
        }
    }

    /**
     * An instance goes back into the pool without the state of the request that used it.
     */
    public void passivateObject(Object key, Object obj) throws Exception {
        if (obj instanceof DataSource) ((DataSource) obj).clearState();
    }
}
