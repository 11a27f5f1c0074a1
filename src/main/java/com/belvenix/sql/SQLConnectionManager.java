/*
 * Hands out JDBC connections by database name and takes them back. Each getter turns a null name
 * into sql.defaultDatabase, maps it through resolveDbName for parallel workers, sends
 * "::hibernate::" to the Hibernate data source, and otherwise borrows from the shared PoolManager.
 * The normal and new-connection getters first try a sandbox connection. Every connection not
 * obtained through Hibernate gets an openConnections entry, and its database name goes into
 * referencedDatabases; free() removes the entry and commits and closes the connection. When
 * monitoring is on, a daemon thread scans openConnections and force-frees connections held longer
 * than recycleMillis, and shutdownHSQLDatabases walks referencedDatabases.
 */
package com.belvenix.sql;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.interfaces.IHibernateDataSource;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.log.Logger;
import com.belvenix.naming.JNDI;
import com.belvenix.naming.JNDISearchResult;
import com.belvenix.pool.PoolManager;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.servlet.http.HttpSession;

import org.apache.commons.dbcp.PoolableConnection;
import org.hsqldb.DatabaseManager;

public class SQLConnectionManager  extends Base{

    private static Logger log = new Logger(SQLConnectionManager.class.getName());

    /**
     * Shared pool keyed by database name, used for pooled, new and unpooled borrows and for
     * invalidation; restartPoolManager swaps in a fresh one, so callers must read this field each
     * time rather than keep a reference.
     */
    public static PoolManager manager = new PoolManager("sql", new PoolableSQLConnectionFactory());

    /**
     * Decided once at class load; free() consults the Hibernate data source only when this is true
     * and hbds was actually loaded.
     */
    private static boolean haveHibernate = InterfaceProvider.exists("IHibernateDataSource");
    private static IHibernateDataSource hbds = null;
    static {
        // A failed load is logged and leaves hbds null, so the rest of the class keeps working
        // without Hibernate.
        try {
            if (haveHibernate) {
                hbds = (IHibernateDataSource) InterfaceProvider.load("IHibernateDataSource");
            }
        } catch (Exception e) {
            log.error("Unable to load Hibernate DataSource - Hibernate will not be available", e);
        }
    }
    
    /**
     * Names of every database a connection was handed out for, mapped to a fixed marker value;
     * entries are only ever added, and shutdownHSQLDatabases reads them.
     */
    public static Map referencedDatabases = Collections.synchronizedMap(new HashMap());

    /**
     * Read once at class load: it decides whether the monitor thread starts and whether tracking
     * entries carry type, time and stack trace.
     */
    protected static boolean monitorConnections = Config.getGlobal(true).getBoolean("sql.monitorOpenConnections", false);
    /**
     * Set to 0 when sql.forceConnectionClosedPeriod is unset; the monitor then closes no
     * connection.
     */
    protected static long recycleMillis = Config.getGlobal().getLong("sql.forceConnectionClosedPeriod")==null?0:Config.getGlobal().getLong("sql.forceConnectionClosedPeriod");
    /**
     * Keyed by the connection object itself; each value always holds "serverName", which free()
     * needs to invalidate a really-closed pooled connection, plus "type", "time" and "stacktrace"
     * while monitoring is on.
     */
    protected static Map<Connection, Map> openConnections = Collections.synchronizedMap(new HashMap<Connection, Map>());

    static {
        // The monitor thread starts at class load only if sql.monitorOpenConnections is true. It
        // runs as a daemon until interrupted, checking about every 2 seconds.
        if (monitorConnections ) {
            Runnable monitor = new Runnable() {
                public void run() {
                    Map localCopy = null;
                    while (true) {
                        // Copying under the map's lock lets the loop below call free(), which
                        // removes entries from openConnections, without modifying the map it
                        // iterates.
                        synchronized(openConnections) {
                            localCopy = new HashMap(openConnections);
                        }
                        long now = System.currentTimeMillis();
                        for (Iterator i = localCopy.keySet().iterator(); i.hasNext();) {
                            Connection conn = (Connection)i.next();
                            if (conn == null)
                                continue;
                            Map info = (Map)localCopy.get(conn);
                            long ms = (Long)info.get("time");
                            // For example, with recycleMillis 60000, a connection borrowed at 1000
                            // and checked at 62000 has been open 61000 ms and is closed; a period
                            // of 0 disables this branch.
                            if (recycleMillis > 0 && (now - ms) > recycleMillis) {

                                String error = "Connection '" + conn.hashCode() + "', of type '" + info.get("type") +
                                        "', borrowed by the " +
                                        "following call stack, has been open for " +
                                        "more than " + recycleMillis + "ms; it will " +
                                        "now be forcibly closed";
                                StackTraceElement[] elements  =(StackTraceElement[])info.get("stacktrace");
                                // Frames up to and including writeOpenConnectionEntry are skipped,
                                // so the logged trace begins at the getter that borrowed the
                                // connection and continues into the calling code.
                                boolean start  =  false;
                                for (int j =0; j<elements.length; j++) {
                                    if (!start && 
                                            elements[j].toString().indexOf("writeOpenConnectionEntry") != -1) {
                                        start=true;
                                    }else if (start) {
                                        error= error + "\n" + elements[j].toString();
                                    }
                                }
                                log.warn(error);
                                try {
                                    // free() commits before closing and drops the tracking entry,
                                    // so the connection is not reported again on the next pass.
                                    free(conn);
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // An interrupt during the sleep ends the thread; otherwise it scans about
                        // every 2 seconds.
                        try {
                            Thread.sleep(2000);
                        }catch (Exception e) {
                            return;
                        }
                    }

                }
            };

            Thread monitorThread = new Thread(monitor);
            // Daemon, so the monitor never keeps the JVM alive by itself.
            monitorThread.setDaemon(true);
            monitorThread.start();
        }
    }
    
     /**
      * Returns a snapshot, so callers can iterate it while other threads keep registering names.
      */
     public static List getReferencedDatabases() {
        return new ArrayList(referencedDatabases.keySet());
    }


    /**
     * Null names are ignored; repeated names collapse into one key.
     */
    private static void markAsReferenced(String dbName) {
        if (dbName == null) return;
        referencedDatabases.put(dbName, "registered");
    }

    /**
     * For each referenced database configured as hsqldb, opens a connection and shuts the database
     * down. The finally block runs once per such database and stops the HSQLDB timer. Once all are
     * shut down, every driver DriverManager returns is deregistered, not only HSQLDB's.
     */
    public static void shutdownHSQLDatabases() throws Exception {
        List referencedDatabases = getReferencedDatabases();
        boolean shutDownAny = false;
        for (Iterator i = referencedDatabases.iterator(); i.hasNext();) {
            String db = (String)i.next();
            // The type comparison ignores case, and a database with no configured type reads as ""
            // and is skipped.
            if (config.getString("sql." + db + ".database.type", "")
                        .toLowerCase().equals("hsqldb")) {
                log.info("Shutting down: " + db);
                shutDownAny = true;
                Connection conn = null;
                Statement stmt = null;
                try {
                    // This goes through the normal getter, so the name is resolved and a sandbox
                    // may apply, the same as for any caller.
                    conn = SQLConnectionManager.getConnection(db);
                    stmt = conn.createStatement();
                    // COMMIT runs before SHUTDOWN so the session's pending work is committed
                    // first; a failure in either is only logged, and the loop moves on to the next
                    // database.
                    stmt.execute("COMMIT");
                    stmt.execute("SHUTDOWN");
                } catch (Exception e) {
                    log.warn("Error shutting down: " + db, e);
                } finally {
                    if (stmt != null) try {stmt.close();} catch (Exception f) {}
                    if (conn != null) try {conn.close();} catch (Exception f) {}
                    try {
                        DatabaseManager.getTimer().shutdownImmediately();
                    } catch (Exception e) {}
                }
            }
        }
        // Drivers are deregistered only when at least one HSQLDB database was shut down.
        if (shutDownAny) {
            for (Enumeration<Driver> drivers = DriverManager.getDrivers();
              drivers.hasMoreElements();) {
                Driver driver = drivers.nextElement();
                try {
                    DriverManager.deregisterDriver(driver);
                } catch (SQLException e) {
                    log.error("Error deregistering driver " + driver, e);
                }
            }
        }
    }
    
    /**
     * The previous PoolManager is simply replaced; no call is made on it here.
     */
    public static void restartPoolManager() {
        manager = new PoolManager("sql", new PoolableSQLConnectionFactory());
    }

    /**
     * Whether requests run against per-worker copies of the databases (setting
     * sql.parallelWorkers.active); without it every name resolves to itself.
     */
    public static boolean parallelWorkersActive() {
        return config.getBoolean("sql.parallelWorkers.active", false);
    }

    /**
     * Whether a database name is one of the worker copies: it matches
     * sql.parallelWorkers.dbNamePattern (default: ends in _W and a number) and is configured.
     */
    public static boolean isRegisteredWorkerDbName(String dbName) {
        // False for a null name or when parallel workers are off, whatever the name looks like.
        if (dbName == null || !parallelWorkersActive()) return false;
        String pattern = config.getString("sql.parallelWorkers.dbNamePattern", ".*_W(\\d+)$");
        // For example, "orders_W3" matches the default pattern, but it counts only if
        // sql.orders_W3.database.type is configured.
        return dbName.matches(pattern) && config.getString("sql." + dbName + ".database.type") != null;
    }

    public static final String SESSION_DEFAULT_DB_ATTR = "_sessionDefaultDatabase";

    /**
     * The database a name stands for: with parallel workers active, the default database is
     * replaced by the one the current servlet session chose (setSessionDefaultDatabase).
     */
    public static String resolveDbName(String dbName) {
        // Only the configured default database name is rewritten: with default "main" and a
        // session that chose "main_W2", "main" becomes "main_W2" while "audit" passes through
        // unchanged.
        if (!parallelWorkersActive() || dbName == null) return dbName;
        if (!dbName.equals(config.getString("sql.defaultDatabase"))) return dbName;
        try {
            RequestContext ctx = RequestContext.getThreadLocal();
            if (ctx != null && ctx.request != null) {
                // getSession(false), so a lookup never creates a session.
                HttpSession session = ctx.request.getSession(false);
                Object attr = session == null ? null : session.getAttribute(SESSION_DEFAULT_DB_ATTR);
                if (attr instanceof String) return (String) attr;
            }
        } catch (Exception e) {
            log.debug("No session default database: " + e);
        }
        return dbName;
    }

    /**
     * Records the default database of the current servlet session (removes it for null); does
     * nothing outside a request.
     */
    public static void setSessionDefaultDatabase(String dbName) {
        try {
            RequestContext ctx = RequestContext.getThreadLocal();
            if (ctx == null || ctx.request == null) return;
            // Unlike resolveDbName, this creates the session if the request has none yet.
            HttpSession session = ctx.request.getSession(true);
            if (dbName == null) session.removeAttribute(SESSION_DEFAULT_DB_ATTR);
            else session.setAttribute(SESSION_DEFAULT_DB_ATTR, dbName);
        } catch (Exception e) {
            log.warn("setSessionDefaultDatabase failed for dbName=" + dbName, e);
        }
    }

    public static Connection getConnection() throws SQLException {
        return getConnection(null);
    }

    /**
     * Steps run in a fixed order: default name, worker resolution, Hibernate, sandbox, then the
     * pool; every connection returned should be handed back through free().
     */
    public static Connection getConnection(String serverName) throws SQLException {
        if (serverName == null) 
            serverName = (config.getString("sql.defaultDatabase"));
        serverName = resolveDbName(serverName);
        try {
            // If no name was given and sql.defaultDatabase is unset, serverName is null here, and
            // the resulting NullPointerException is wrapped by the catch below as an SQLException.
            if (serverName.equals("::hibernate::")) {
                return getHibernateConnection();
            }
            Connection sandboxConn = getSandboxConnection(serverName);
            if (sandboxConn != null) return sandboxConn;
            Connection conn = (Connection) manager.borrowObject(serverName, null);
            log.debug("Borrowed connection '" + conn.hashCode() + "'");
            // The name is registered and the connection tracked only after a successful borrow.
            markAsReferenced(serverName);
            writeOpenConnectionEntry(conn, "get", serverName);
            return conn;
        } catch (Exception e) {
            log.error("Caught exception", e);
            // An SQLException is rethrown unchanged; any other exception is replaced by an
            // SQLException carrying only its toString text.
            if (e instanceof SQLException)
                throw (SQLException)e;
            SQLException sqe  = new SQLException(e.toString());

            if (sqe != null) {
                sqe.fillInStackTrace();
                throw sqe;
            } else {
                 try {
                    throw e;
                } catch (Exception f) {
                    log.error("Failed trying to throw exception, giving up", f);
                    return null;
                }
            }
        }
    }
    
    /**
     * When a sandbox of the database is in effect (for this thread, request or session; see
     * DBSandbox) and sandboxes are not turned off (sql.sandbox.enabled), a new connection to that
     * sandbox, which free() closes; otherwise null.
     */
    private static Connection getSandboxConnection(String serverName) throws Exception {
        // A name that is itself a sandbox is never redirected again, and sql.sandbox.enabled=false
        // turns redirection off.
        if (DBSandbox.isASandbox(serverName) || !config.getBoolean("sql.sandbox.enabled", true)) return null;
        String sandboxName = DBSandbox.getPrevailingSandboxName(serverName);
        if (sandboxName == null) return null;
        // Opened through DBSandbox, not borrowed from the pool.
        Connection conn = DBSandbox.openSandboxConnection(serverName, sandboxName);
        log.debug("Connection '" + conn.hashCode() + "' of " + serverName + " goes to sandbox " + sandboxName);
        markAsReferenced(sandboxName);
        writeOpenConnectionEntry(conn, "sandbox", sandboxName);
        return conn;
    }

    /**
     * A second entry for the same connection replaces the first; "serverName" is recorded whether
     * or not monitoring is on.
     */
    private static void writeOpenConnectionEntry(Connection conn, String type, String serverName) {
        Map openConnEntry = new HashMap();
        openConnEntry.put("serverName", serverName);
        if (monitorConnections) {
            openConnEntry.put("type", type);
            openConnEntry.put("time", System.currentTimeMillis());
            openConnEntry.put("stacktrace", Thread.currentThread().getStackTrace());
        }
        openConnections.put(conn, openConnEntry);
    }

    public static Connection getNewConnection() throws SQLException {
        return getNewConnection(null);
    }

    /**
     * Same path as getConnection, but the pool is asked for a fresh object via borrowNewObject.
     */
    public static Connection getNewConnection(String serverName) throws SQLException {
        if (serverName == null) 
            serverName = (config.getString("sql.defaultDatabase"));
        serverName = resolveDbName(serverName);
        try {
            if (serverName.equals("::hibernate::")) {
                return getHibernateConnection();
            }
            Connection sandboxConn = getSandboxConnection(serverName);
            if (sandboxConn != null) return sandboxConn;

            Connection conn = (Connection) manager.borrowNewObject(serverName);
            markAsReferenced(serverName);
            writeOpenConnectionEntry(conn, "getNew", serverName);
            return conn;
        } catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException)e;
            SQLException sqe  = new SQLException(e.toString());
            sqe.fillInStackTrace();
            throw sqe;
        }
    }
    
    public static Connection getUnpooledConnection() throws SQLException {
        return getUnpooledConnection(null);
    }

    /**
     * Same resolution as getConnection but with no sandbox step; the connection comes from
     * borrowUnpooledObject.
     */
    public static Connection getUnpooledConnection(String serverName) throws SQLException {
        if (serverName == null) 
            serverName = (config.getString("sql.defaultDatabase"));
        serverName = resolveDbName(serverName);
        try {
            if (serverName.equals("::hibernate::")) {
                return getHibernateConnection();
            }
            Connection conn = (Connection) manager.borrowUnpooledObject(serverName);
            log.debug("Borrowed UNPOOLED connection '" + conn.hashCode() + "'");
            markAsReferenced(serverName);
            writeOpenConnectionEntry(conn, "getUnpooled", serverName);
            return conn;
        } catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException)e;
            SQLException sqe  = new SQLException(e.toString());
            sqe.fillInStackTrace();
            throw sqe;
        }
        
    }   

    public static void freeConnection(Connection conn) throws SQLException {
        free(conn);
    }
    
    public static void free(Connection conn) throws SQLException {
        free(conn, false);
    }
    
    /**
     * Returns quietly for null; after the Hibernate step, any failure is logged rather than
     * thrown.
     */
    public static void free(Connection conn, boolean reallyClose) throws SQLException {
        
        if (conn == null) return;
        
        // A static Hibernate connection is released through Hibernate first and then still goes
        // through the commit and close below; an error in this step is rethrown as an SQLException
        // with only its message.
        if (haveHibernate && hbds != null)
            try {
                if (hbds.isStaticHibernateConnection(conn)) {
                    hbds.freeStaticConnection(conn);
                }
            } catch (Exception e) {
                throw new SQLException(e.getMessage());
            }

        try {
            // When auto-commit is off, pending work is committed, not rolled back, before the
            // connection goes back.
            if (!conn.isClosed() && conn.getAutoCommit() == false)
                conn.commit();

            int hashCode = -1;
            Object serverName = null;
            // A connection with no tracking entry makes the lookup fail; that is ignored and
            // leaves serverName null.
            try {
                hashCode = conn.hashCode();
                serverName = openConnections.get(conn).get("serverName");
            } catch (Exception e) {}
            try {
                openConnections.remove(conn);            
            } catch (Exception e) {
                log.warn("Unable to remove connection from list.  Is the connection already closed?", e);
            }
            if (!conn.isClosed()) {
                String cName = conn.getClass().getSimpleName();
                if (cName == null || "".equals(cName)) {
                    cName = "connection";
                }
                log.debug("About to close " + cName + " with hashcode \"" + hashCode + "\"");
                if (!(conn instanceof PoolableConnection && reallyClose))
                    conn.close();
                // For a dbcp PoolableConnection, close() returns it to the pool. With reallyClose
                // it is not returned; the physical connection is closed instead and the pool entry
                // is invalidated under the server name recorded at borrow time.
                if (conn instanceof PoolableConnection && reallyClose) {
                	log.debug("Really closing and invalidating PoolableConnection with hashcode \"" + hashCode + "\"");
                	((PoolableConnection)conn).reallyClose();
                    if (manager != null) 
                        manager.invalidateObject(serverName, conn);
                    conn = null;
                }
            } else {
                log.debug("Connection " + hashCode + " was already closed when we came to free it");
            }
        } catch (Exception e) {
            log.error("Error attempting to commit and close a connection", e);
        }
            
    }

    /**
     * Lists configured databases first, then JNDI DataSources, each name once and in discovery
     * order.
     */
    public static List getDefinedDatabaseNames() {
        List result = new ArrayList();
        Config dbConfig = config.getSubtree("sql");

        for (Iterator i = dbConfig.keySet().iterator(); i.hasNext();) {
            String key = (String)i.next();

            
            // Keys are relative to the "sql" subtree, so "main.database.type" yields "main".
            int index  = key.indexOf(".database.type");
            if (index != -1) {
                String dbName =  key.substring(0, index);
                if (!result.contains(dbName))
                    result.add(dbName);
            }       
        }

        // JNDI auto-detection is on unless sql.jndi.autoDetect is false; only the roots listed in
        // sql.jndi.autoDetectRoots are searched.
        if (config.getBoolean("sql.jndi.autoDetect",true)) {          
            List contextRoots = config.getList("sql.jndi.autoDetectRoots", new ArrayList());
            List allSearchResults = new ArrayList();
            for (Iterator contextRootIterator = contextRoots.iterator();contextRootIterator.hasNext(); ) {
                String contextRoot = (String)contextRootIterator.next();
          
                log.info("Autodetecting datasources at JNDI root: " + contextRoot);
                // "__root__" stands for the empty name, that is, the top of the naming context.
                if (contextRoot.equals("__root__"))  {
                    contextRoot = "";
                }
                List searchResult = null;
                try {
                    searchResult = JNDI.searchTreeForClass(contextRoot, javax.sql.DataSource.class);
                } catch (NamingException ne) {
                    // A naming failure at one root is logged and the search moves on to the
                    // remaining roots.
                    log.warn("Failure during JNDI datasource autoDetection: " + ne.getMessage());
                }
                DataTools.addAll(allSearchResults, searchResult);
            }

            for (Iterator searchResultIterator = allSearchResults.iterator(); searchResultIterator.hasNext(); ) {
                JNDISearchResult sr = (JNDISearchResult)searchResultIterator.next();
                String path = sr.getPath();
                if (!result.contains(path)) {
                    log.info("Auto-discovered JNDI DataSource: " + path);
                    result.add(path);
                }
            }
        }

        return result;
    }
    
    /**
     * Connections from here are neither tracked in openConnections nor recorded in
     * referencedDatabases.
     */
    public static Connection getHibernateConnection() throws Exception {
        return hbds.getStaticConnection();
    }

}
