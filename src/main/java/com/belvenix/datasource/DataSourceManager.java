package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.pool.KeyedObjectPoolManager;
import com.belvenix.util.DataTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataSourceManager extends Base {
    
    private static Logger log = new Logger(DataSourceManager.class.getName());

    public static volatile KeyedObjectPoolManager<DataSource> manager = new KeyedObjectPoolManager<DataSource>("datasources", new PoolableDataSourceFactory());
    private static boolean poolDynamicDataSources = (Config.getGlobal().getBoolean("datasources.poolDynamicDataSources", false));

    /**
     * Replaced managers that still have instances lent out or are still captured by a
     * ResourceCaptureScope; each is closed once neither holds.
     */
    private static final List<KeyedObjectPoolManager<DataSource>> retiredManagers = new ArrayList<KeyedObjectPoolManager<DataSource>>();

    /**
     * The ResourceCaptureScope active on each thread, the number of scopes open on it, and whether
     * a hot swap was asked for while scopes were open on it.
     */
    private static final ThreadLocal<DataSourceResourceCaptureScope> activeRCS = new ThreadLocal<DataSourceResourceCaptureScope>();
    private static final ThreadLocal<int[]> scopeDepth = new ThreadLocal<int[]>() {
        protected int[] initialValue() {
            return new int[1];
        }
    };
    private static final ThreadLocal<Boolean> deferredHotSwap = new ThreadLocal<Boolean>();

    /**
     * Replaces the pool manager with a freshly created one. Instances already borrowed from the
     * old manager go back to it when freed; it is closed once none is left out.
     */
    public static void restartPoolManager() {
        KeyedObjectPoolManager<DataSource> old;
        synchronized (DataSourceManager.class) {
            old = manager;
            manager = new KeyedObjectPoolManager<DataSource>("datasources", new PoolableDataSourceFactory());
        }
        synchronized (retiredManagers) {
            retiredManagers.add(old);
        }
        releaseIfRetired(old);
    }

    /**
     * Swaps in a fresh pool, so every DataSource is loaded anew. Inside a ResourceCaptureScope the
     * swap waits until the outermost scope has returned its instances (see
     * executeDeferredHotSwapIfRequested).
     */
    public static void hotSwapPool() {
        if (scopeDepth.get()[0] > 0) {
            deferredHotSwap.set(Boolean.TRUE);
            log.debug("DataSource pool hot swap deferred until the open ResourceCaptureScope stops");
            return;
        }
        restartPoolManager();
    }

    /**
     * Performs a hot swap asked for while a scope was open on this thread; true when it did.
     */
    public static boolean executeDeferredHotSwapIfRequested() {
        if (!Boolean.TRUE.equals(deferredHotSwap.get())) return false;
        deferredHotSwap.remove();
        restartPoolManager();
        return true;
    }

    public static void clearDeferredHotSwapRequest() {
        deferredHotSwap.remove();
    }

    // --- ResourceCaptureScope support ----------------------------------------------------------

    public static DataSourceResourceCaptureScope getActiveRCS() {
        return activeRCS.get();
    }

    /**
     * Makes the scope the active one on this thread and records where that happened.
     */
    static void setActiveRCS(DataSourceResourceCaptureScope rcs) {
        if (rcs == null) {
            clearActiveRCS();
            return;
        }
        activeRCS.set(rcs);
        rcs.recordActiveRCSActivation(Thread.currentThread().getStackTrace());
    }

    static void clearActiveRCS() {
        activeRCS.remove();
    }

    /**
     * Whether a ResourceCaptureScope that has not stopped is active on this thread: DataSources
     * got then are returned by the scope when it stops, so callers need not free them.
     */
    public static boolean isActiveRCSOpen() {
        DataSourceResourceCaptureScope rcs = activeRCS.get();
        return rcs != null && !rcs.isStopped();
    }

    static void incrementScopeDepth() {
        scopeDepth.get()[0]++;
    }

    static void decrementScopeDepth() {
        int[] depth = scopeDepth.get();
        if (depth[0] > 0) depth[0]--;
        else log.warn("ResourceCaptureScope depth decremented below zero - ignored");
    }

    /**
     * The current pool, held (reference counted) until decrementPoolRefCount, so that a hot swap
     * does not close it while a scope still returns instances to it.
     */
    static synchronized KeyedObjectPoolManager<DataSource> captureCurrentPool() {
        manager.incrementRefCount();
        return manager;
    }

    static void decrementPoolRefCount(KeyedObjectPoolManager<DataSource> pool) {
        if (pool == null) return;
        pool.decrementRefCount();
        releaseIfRetired(pool);
    }

    /**
     * Returns the instance to the pool, which must be the one that lent it (otherwise it is
     * refused, left untouched and false is returned). A doNotPool instance is invalidated instead
     * of kept. With untrackFromRCS the active scope stops tracking the instance.
     */
    static boolean _freeToPool(DataSource ds, KeyedObjectPoolManager<DataSource> pool, boolean untrackFromRCS) {
        if (ds == null) return false;
        if (pool == null || !pool.isLent(ds)) {
            log.warn("DataSource '" + ds.getName() + "' was not lent by the pool it is returned to - not returned");
            return false;
        }
        if (untrackFromRCS) {
            DataSourceResourceCaptureScope rcs = activeRCS.get();
            if (rcs != null && !rcs.isStopped() && rcs.owningScopeManages(ds)) {
                rcs.untrackInstance(ds);
                rcs.uncacheInstance(ds.getName(), ds);
            }
        }
        // With doNotPool set in the config, the instance is invalidated in the pool rather
        // than returned for reuse.
        if (DataTools.getBoolean(ds.getConfig(), "doNotPool")) {
            pool.invalidateObject(ds.getName(), ds);
        } else {
            pool.returnObject(ds.getName(), ds);
        }
        releaseIfRetired(pool);
        return true;
    }

    /**
     * The manager that lent the instance: the current one or a retired one; null for instances
     * made outside the pools.
     */
    private static KeyedObjectPoolManager<DataSource> lendingManager(DataSource ds) {
        KeyedObjectPoolManager<DataSource> current = manager;
        if (current.isLent(ds)) return current;
        synchronized (retiredManagers) {
            for (KeyedObjectPoolManager<DataSource> retired : retiredManagers) {
                if (retired.isLent(ds)) return retired;
            }
        }
        return null;
    }

    /**
     * Closes a replaced manager once no instance is lent out from it and no scope holds it.
     */
    private static void releaseIfRetired(KeyedObjectPoolManager<DataSource> pool) {
        synchronized (retiredManagers) {
            if (pool == manager || !retiredManagers.contains(pool)) return;
            if (pool.getRefCount() > 0 || pool.getLentCount() > 0) return;
            retiredManagers.remove(pool);
        }
        pool.close();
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

    /**
     * Retrieves the named DataSource for a tenant: the request (a new one when none is given)
     * carries the tenant ID to the DataSource's loading.
     */
    public static DataSource getDataSource(String name, DSRequest request, String tenantId) throws Exception {
        if (tenantId != null) {
            if (request == null) request = new DSRequest();
            request.setTenantId(tenantId);
        }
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

        // Inside a ResourceCaptureScope instances come from the pool the scope captured and are
        // tracked by it, so that it can return those not freed when it stops.
        DataSourceResourceCaptureScope rcs = isActiveRCSOpen() ? activeRCS.get() : null;
        KeyedObjectPoolManager<DataSource> pool = manager;
        if (rcs != null && rcs.getCapturedPoolManager() != null) pool = rcs.getCapturedPoolManager();

        // Dynamic DataSources skip the pool unless datasources.poolDynamicDataSources is true.
        // free() uses the same test, so a borrow and its free always agree on whether the pool is
        // involved.
        if (!poolDynamicDataSources && DataSource.isDynamic(name)) {
            ds = (DataSource) pool.borrowUnpooledObject(name, dsRequest, isSchemaless);
        } else {
            ds = (DataSource) pool.borrowObject(name, dsRequest, isSchemaless);
            if (rcs != null && ds != null && pool.isLent(ds)) rcs.trackBorrowedInstance(ds);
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

    /**
     * Retrieves the named DataSource, loading it (when it is not taken from the pool) with the
     * given load flags, e.g. allowFileSourceLookup: false.
     */
    public static DataSource get(String name, DSRequest dsRequest, Map loadFlags) throws Exception {
        if (loadFlags == null) return getDataSource(name, dsRequest);
        DataSource.addLoadFlags(loadFlags instanceof DataTypeMap ? (DataTypeMap) loadFlags : new DataTypeMap(loadFlags));
        try {
            return getDataSource(name, dsRequest);
        } finally {
            DataSource.popLoadFlags();
        }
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
        else {
            // The instance goes back to the manager that lent it, also after a hot swap; one made
            // outside the pools is simply dropped.
            KeyedObjectPoolManager<DataSource> pool = lendingManager(ds);
            if (pool != null) _freeToPool(ds, pool, true);
        }
    }

    public static void clearPooledInstances(String dsName) throws Exception {
        manager.clearPool(dsName);
    }

    /**
     * The IDs of the DataSources defined by files (ID.ds.xml, or ID.ds.js when allowJSDataSource
     * is set) in the provided, project and framework datasources locations, and of those given an
     * explicit datasources.ID.location; DataSources stored in other DataSources (ds:// locations)
     * and dynamic ones are not listed.
     */
    public static List<String> getDefinedDataSourceIdentifiers() {
        Config config = Config.getGlobal();
        Set<String> ids = new LinkedHashSet<String>();
        List dirs = new ArrayList();
        for (String key : new String[] {"provided.datasources", "project.datasources", "framework.datasources"}) {
            List paths = config.getCommaSeparatedList(key);
            if (paths != null) dirs.addAll(paths);
        }
        String suffix = config.getBoolean("allowJSDataSource", false) ? "\\.ds\\.(xml|js)$" : "\\.ds\\.xml$";
        for (Iterator i = dirs.iterator(); i.hasNext();) {
            String dir = ISCFile.canonicalizePath(String.valueOf(i.next()).trim());
            if (dir == null || dir.startsWith("ds:")) continue;
            List<String> files;
            try {
                files = ISCFile.ffind(dir, false, suffix);
            } catch (IOException e) {
                log.warn("Can't list the DataSources in " + dir + ": " + e);
                continue;
            }
            if (files == null) continue;
            for (String file : files) {
                String fileName = file.substring(file.lastIndexOf('/') + 1);
                ids.add(fileName.substring(0, fileName.lastIndexOf(".ds.")));
            }
        }
        for (Iterator i = config.keySet().iterator(); i.hasNext();) {
            String key = String.valueOf(i.next());
            if (key.startsWith("datasources.") && key.endsWith(".location") && key.length() > "datasources..location".length()) {
                ids.add(key.substring("datasources.".length(), key.length() - ".location".length()));
            }
        }
        return new ArrayList<String>(ids);
    }
}
