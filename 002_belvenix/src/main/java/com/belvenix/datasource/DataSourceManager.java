package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.pool.PoolManager;
import com.belvenix.util.DataTools;

public class DataSourceManager extends Base {
    
    private static Logger log = new Logger(DataSourceManager.class.getName());

    public static PoolManager manager = new PoolManager("datasources", new PoolableDataSourceFactory());
    private static boolean poolDynamicDataSources = (Config.getGlobal().getBoolean("datasources.poolDynamicDataSources", false));

    /**
     * Replaces the pool manager with a freshly created one.
     */
    public static void restartPoolManager() {
        // Instances already borrowed from the old manager and later freed are returned to the new
        // manager instead.
        manager = new PoolManager("datasources", new PoolableDataSourceFactory());
    }

    /**
     * Retrieves the named DataSource.
     */
    public static DataSource getDataSource(String name) throws Exception {
        return getDataSource(name, null);
    }

    public static DataSource getDataSource(String name, DSRequest request) throws Exception {
        return getDataSource(name, request, false);
    }

    private static long count = 0;
    private static long millis = 0;

    /**
     * Retrieves the named DataSource; dynamic DataSources are not pooled unless
     * datasources.poolDynamicDataSources is set.  This method is synchronized.
     * @param name the name of the DataSource to get.
     * @param isSchemaless passed through to the pool manager when creating the DataSource.
     */
    public static synchronized DataSource getDataSource(String name, DSRequest dsRequest, boolean isSchemaless) throws Exception {

        long start = 0;
        // count and start change only when debug logging is on. Nothing shown reads start or
        // millis.
        if (log.isDebugEnabled()) {
            count++;
            start = System.currentTimeMillis();
        }
        DataSource ds = null;

        // Dynamic DataSources skip the pool unless datasources.poolDynamicDataSources is true.
        // free() uses the same test, so a borrow and its free always agree on whether the pool is
        // involved.
        if (!poolDynamicDataSources && DataSource.isDynamic(name)) {
            ds = (DataSource) manager.borrowUnpooledObject(name, dsRequest, isSchemaless);
        } else {
            ds = (DataSource) manager.borrowObject(name, dsRequest, isSchemaless);
        }
        return ds;
    }

    /**
     * Retrieves the named DataSource.
     */
    public static DataSource get(String name) throws Exception {
        return getDataSource(name);
    }

    public static DataSource get(String name, DSRequest dsRequest) throws Exception {
        return getDataSource(name, dsRequest);
    }

    public static DataSource getUnpooledDataSource(String name) throws Exception {
        return (DataSource) manager.borrowUnpooledObject(name);
    }

    public static void freeDataSource(DataSource ds) {
        free(ds);
    }

    /**
     * A null argument is ignored, so callers can free without checking first.
     */
    public static void free(DataSource ds) {
        if (ds == null) return;

        // do not return passive DSes to the pool, ever
        if (ds.isPassive()) return;

        // State is cleared before any branch, so even instances that are dropped or invalidated go
        // out without request state.
        ds.clearState();
        if (!poolDynamicDataSources && DataSource.isDynamic(ds.getID())) {
            // This only clears the local reference. The instance was borrowed unpooled, so there
            // is nothing to give back to the pool.
            ds = null;
        }
        else if (DataTools.getBoolean(ds.getConfig(), "doNotPool")) {
            // With doNotPool set in the config, the instance is invalidated in the pool rather
            // than returned for reuse.
            manager.invalidateObject(ds.getName(), ds);
        } else {
            manager.returnObject(ds.getName(), ds);
        }
    }

    public static void clearPooledInstances(String dsName) throws Exception {
        manager.clearPool(dsName);
    }
}
