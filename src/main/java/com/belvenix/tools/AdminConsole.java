/*
 * Backs administrative server calls for SQL databases and for test pages. It filters submitted
 * connection settings, writes them to server.properties, merges them into the in-memory config and
 * restarts the connection pools. It lists, tests and describes configured databases; a live status
 * check can run on a daemon thread pool under a deadline. It also finds JNDI DataSources and
 * switches the default database. testStart and testEnd bracket a test page, and each call looks up
 * the page's state afresh from DBSnapshotRegistry: testStart records the default database,
 * refreshes baselines, queues databases for restore and applies config overrides, and testEnd
 * restores those databases and resets the state. The remaining methods import DataSource tables
 * through SQLImport, truncate and reload them, or flag DataSources whose tables lack their
 * columns.
 */
package com.belvenix.tools;

import com.belvenix.base.Config;
import com.belvenix.base.ConfigLoader;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.naming.JNDI;
import com.belvenix.naming.JNDISearchResult;
import com.belvenix.rpc.BuiltinRPC;
import com.belvenix.rpc.RPCResponse;
import com.belvenix.servlet.RequestContext;
import com.belvenix.sql.DBSnapshotRegistry;
import com.belvenix.sql.SQLConnectionManager;
import com.belvenix.sql.SQLDataSource;
import com.belvenix.sql.SQLDriver;
import com.belvenix.util.DataTools;

import javax.servlet.http.HttpSession;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.collections4.list.SetUniqueList;

/**
 * Every member except tableExists is static. The unqualified config and log used throughout are
 * not declared in this class, so they come from BuiltinRPC.
 */
public class AdminConsole extends BuiltinRPC {


    /**
     * @exclude
     */
    public static DataTypeMap sanitizeConfig(Map passedConfig) throws Exception {
        // A null map gives null rather than an empty map, so callers can tell "no config passed"
        // apart from "nothing valid passed".
        if (passedConfig == null) {
            return null;
        }

        // For security reasons, we don't trust client-values, so pick out only the
        // valid SQL config parms.

        DataTypeMap sanitizedConfig = new DataTypeMap();

        // The loop works over a copy of the keys. Each key is cast to String, so a map with a
        // non-String key throws ClassCastException.
        List keys = new ArrayList(passedConfig.keySet());

        for (Iterator keyIter = keys.iterator(); keyIter.hasNext();) {
            String key = (String) keyIter.next();
            // Keys with null values are dropped here, so they never reach the result; saveDBConfig
            // relies on this when it decides whether driver.url was supplied.
            if (passedConfig.get(key) == null) continue;
            // This is a prefix match, so keys like "database_type" and "pool_enabled" pass. Keys
            // such as "dbName" are dropped, which is why saveDBConfig reads dbName before
            // sanitizing.
            if (!key.startsWith("database") &&
                    !key.startsWith("interface") &&
                    !key.startsWith("driver") &&
                    !key.startsWith("autoJoinTransactions") &&
                    !key.startsWith("pool"))
            {
                continue;
            }


            // The value is read with the original key before the rename. For example, "driver_url"
            // is stored as "driver.url", and a key that already uses dots is kept as it is.
            Object value = passedConfig.get(key);
            // turn the underbars into dots
            key = key.replace('_', '.');

            sanitizedConfig.put(key, value);
        }

        return sanitizedConfig;
    }



    /**
     * Persists the given SQL configuration into the <code>server.properties</code>.
     * Automatically converts underbars in config keys to dots.
     *
     */
    public static void saveDBConfig(Map values) throws Exception {
        // The incoming map is wrapped so its values can be read with getString.
        DataTypeMap form = new DataTypeMap(values);

        // This must be read before sanitizeConfig, which drops "dbName". If dbName is null, the
        // subtree written below becomes "sql.null".
        String dbName = form.getString("dbName");

        // throw away anything not SQL

        form = sanitizeConfig(form);
        // Only straight jdbc-connections have pool.enabled, there is no separate connection pool for a JNDI connection
        String interfaceType = (String) form.get("interface.type");

        // The test uses the dotted key, because sanitizeConfig has already turned "interface_type"
        // into "interface.type".
        if (interfaceType != null && interfaceType.equals("jndi")) {
            form.put("pool.enabled", "false");
        }

        // persist the config to the server.properties
        Config newConfig = new Config();
        // Each sanitized key gets the database's prefix; for example, "driver.url" for dbName
        // "Mysql" becomes "sql.Mysql.driver.url".
        newConfig.putSubtree("sql." + dbName, form);
        // The file is written first; the in-memory merge below then makes the same values live
        // without a restart.
        Config.persistProperties(newConfig, ConfigLoader.server);

        // refresh memory config so we might avoid having to bounce the server
        // for the new config to take effect
        DataTools.mapMerge(newConfig, config);

        // If the form had no driver.url (absent or null-valued, since sanitizing drops nulls), any
        // url already stored for this database is removed from both the file and the live config,
        // so no earlier url is left behind.
        if (newConfig.get("sql." + dbName + ".driver.url") == null) {
            Config.persistProperty("sql." + dbName + ".driver.url", null, ConfigLoader.server);
            config.remove("sql." + dbName + ".driver.url");
        }

        // purge our SQL configuration cache so the updated configuration is
        // picked up on the next operation
        SQLDriver.purgeSqlConfig();


        // The pools are restarted after the config cache is purged, so that new connections are
        // built from the updated settings.
        SQLConnectionManager.restartPoolManager();
        DataSourceManager.restartPoolManager();
    }

    /**
     * @exclude
     */
    static class SQLTestWarningException extends SQLTestException {
        // not a hard failure: the database is connectable, but the connection is limited
        // (e.g. a test table could not be created or dropped)
        public SQLTestWarningException(String error, Exception e) {
            super(error, e);
        }
    }

    /**
     * Test Database connection.
     * @param dbName name of database to test
     * @param passedConfig optional SQL Configuration data to test rather than the current configuration
     * @return returns a RPCResponse with a single data item indicating whether the database is connectable
     */
    public static RPCResponse testDB(String dbName, Map passedConfig) throws Exception {
        // The response data is an HTML or plain message string; only a hard failure sets a failure
        // status.
        RPCResponse result = new RPCResponse();

        // A null dbConfig tells the test to use the stored configuration for dbName.
        Config dbConfig = null;

        if (passedConfig != null) {
            // Only the whitelisted, dot-converted keys reach the test, and these are also what
            // gets logged below.
            dbConfig = new Config(sanitizeConfig(passedConfig));
        }

        log.info("testing db '" + dbName + "' with config: " +
                DataTools.prettyPrint(dbConfig));

        // do the database test
        try {
            // No result map is passed, so the outcome comes only from whether, and which,
            // exception is thrown.
            testDBCore(dbName, dbConfig, null);
        } catch (SQLTestWarningException e) {
            // This catch must come before the SQLTestException catch, because the warning type is
            // a subclass. A warning keeps the default status and only the message marks it.
            result.setData("<font color='red'><b>WARNING:</b></font> Database " + dbName +
                    " is connectable but the connection is limited.  We were unable to create " +
                    "or drop a test table, which means you are likely to experience problems " +
                    "importing DataSources.");
            return result;
        } catch (SQLTestException e) {
            // we caught a SQL error, so report the failure.

            result.setData("Failure: " + e.error + ". Error from Driver: " + e.originalException.toString());
            // Here the status is a failure, unlike the warning branch, so the client can tell a
            // database it cannot connect to from a limited one.
            result.setStatus(RPCResponse.STATUS_FAILURE);
            return result;
        }

        result.setData("Database '" + dbName + "' is OK.");

        return result;
    }

    /**
     * @exclude
     */
    public static void testDBCore(String dbName, Config dbConfig, Map result) throws SQLTestException {
        // This only delegates. Callers that pass a map get detailed outcomes in it, while testDB
        // passes null.
        DatabaseTools.testDBCore(dbName, dbConfig, result);
    }

    /**
     * @exclude
     */
    public static Connection getConnectionForConfig(String dbName, Config dbConfig) throws Exception {
        // This delegates to DatabaseTools; the Connection it returns is the caller's to close.
        return DatabaseTools.getConnectionForConfig(dbName, dbConfig);
    }




    /**
     * Runs the listing with an optional live test of each database; getDeclaredDatabases is the
     * variant that never tests.
     */
    public static List getDefinedDatabases(boolean testConnection) throws Exception {
        return DatabaseTools.getDefinedDatabases(testConnection);
    }

    /**
     * Cached, daemon-threaded pool for per-database status checks run with a deadline.
     */
    private static final ExecutorService statusExecutor = Executors
            .newCachedThreadPool(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    // The default factory builds the thread, which is then renamed with its id and
                    // made a daemon, so a status check that hangs does not keep the JVM alive. The
                    // cached pool reuses idle threads and makes new ones as needed.
                    Thread t = Executors.defaultThreadFactory().newThread(r);
                    t.setName("isc-adminConsole-dbStatus-" + t.getId());
                    t.setDaemon(true);
                    return t;
                }
            });

    /**
     * Returns the databases declared in the config as the "dbBrowser" describes them, but with NO live
     * status check - every entry carries dbStatus = "Not tested".  The per-database checks run on demand via
     * {@link #getDefinedDatabase(String, boolean)}, so this call stays fast and can never be held up by a
     * database whose connection hangs.
     */
    public static List getDeclaredDatabases() throws Exception {
        // When this flag is on, JNDI-backed entries are left out of the list entirely.
        boolean hideJndi = config.getBoolean("dbBrowser.hide.jndi.connections", false);
        String defaultDatabase = config.getString("sql.defaultDatabase");

        List<Map> dbList = new ArrayList<Map>();

        for (Object name : SQLConnectionManager.getDefinedDatabaseNames()) {
            String dbName = (String) name;
            // Each database's settings are read from its own "sql.<name>" subtree of the live
            // config.
            Config dbConfig = config.getSubtree("sql." + dbName);
            // a database found only in JNDI has no settings of its own
            if (dbConfig == null) dbConfig = new Config();
            if (dbConfig.getBoolean("dbBrowserHidden", false)) continue;
            if (hideJndi) {
                // A name containing "/" counts as JNDI even without interface.type; for example,
                // "jdbc/OrdersDS" is hidden when the flag is set.
                boolean isJndi = "jndi".equalsIgnoreCase(dbConfig.getString("interface.type")) || dbName.indexOf("/") != -1;
                if (isJndi) continue;
            }
            // The placeholder status is set before the client entry is built, so that
            // toClientEntry picks it up.
            dbConfig.put("dbStatus", "Not tested");
            dbList.add(DatabaseTools.toClientEntry(dbName, dbConfig, defaultDatabase));
        }

        // Sorting uses String.compareTo, so it is case-sensitive: "Zeta" sorts before "alpha",
        // because upper-case letters come first.
        Collections.sort(dbList, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((String) ((Map) o1).get("dbName")).compareTo((String) ((Map) o2).get("dbName"));
            }
        });
        return dbList;
    }

    /**
     * Builds the "dbBrowser" description for a single defined database, optionally with its live status.
     * Returns null if the database is not defined.
     *
     * When testConnection is true and "adminConsole.testConnection.timeout" is a positive number of seconds, a
     * database that fails to respond within that time is reported as timed-out instead of being waited on;
     * 0 disables the deadline (check inline).
     */
    public static Map getDefinedDatabase(final String dbName, final boolean testConnection) throws Exception {
        // An unknown name returns null before any config is read or any connection is tried.
        if (!SQLConnectionManager.getDefinedDatabaseNames().contains(dbName)) {
            return null;
        }

        final boolean hideJndi = config.getBoolean("dbBrowser.hide.jndi.connections", false);
        final String defaultDatabase = config.getString("sql.defaultDatabase");

        // The same callable runs either inline or on the status pool; it captures the final
        // parameters and the two config values read just above.
        Callable<Map> describe = () ->
                DatabaseTools.describeDefinedDatabase(dbName, testConnection, hideJndi, defaultDatabase);

        // The default of 0, and any negative value, means no deadline, so the describe runs inline
        // on the calling thread.
        int timeoutSeconds = config.getInt("adminConsole.testConnection.timeout", 0);
        if (testConnection && timeoutSeconds > 0) {
            // A null result means the deadline passed. A substitute entry is then built from
            // config alone; with a timeout of 5, its status reads "Timed out after 5 seconds".
            Map entry = describeWithDeadline(dbName, describe, timeoutSeconds);
            if (entry == null) {
                Config dbConfig = config.getSubtree("sql." + dbName);
                entry = DatabaseTools.toClientEntry(dbName, dbConfig == null ? new Config() : dbConfig, defaultDatabase);
                entry.put("dbStatus", "Timed out after " + timeoutSeconds + " seconds");
            }
            return entry;
        }
        // Reached when no live test was asked for or no deadline applies; any exception from the
        // describe reaches the caller as thrown.
        return describe.call();
    }

    /** Config key for the live-status unresponsive-database deadline. */
    public static final String STATUS_TIMEOUT_PROPERTY = "adminConsole.testConnection.timeout";

    /**
     * Runs the describe on the status pool, with the caller's context class loader, waiting at most
     * timeoutSeconds for it.
     *
     * @return the described entry, or null once the deadline passes without a response - in which case the
     *         in-flight describe is cancelled (interrupted)
     * @throws Exception whatever the describe threw
     */
    public static Map describeWithDeadline(final String dbName, Callable<Map> describe,
                                           int timeoutSeconds) throws Exception {
        // The caller's context class loader is captured here, so that class lookups inside the
        // describe resolve as they would on the calling thread rather than on the pool thread.
        final ClassLoader callerLoader = Thread.currentThread().getContextClassLoader();
        Future<Map> future = statusExecutor.submit(() -> {
            Thread thread = Thread.currentThread();
            ClassLoader poolLoader = thread.getContextClassLoader();
            thread.setContextClassLoader(callerLoader);
            try {
                return describe.call();
            } finally {
                // The pool thread's own loader is put back in finally, so a reused thread does not
                // keep the previous caller's loader.
                thread.setContextClassLoader(poolLoader);
            }
        });
        try {
            // The caller blocks for at most timeoutSeconds; an InterruptedException from this wait
            // is not caught and passes to the caller.
            return future.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the worker thread; the check stops only if the describe
            // responds to the interrupt.
            future.cancel(true);
            log.warn("Status check for database '" + dbName + "' did not complete within " + timeoutSeconds +
                     " seconds - reporting it as timed out.  Set " + STATUS_TIMEOUT_PROPERTY + " in " +
                     "server.properties to wait longer");
            return null;
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // The cause is unwrapped so callers see the describe's own exception; an Error or
            // other non-Exception cause stays wrapped in the ExecutionException.
            if (cause instanceof Exception) throw (Exception) cause;
            throw e;
        }
    }

    /**
     * Executes JNDI search(es) to find all DataSources contained in the JNDI tree.  See:
     * <ul>
     * <li>{@link com.belvenix.naming.JNDI#searchTreeForClass(String, Class, List)}</li>
     * <li>{@link #getDeclaredDatabases()}</li>
     * </ul>
     * @return paths to jndi DataSources found, strings suitable for adding to your config as jndi "dbName"/interface.path
     * EG if you find "java:comp/Resources/MSSQL-200", you would add sql.MSSQL-200.interface.path=java:comp/Resources/MSSQL-200
     */
    public static List discoverJNDIDatabases() throws Exception {

        // Holds the unique paths, in the order they were first found across all roots.
        List result = new ArrayList();

        // we detect all JNDI instances of 'javax.sql.DataSource' at the configured roots

        List contextRoots = config.getList("sql.jndi.autoDetectRoots", new ArrayList());
        List l = new ArrayList();
        for (Iterator rootIter = contextRoots.iterator(); rootIter.hasNext();) {
            String contextRoot = (String) rootIter.next();
            log.info("Discovering datasources at JNDI root: " + contextRoot);

            // The special value "__root__" is mapped to the empty name, so the search starts from
            // the root of the initial context.
            if (contextRoot.equals("__root__")) contextRoot = "";
            List searchResult = null;
            try {
                // A NamingException for one root is only logged; that root adds nothing and the
                // remaining roots are still searched.
                searchResult = JNDI.searchTreeForClass(contextRoot, DataSource.class,
                        DataTools.buildList(new String[] {"java:comp/Resources"}));
            }
            catch (NamingException ne) {
                log.warn("Failure during JNDI datasource discovery: " +ne.getMessage());                
            }
            DataTools.addAll(l, searchResult);
        }

        for (Iterator resultIter =  l.iterator(); resultIter.hasNext();) {
            JNDISearchResult sr = (JNDISearchResult) resultIter.next();
            String path = sr.getPath();

            // Roots that overlap can report the same DataSource more than once, so each path is
            // added only once.
            if (!result.contains(path)) {
                log.info("Auto-discovered JNDI DataSource: " + path);
                result.add(path);
            }
        }

        return result;
    }

    /**
     * Always returns the dbName it was given. The worker-session branch changes only the session's
     * default, while the normal path persists a new global default and restarts the pools.
     */
    public static String setDefaultDB(String dbName) throws Exception {
        // Parallel test workers bound to a worker schema only change their session's default database and
        // leave the global sql.defaultDatabase untouched.
        if (SQLConnectionManager.parallelWorkersActive()) {
            RequestContext ctx = RequestContext.getThreadLocal();
            // getSession(false) never creates a session, so a request without one falls through to
            // the global path.
            if (ctx != null && ctx.request != null) {
                HttpSession s = ctx.request.getSession(false);
                if (s != null && s.getAttribute("_testWorkerSchemaId") != null) {
                    SQLConnectionManager.setSessionDefaultDatabase(dbName);
                    return dbName;
                }
            }
        }
        // A null or unchanged name skips persisting and restarting the pools entirely. In the
        // worker-session branch above, this check is not reached, so a null name is passed on as
        // it is.
        if (dbName == null || dbName.equals(config.getString("sql.defaultDatabase"))) {
            return dbName;
        }
        // The order is: persist to file, update the live config, purge the SQL config cache, then
        // restart the pools, so that new connections see the new default.
        Config.persistProperty("sql.defaultDatabase", dbName, ConfigLoader.server);
        config.put("sql.defaultDatabase", dbName);
        // purge our SQL configuration cache so the updated configuration is
        // picked up on the next operation
        SQLDriver.purgeSqlConfig();

        // we need to purge the ConnectionManager's connections also
        SQLConnectionManager.restartPoolManager();
        DataSourceManager.restartPoolManager();

        return dbName;
    }

    // Snapshot/restore state lives in DBSnapshotRegistry.  The two fields below alias the *global* state's lists.
    public static List<String>
        restoreDBList = DBSnapshotRegistry.globalState().restoreDBList,
        dbSnapshotFileList = DBSnapshotRegistry.globalState().dbSnapshotFileList;


    /**
     * Non-null means overrides are active; clearGlobalConfigOverrides uses this field as its flag,
     * so overrides applied to config by other means are not cleared there.
     */
    public static Map globalConfigOverides = null;
    /**
     * Function to set the overrides of global-context config.  These are cleared when the
     * currently running test ends.
     */
    public static synchronized void setGlobalConfigOverrides(Map globalConfigOverrides) throws Exception {
        // A null or empty map changes nothing, including any overrides that are already active.
        if (globalConfigOverrides != null && !globalConfigOverrides.isEmpty()) {
            log.info("setting globalConfig overrides: "+DataTools.prettyPrint(globalConfigOverrides));
            AdminConsole.globalConfigOverides = globalConfigOverrides;
            config.setGlobalOverrides(globalConfigOverrides);
        }
    }

    /**
     * Function to clear any overrides of global-context config.
     */
    public static synchronized void clearGlobalConfigOverrides() throws Exception {
        // Does nothing unless overrides were recorded through setGlobalConfigOverrides.
        if (globalConfigOverides != null) {
            log.info("clearing globalConfig overrides: "+DataTools.prettyPrint(globalConfigOverides));
            config.clearGlobalOverrides();
            globalConfigOverides = null;
        }
    }

    /**
     * Starts a test page: closes any previous page that never called testEnd, records the current default
     * database, refreshes the baseline snapshots, marks the requested databases for restore and applies
     * (or clears) the global config overrides.
     */
    public static synchronized void testStart(String testURL, List<String> snapshotDBList, Map globalConfigOverrides) throws Exception {
        // The test URL is logged as its own line, so each page start can be found in the server
        // log.
        log.info(testURL);

        // every mutation below targets the state of the test page that owns this session
        DBSnapshotRegistry.Snapshot state = DBSnapshotRegistry.currentState();

        // a crashed test page never calls testEnd(), so close any open window first
        if (state.running) {
            // startedAt of 0 means the start was never recorded; it yields -1, and the duration is
            // then left out of the message.
            long openMs = state.startedAt > 0 ? System.currentTimeMillis() - state.startedAt : -1;
            log.error("testStart(" + testURL + "): the previous test page " + state.testURL +
                " never called testEnd" + (openMs < 0 ? "" : " (open for " + openMs + " ms)") +
                "; restoring its databases " + state.restoreDBList + " to their baseline now");
            // The nested call is allowed because static synchronized methods share the class
            // monitor, which is reentrant. It restores the earlier page's databases and default
            // database and resets the state before this page takes it over.
            testEnd(state.testURL == null ? "N/A" : state.testURL);
        }

        // The state is claimed for this page only after any stale page has been closed.
        state.testURL = testURL;
        state.running = true;
        state.startedAt = System.currentTimeMillis();

        // This is read after the stale page is closed, so it is the default as restored by that
        // testEnd.
        String defaultDatabase = AdminConsole.config.getString("sql.defaultDatabase");

        state.savedDefaultDatabase = defaultDatabase;

        if (AdminConsole.config.getBoolean("autotest.restore.db", true)) {
            // refresh this page's baselines and snapshot its default database
            try {
                // The default name is resolved to its actual database before baselines are taken.
                String pageDbName = defaultDatabase == null ? null : SQLConnectionManager.resolveDbName(defaultDatabase);
                DBSnapshotRegistry.refreshBaselines(pageDbName);
                if (pageDbName != null) {
                    // A BaselineUnavailableException in this block is expected and only logged at
                    // debug level; other failures are logged as warnings and do not stop the page
                    // from starting.
                    DBSnapshotRegistry.ensureBaseline(pageDbName, false);
                }
            } catch (DBSnapshotRegistry.BaselineUnavailableException e) {
                // an expected skip, not an error
                log.debug("testStart: " + e.getMessage());
            } catch (Exception e) {
                // not fatal to the test page, but logged so a missing baseline is traceable
                log.warn("testStart: no baseline snapshot of " + defaultDatabase +
                    " could be taken; the first write will retry, testStart will not: " + e.getMessage());
            }
        }

        // the global state mirrors its active page into config
        boolean isGlobalKey = "global".equals(DBSnapshotRegistry.currentKey());
        // Only the state keyed "global" is mirrored into config under "autotest.instance"; other
        // states are not.
        if (isGlobalKey) {
            config.put("autotest.instance.testURL", testURL);
            config.put("autotest.instance.running", "true");
            config.put("autotest.instance.restoreDBList", state.restoreDBList);
            config.put("autotest.instance.dbSnapshotFileList", state.dbSnapshotFileList);
            config.put("autotest.instance.defaultDatabase", defaultDatabase);
        }

        // The restore queue is emptied before the page's own list is added.
        state.restoreDBList.clear();
        // setUniqueList throws on a null list. Otherwise it removes duplicates from the caller's
        // list itself and returns a view that refuses later duplicates.
        snapshotDBList = SetUniqueList.setUniqueList(snapshotDBList); // uniquify
        if (snapshotDBList.size() != 0) {
            for (String dbName : snapshotDBList) {
                // remap 'isomorphic', etc to whatever the default DB actually is
                List defaultDbAliases = DataTools.buildList(
                        new String[]{"isomorphic", "default", "defaultDatabase"});
                // With default "Mysql", ["isomorphic", "orders"] becomes ["Mysql", "orders"]; if
                // no default is configured, null is queued instead.
                if (defaultDbAliases.contains(dbName)) dbName = defaultDatabase;

                state.restoreDBList.add(dbName);
            }
            // mark the listed databases for restore
            if (AdminConsole.config.getBoolean("autotest.restore.db", true)) {
                // The queue is filled even when restore is turned off, but databases are marked in
                // the registry only when the flag is on.
                snapshotDB(state.restoreDBList);
            }

            log.info("explicit snapshotDB: " + DataTools.prettyPrint(state.restoreDBList));
        }

        // A page without overrides clears those of the page before; an empty map takes the set
        // path, which does nothing.
        if (globalConfigOverrides != null) {
            setGlobalConfigOverrides(globalConfigOverrides);
        } else {
            // a page that declared no overrides must still reset to default
            clearGlobalConfigOverrides();
        }

    }

    /**
     * Ends the current test page. It restores the databases queued for it, then resets its state
     * and default database; the reset steps run in finally blocks even when the restore throws,
     * and any exception still reaches the caller.
     */
    public static synchronized void testEnd(String testURL) throws Exception {

        // Always clear global-scoped config overrides.  A null slot is a no-op.
        clearGlobalConfigOverrides();

        // Overrides are cleared before the state is looked up, so they are gone even if the
        // restore below fails.
        DBSnapshotRegistry.Snapshot state = DBSnapshotRegistry.currentState();

        try {
            log.info(testURL);

            // The restore is skipped when the flag is off or nothing was queued; the cleanup in
            // finally still runs.
            if (AdminConsole.config.getBoolean("autotest.restore.db", true) && state.restoreDBList.size() != 0) {
                log.info("autotest.restore.db flag is set, restoring database(s): " + DataTools.prettyPrint(state.restoreDBList));

                // diagnostic only
                DBSnapshotRegistry.logSchemaDrift(state.restoreDBList, testURL);

                // The restore time is measured in milliseconds and logged after it succeeds.
                long restoreStart = new Date().getTime();
                // restore the database(s) that queued up during the test (restoreDBList)
                restoreDB(state.restoreDBList);
                long restoreEnd = new Date().getTime();
                long totalRestoreTime = restoreEnd-restoreStart;
                log.info("restore complete - took: "+totalRestoreTime+"ms");
            }
        } finally {
            // always release this page's queues and owned state, even if the restore above failed
            state.restoreDBList.clear();
            // The snapshot file list is cleared together with the restore queue, so the next page
            // starts empty.
            state.dbSnapshotFileList.clear();
            // The saved default is captured before the field is nulled. setDefaultDB persists it
            // only if it differs from the current default.
            String savedDefault = state.savedDefaultDatabase;
            state.savedDefaultDatabase = null;
            state.testURL = null;
            state.running = false;
            try {
                if (savedDefault != null) {
                    setDefaultDB(savedDefault);
                }
            } finally {
                // clear the global state's mirror in config
                if ("global".equals(DBSnapshotRegistry.currentKey())) {
                    // This runs even if setDefaultDB throws, so the config mirror never outlives
                    // the page.
                    config.clearSubtree("autotest.instance");
                }
            }
        }
    }

    // Snapshot bookkeeping lives in DBSnapshotRegistry; these methods delegate to it.

    /**
     * Marks each database in the given list for restore in the current state.
     */
    public static void snapshotDB(List<String> dbList) throws Exception {
        // Every database is marked on the current page's state, not the global state.
        DBSnapshotRegistry.Snapshot state = DBSnapshotRegistry.currentState();
        for (String dbName : dbList) {
            DBSnapshotRegistry.markForRestore(state, dbName, false);
        }
    }

    /**
     * Restore all databases in the given list
     */
    public static void restoreDB(List<String> dbList) throws Exception {
        // Only the first failure is kept; later ones are dropped here. For [a, b, c] where b
        // fails, a and c are still restored and b's exception is thrown at the end.
        Exception firstError = null;
        for (String dbName : dbList) {
            try {
                restoreOneDB(dbName);
            } catch (Exception e) {
                // one database failing must not block restoring the others
                if (firstError == null) firstError = e;
            }
        }
        if (firstError != null) throw firstError;
    }

    /**
     * Restore one database: if a per-table plan and a baseline exist, reload only the planned tables from the
     * baseline; otherwise (or if that fails) fall back to the full snapshot restore.
     */
    private static void restoreOneDB(String dbName) throws Exception {
        // The baseline is fetched before the plan. If computing the plan fails, plan stays null
        // and the full restore below is used.
        Set<String> plan = null;
        DBSnapshotRegistry.Baseline baseline = DBSnapshotRegistry.getBaseline(dbName);
        try {
            plan = DBSnapshotRegistry.restoreTablePlan(dbName);
        } catch (Exception e) {
            log.warn("restore plan for " + dbName + " unavailable, restoring everything: " + e.getMessage());
        }

        // Without a plan or a baseline, the whole database is restored; null is recorded to mean
        // that every table was restored.
        if (plan == null || baseline == null) {
            SQLDriver.restoreFromSnapshot(dbName);
            DBSnapshotRegistry.noteTablesRestored(dbName, null);
            return;
        }

        // An empty plan means no table changed, so nothing is restored and nothing is recorded.
        if (plan.isEmpty()) {
            log.info("restore of " + dbName + ": no table changed since the baseline, nothing to do");
            return;
        }

        long start = System.currentTimeMillis();
        try {
            // Only the planned tables are reloaded from the baseline file; for example, a plan of
            // {orders, items} replays those two tables.
            SQLDriver.instance(dbName).restoreTablesFromSnapshot(new File(baseline.file), plan);
            log.info("restore of " + dbName + ": " + plan.size() + " table(s) replayed from the baseline in " +
                     (System.currentTimeMillis() - start) + "ms: " + plan);
            DBSnapshotRegistry.noteTablesRestored(dbName, plan);
        } catch (Exception e) {
            // a failed partial replay may have half-written any of the planned tables - the full restore is the
            // authoritative rollback
            log.warn("per-table restore of " + dbName + " failed (" + e.getMessage() + "); restoring everything", e);
            // The fallback restores everything and records it as a full restore.
            SQLDriver.restoreFromSnapshot(dbName);
            DBSnapshotRegistry.noteTablesRestored(dbName, null);
        }
    }


    /**
     * Given an ArrayList of DataSource IDs, discover the subset of those DataSources that
     * have a stale schema (i.e. the underlying database table is missing or lacks one or more native
     * columns referenced by the DataSource's fields).  Results are returned in input order.
     */
    public static RPCResponse dataSourcesNeedingRebuild(List dsList) throws Exception {
        // The data is always a list of names, possibly empty, and the status is never set to
        // failure.
        RPCResponse resp = new RPCResponse();
        List<String> needRebuild = new ArrayList<String>();
        // A null input gives an empty list, not an error.
        if (dsList == null) { resp.setData(needRebuild); return resp; }

        for (Object o : dsList) {
            // Each entry is converted with toString; null and empty names are skipped.
            String dsName = (o == null) ? null : o.toString();
            if (dsName == null || dsName.isEmpty()) continue;
            com.belvenix.datasource.DataSource ds = null;
            try {
                ds = DataSourceManager.getDataSource(dsName);
                if (ds == null) {
                    // the named DS has gone missing on the server - flag it so the client can decide.
                    needRebuild.add(dsName);
                    continue;
                }

                // DataSources that are not SQLDataSource are never flagged.
                if (!(ds instanceof SQLDataSource)) continue;

                SQLDataSource sqlDS = (SQLDataSource) ds;

                List<String> tableCols = sqlDS.getTableColumns();
                if (tableCols == null || tableCols.isEmpty()) {
                    // no table columns found - treat the table as missing, so the DS is stale
                    needRebuild.add(dsName);
                    continue;
                }

                Set<String> tableColSet = new HashSet<String>();
                // Column names are compared in lower case, so the native name "ORDER_ID" matches
                // the table column "order_id".
                for (String c : tableCols) if (c != null) tableColSet.add(c.toLowerCase());

                boolean ok = true;
                List<DSField> fields = sqlDS.getFields();
                // the fields with a column of their own in the table, by column
                Map storedColumns = sqlDS.native2DSFieldMap();
                if (fields != null) {
                    for (DSField f : fields) {
                        if (f == null) continue;
                        // Fields with custom SQL, or without a column of their own (included
                        // from another table), are not checked against the table.
                        if (f.isCustomSQL() || !storedColumns.containsValue(f.getName())) continue;
                        String nativeName = sqlDS.getColumnName(f.getName());
                        if (nativeName == null || nativeName.isEmpty()) continue;
                        // The check stops at the first missing column, so one missing column is
                        // enough to flag the DataSource.
                        if (!tableColSet.contains(nativeName.toLowerCase())) { ok = false; break; }
                    }
                }
                if (!ok) {
                    needRebuild.add(dsName);
                }
            } catch (Exception e) {
                // if we can't even inspect this DS, log and treat it as needing rebuild
                log.warn("dataSourcesNeedingRebuild: error inspecting '" + dsName +
                        "', conservatively flagging for rebuild: " + e.getMessage());
                // Any inspection error flags the DataSource, so the client errs toward rebuilding
                // it.
                needRebuild.add(dsName);
            } finally {
                DataSourceManager.free(ds);
            }
        }
        resp.setData(needRebuild);
        return resp;
    }

    /**
     * Runs the import with a fresh ValidationContext and DSRequest owned by this call. The nested
     * finally frees the request even if freeing the context throws.
     */
    public static RPCResponse importDataSources(List dsList, boolean importTestData, boolean replaceTables) throws Exception {

        // the ValidationContext's DSRequest resources are freed here once the import is done
        com.belvenix.datasource.ValidationContext vc = new com.belvenix.datasource.ValidationContext();
        DSRequest dsReq = new DSRequest();
        vc.setDSRequest(dsReq);
        try{
            return importDataSourcesWithContext(dsList, importTestData, replaceTables, vc);
        } finally {
            try {
                dsReq.setRequestStarted(true);
                vc.freeResources();
            } finally {
                dsReq.freeAllResources();
            }
        }
    }

    /**
     * Imports the listed DataSources using the given context. It may first recreate the Hibernate
     * schema, then imports with either first-pass-and-retry or a per-DataSource loop. The list
     * passed in may be changed: names can be added to it or removed from it.
     */
    public static RPCResponse importDataSourcesWithContext(List dsList, boolean importTestData, boolean replaceTables, com.belvenix.datasource.ValidationContext vc) throws Exception {
        final com.belvenix.rpc.RPCResponse result = new com.belvenix.rpc.RPCResponse();

        // In parallel test mode, replacing tables is refused unless the calling session is bound to a
        // worker schema.
        if (SQLConnectionManager.parallelWorkersActive() && replaceTables) {
            // The state string built below only describes why the session counts as unbound, for
            // the message.
            RequestContext ctx = RequestContext.getThreadLocal();
            boolean unbound = false;
            String state;
            if (ctx != null && ctx.request != null) {
                HttpSession s = ctx.request.getSession(false);
                if (s == null) {
                    state = "no-session uri=" + ctx.request.getRequestURI();
                    unbound = true;
                } else {
                    Object wid = s.getAttribute("_testWorkerSchemaId");
                    state = "session=" + s.getId() + " workerId=" + String.valueOf(wid == null ? "MISSING" : wid) +
                            " uri=" + ctx.request.getRequestURI();
                    if (wid == null) {
                        unbound = true;
                    }
                }
            } else {
                state = "no-RequestContext";
                unbound = true;
            }
            // Nothing has been imported when this throws, so refusing leaves every schema
            // untouched.
            if (unbound) {
                String msg = "Refusing importDataSources(replaceTables=true) against master isomorphic schema in parallel test mode: calling session is not bound to any worker schema ("
                        + state
                        + ").  This call would corrupt master concurrently with cloned worker schemas, producing cross-test contamination across peer workers.  Fix the test session's bindWorkerSchema wiring (typically pwRunner.bootstrapAndBind after a browser restart).";
                log.warn(msg + " dsList=" + dsList);
                throw new Exception(msg);
            }
        }

        if (replaceTables) {
            boolean atLeastOneHB = false; // some hibernate ds in the list?
            Iterator dsIter = dsList.iterator();
            while(dsIter.hasNext()) {
                String dsName = (String) dsIter.next();
                // Each name is resolved through the context, and a name it cannot resolve does not
                // count as Hibernate.
                com.belvenix.datasource.DataSource ds = vc.getType(dsName);
                if (ds != null && "hibernate".equals(ds.getType())) {
                    atLeastOneHB = true;
                }
            }
            if (atLeastOneHB) {
                // In parallel mode, the Hibernate schema is never recreated, even when tables are
                // replaced.
                if (SQLConnectionManager.parallelWorkersActive()) {
                    log.warn("importDataSourcesWithContext: parallel test mode active - skipping recreateHibernateSchema() for dsList="
                            + dsList + " (would otherwise corrupt worker schema via SchemaExport routed to it)");
                } else {
                    // log the first few callers before the hibernate schema is recreated
                    StackTraceElement[] __hbStack = new Exception().getStackTrace();
                    // Collects up to six frames of the current stack, joined with " <- ", for the
                    // warning below.
                    StringBuilder __hbCaller = new StringBuilder();
                    int __hbLim = Math.min(__hbStack.length, 6);
                    for (int __hbIdx = 0; __hbIdx < __hbLim; __hbIdx++) {
                        if (__hbIdx > 0) __hbCaller.append(" <- ");
                        __hbCaller.append(__hbStack[__hbIdx]);
                    }
                    log.warn("WORKER-PROBE recreateHibernateSchema-firing (parallelWorkersActive=false) dsList="
                            + dsList + " thread=" + Thread.currentThread().getName() + " stack=" + __hbCaller);
                    // After the schema is recreated, every Hibernate DataSource is appended to the
                    // caller's dsList, so that list must be mutable and the caller sees the added
                    // names.
                    SQLImport.recreateHibernateSchema();
                    // every hibernate DataSource must then be reimported
                    List allDSList = com.belvenix.rpc.BuiltinRPC.getDefinedDataSourcesAsList();
                    Iterator allDsIter = allDSList.iterator();
                    while(allDsIter.hasNext()) {
                        Map dsDef = (Map)allDsIter.next();
                        if ("hibernate".equals(dsDef.get("dsType")) &&
                            !dsList.contains(dsDef.get("dsName")))
                        {
                            dsList.add(dsDef.get("dsName"));
                        }
                    }
                }
            }
        }

        // Mapping example: importTestData=true and replaceTables=false give options (drop=false,
        // create=false, schemaOnly=false).
        boolean wantSchemaOnly = !importTestData;
        boolean wantDropTables = replaceTables;
        boolean wantCreateTables = replaceTables;

        SQLImport.ImportOptions importOpts = new SQLImport.ImportOptions(wantDropTables, wantCreateTables, wantSchemaOnly);

        List successful = new ArrayList();

        // Default path: a first pass over all DataSources, then a retry of the ones that failed.
        // Otherwise the per-table loop below is used.
        if (config.getBoolean("datasources.importDataSources.retryDeferredFailures", true)) {
            List<SQLImport.FailedDS> failed = new ArrayList<SQLImport.FailedDS>();
            try {
                // An exception from the first pass ends the call with status -1 and the stack
                // trace in the data; the retry is not attempted.
                SQLImport.importFirstPass(dsList, importOpts, vc, null, successful, failed, true);
            } catch (Exception connErr) {
                String exceptionStackTrace = DataTools.getStackTrace(connErr);
                String error = "There was a problem importing datasources: " + connErr.getMessage() + ".  The error report below may indicate the problem.";
                log.error(error, connErr);
                result.setStatus(-1);
                result.setData(error + "\n\n" + exceptionStackTrace);
                return result;
            }

            // Only the DataSources that still fail after the retry set the failure status.
            List<SQLImport.FailedDS> stillFailed = SQLImport.retryFailed(failed, importOpts, vc, successful);

            String message = "DataSources imported: " + successful;
            if (!stillFailed.isEmpty()) {
                result.setStatus(-1); // failure flag
                message += "\nThe following DataSources could not be imported: " + stillFailed + ".  Check the server log for details.";
            }
            result.setData(message);
            return result;
        }
        
        List failedCVE = new ArrayList();
        
          // Fallback loop: a constraint violation only defers a DataSource, while any other
          // exception ends the whole import at once, with earlier imports left in place.
          for (Iterator e = dsList.iterator(); e.hasNext();) {
              String dsName = (String) e.next();
            
            try {
                boolean processed = SQLImport.processDataSource(dsName, vc, null, importOpts);
                   if (processed) successful.add(dsName);
            } 
            catch (org.hibernate.exception.ConstraintViolationException cve) {
                failedCVE.add(dsName);
            } 
            catch (Exception ee) {
                String exceptionStackTrace = DataTools.getStackTrace(ee);
                String error = "There was a problem importing datasource '" + dsName + "'.  The error report below may indicate what the problem was.";
                log.error(error, ee);
                result.setStatus(-1); // failure flag
                result.setData(error + "\n\n" + exceptionStackTrace);
                return result;
            }
        }
       
        // Retry datasources which failed import with ConstraintViolationException
        // in process of import other datasources.
        // Only one round of retry is made.
         for(Iterator e=failedCVE.iterator();e.hasNext();){
                  String dsName=(String)e.next();
                  try{
                      // The retry uses the overload without a context, and its failures are only
                      // logged.
                      boolean processed = SQLImport.processDataSource(dsName, importOpts);
                         if (processed) successful.add(dsName);
                  }catch(Exception ee){
                      log.warn(ee);
                  }
         }

        String message = "DataSources imported: " + successful;
        // removeAll leaves only the failures in the caller's dsList; the status is not set to
        // failure on this path. For [a, b, c] with [a, c] imported, the message lists [b].
        if (successful.size() != dsList.size()) {
            dsList.removeAll(successful);
            message += "\nThe following DataSources could not be imported: " + dsList + ".  Check the server log for details.";
        }
        result.setData(message);
        return result;
    }

    /**
     * Truncates every table backing the given DataSources and then reloads each from its DataSource definition
     * via <code>SQLImport</code>.
     *
     * @throws Exception propagated from the truncate step
     */
    public static RPCResponse truncateAndImportDataSources(List dsList) throws Exception {

        // the ValidationContext's DSRequest resources are freed here once the import is done
        com.belvenix.datasource.ValidationContext vc = new com.belvenix.datasource.ValidationContext();
        // The context and request are owned and freed here in the same way as in
        // importDataSources.
        DSRequest dsReq = new DSRequest();
        vc.setDSRequest(dsReq);
        try{
            return truncateAndImportDataSourcesWithContext(dsList, vc);
        } finally {
            try {
                dsReq.setRequestStarted(true);
                vc.freeResources();
            } finally {
                dsReq.freeAllResources();
            }
        }
    }

    public static RPCResponse truncateAndImportDataSourcesWithContext(List dsList, com.belvenix.datasource.ValidationContext vc) throws Exception {
        final RPCResponse result = new RPCResponse();

        // truncate in reverse order so a referencing table is cleared before the table it references
        List reversedForTruncate = new ArrayList(dsList);
        // For [customer, order], order is truncated first. An exception from any truncate
        // propagates before anything is reloaded.
        Collections.reverse(reversedForTruncate);
        for (Iterator e = reversedForTruncate.iterator(); e.hasNext();) {
            SQLImport.truncateTable((String) e.next(), vc);
        }

        // row-only reimport: no dropping or creating tables, and data is loaded
        SQLImport.ImportOptions importOpts = new SQLImport.ImportOptions(false, false, false);
        List successful = new ArrayList();
        List failed = new ArrayList();
        for (Iterator e = dsList.iterator(); e.hasNext();) {
            String dsName = (String) e.next();
            try {
                boolean processed = SQLImport.processDataSource(dsName, vc, null, importOpts);
                if (processed) successful.add(dsName);
            } catch (Exception ee) {
                failed.add(dsName);
                log.error("truncateAndImportDataSources: failed to reimport '" + dsName + "'", ee);
            }
        }

        String message = "DataSources truncated and reimported: " + successful;
        if (!failed.isEmpty()) {
            result.setStatus(-1);
            message += "\nFailed to reimport: " + failed + ".  Check the server log for details.";
        }
        result.setData(message);
        return result;
    }

    public boolean tableExists(String tableName, String schema) throws Exception{
        // Uses the driver from the no-argument SQLDriver.instance(), not one chosen by database
        // name.
        SQLDriver sqlDriver = SQLDriver.instance();
        return sqlDriver.tableExists(tableName, schema);

    }
}
