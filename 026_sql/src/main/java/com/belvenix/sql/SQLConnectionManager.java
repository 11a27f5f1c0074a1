package com.belvenix.sql;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.interfaces.IHibernateDataSource;
import com.belvenix.interfaces.ISQLConnectionManager;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.log.Logger;
import com.belvenix.naming.JNDI;
import com.belvenix.naming.JNDISearchResult;
import com.belvenix.pool.ObjectPoolManager;
import com.belvenix.util.DataTools;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.hsqldb.DatabaseManager;

/**
 * Hands out JDBC connections from DBCP, Hikari or Hibernate, tracks each one until freed, and
 * applies worker-mode name routing and optional wrapping.
 */
public class SQLConnectionManager extends Base implements ISQLConnectionManager {

	private static Logger log = new Logger(SQLConnectionManager.class.getName());
	private static Config config = Config.getGlobal();
	
	private static ObjectPoolManager<Connection> manager;
	
	private static boolean haveHibernate;
	private static IHibernateDataSource hbds = null;
	
	public static Map referencedDatabases;

	// Optional rewrite of a declared database name to a worker-specific pool name.
	// Null means pass-through.
	private static volatile java.util.function.Function<String, String> dbNameResolver = null;
	// Per-thread resolved database name, set by bindToCurrentWorker for the duration of a task.
	private static final ThreadLocal<String> dbNameOverride = new ThreadLocal<>();
	// Enables worker-mode routing in this JVM (see setParallelWorkersActive).
	private static volatile boolean parallelWorkersActive = false;
	// Optional probe invoked by parallelWorkersActive() before the flag is re-read.
	private static volatile java.util.function.BooleanSupplier leaseLivenessCheck = null;
	// Decides which database names are registered worker pools.
	private static volatile java.util.function.Predicate<String> workerDbNameMatcher = null;

	public static int _testDoubleFreesDetected = 0;

	// Shared state for overlapping withWrapDisabled calls, guarded by wrapLock.
	private static final Object wrapLock = new Object();
	private static int wrapDisabledDepth = 0;
	private static Object wrapPrevValue = null;

	/**
	 * Install the rewrite function consulted by resolveDbName. It receives a declared
	 * database name and returns the pool name to use. Pass null to disable rewriting.
	 */
	public static void setDbNameResolver(java.util.function.Function<String, String> resolver) {
		dbNameResolver = resolver;
	}

	/**
	 * Return the effective database name to use against the pool. Priority:
	 * <ol>
	 *   <li>{@code dbNameOverride}: set by bindToCurrentWorker for the current thread, applied to the default database name.</li>
	 *   <li>{@code dbNameResolver}: installed via setDbNameResolver.</li>
	 *   <li>Pass-through.</li>
	 * </ol>
	 * <p>When {@link #parallelWorkersActive()} is false, the name is always returned unchanged.
	 */
	public static String resolveDbName(String dbName) {
		if (!parallelWorkersActive()) return dbName;
		// Only the configured default name picks up the thread override. Other names fall through,
		// and a null name comes back null.
		if (dbName != null && dbName.equals(config.getString("sql.defaultDatabase"))) {
			String override = dbNameOverride.get();
			if (override != null) return override;
		}
		java.util.function.Function<String, String> r = dbNameResolver;
		if (r == null || dbName == null) return dbName;
		return r.apply(dbName);
	}

	/**
	 * Wrap a Runnable so it executes with the current thread's resolved default database
	 * bound to {@code dbNameOverride} for the duration of the Runnable.
	 *
	 * <p>When worker routing is not active, or the default database resolves to null,
	 * returns the Runnable unchanged.
	 */
	public static Runnable bindToCurrentWorker(Runnable r) {
		if (!parallelWorkersActive()) return r;
		// Capture the resolved default database name on the calling thread
		String resolved = resolveDbName(config.getString("sql.defaultDatabase"));
		if (resolved == null) return r;
		return () -> {
			// The previous value is restored rather than simply cleared. This lets bindings nest,
			// and it keeps a pooled thread from carrying this override into its next task.
			String prev = dbNameOverride.get();
			dbNameOverride.set(resolved);
			try { r.run(); }
			finally {
				if (prev == null) dbNameOverride.remove();
				else dbNameOverride.set(prev);
			}
		};
	}

	/**
	 * Value-returning counterpart to {@link #bindToCurrentWorker(Runnable)}.
	 */
	public static <V> java.util.concurrent.Callable<V> bindToCurrentWorker(java.util.concurrent.Callable<V> c) {
		if (!parallelWorkersActive()) return c;
		String resolved = resolveDbName(config.getString("sql.defaultDatabase"));
		if (resolved == null) return c;
		return () -> {
			String prev = dbNameOverride.get();
			dbNameOverride.set(resolved);
			try { return c.call(); }
			finally {
				if (prev == null) dbNameOverride.remove();
				else dbNameOverride.set(prev);
			}
		};
	}

	/**
	 * @return true when a {@link #setDbNameResolver} function has been installed.
	 */
	public static boolean isResolverActive() { return dbNameResolver != null; }

	/**
	 * Installs a liveness probe that {@link #parallelWorkersActive()} invokes on every call
	 * while worker routing is active. Its return value is not used; the flag is re-read
	 * after the probe runs.
	 */
	public static void setLeaseLivenessCheck(java.util.function.BooleanSupplier check) {
		leaseLivenessCheck = check;
	}

	/**
	 * Enables or disables worker-mode database routing in this JVM.
	 */
	public static void setParallelWorkersActive(boolean active) {
		parallelWorkersActive = active;
	}

	/**
	 * @return true when worker routing is in effect. If a liveness probe is installed
	 *         (see {@link #setLeaseLivenessCheck}), it is run before the flag is re-read.
	 */
	public static boolean parallelWorkersActive() {
		// The flag is read twice. A probe that turns routing off through setParallelWorkersActive
		// therefore takes effect on this same call. The probe's own return value is ignored.
		if (!parallelWorkersActive) return false;
		java.util.function.BooleanSupplier check = leaseLivenessCheck;
		if (check != null) check.getAsBoolean();
		return parallelWorkersActive;
	}

	/**
	 * Installs the predicate that decides whether a database name is a registered
	 * worker pool (see {@link #isRegisteredWorkerDbName}).
	 */
	public static void setWorkerDbNameMatcher(java.util.function.Predicate<String> matcher) {
		workerDbNameMatcher = matcher;
	}

	/**
	 * @return true when {@code dbName} is recognized as a worker pool by the matcher
	 *         installed via {@link #setWorkerDbNameMatcher}. Returns false when the name
	 *         is null, worker routing is inactive, or no matcher is installed.
	 */
	public static boolean isRegisteredWorkerDbName(String dbName) {
		if (dbName == null) return false;
		if (!parallelWorkersActive()) return false;
		java.util.function.Predicate<String> matcher = workerDbNameMatcher;
		return matcher != null && matcher.test(dbName);
	}

	static
	{
            // The DBCP manager is built only when Hikari is off or devenv is on. Otherwise it
            // stays null, and free checks for that before invalidating.
            if (!config.getBoolean("sql.pool.useHikari",false) || config.getBoolean("devenv", false))
			    manager = new ObjectPoolManager("sql", new PoolableSQLConnectionFactory());

		try {
			// When hibernate isn't configured, don't bother warning about it!
			boolean suppressWarning = config.getBoolean("suppress.hibernate.missing.warning", true);
			// Passing !suppressWarning means the missing-interface warning is logged only when
			// suppression is turned off.
			haveHibernate = InterfaceProvider.exists("IHibernateDataSource", !suppressWarning);
			if (haveHibernate) hbds = (IHibernateDataSource) InterfaceProvider.load("IHibernateDataSource");
		} catch (Exception e) {
			haveHibernate = false;
			log.error("Unable to load Hibernate DataSource - Hibernate will not be available", e);
		}

		// Wire worker-mode env injection into ISCSystem: when worker routing resolves the
		// default database to a different name, child processes get SC_WORKER_DEFAULT_DB
		// set to the resolved name.
		com.belvenix.util.ISCSystem.setEnvInjector(envp -> {
			if (!parallelWorkersActive()) return envp;
			String defaultDb = config.getString("sql.defaultDatabase");
			if (defaultDb == null) return envp;
			String resolved = resolveDbName(defaultDb);
			// Only inject when the default database resolves to a different name
			if (resolved == null || resolved.equals(defaultDb)) return envp;
			String injection = "SC_WORKER_DEFAULT_DB=" + resolved;
			if (envp == null) {
				// Merge parent env + injection so the inherited environment is kept
				java.util.Map<String, String> parentEnv = System.getenv();
				java.util.List<String> envList = new java.util.ArrayList<>(parentEnv.size() + 1);
				for (java.util.Map.Entry<String, String> e : parentEnv.entrySet()) {
					envList.add(e.getKey() + "=" + e.getValue());
				}
				envList.add(injection);
				return envList.toArray(new String[0]);
			}
			// The caller's array is copied, not modified, and the injection is always the last
			// entry.
			String[] out = new String[envp.length + 1];
			System.arraycopy(envp, 0, out, 0, envp.length);
			out[envp.length] = injection;
			return out;
		});

		referencedDatabases = new ConcurrentHashMap();
	}

	public static void shutdownHSQLDatabases() throws Exception {

        // This local list is a copy of the referenced-name keys. getConnection below calls
        // markAsReferenced, which writes to the shared map, so iterating the map itself here could
        // fail with a ConcurrentModificationException.
        List referencedDatabases = getReferencedDatabases();
		Iterator dbIterator = referencedDatabases.iterator();
		boolean hsqlFound = false;
		while (dbIterator.hasNext()) {

			String db = (String) dbIterator.next();
			if (DBType.forDb(db) == DBType.HSQLDB) {
				hsqlFound = true;
				log.info("Shutting down: " + db);
				Connection conn = null;
				Statement stmt = null;
				try {
					conn = getConnection(db);
					stmt = conn.createStatement();
					stmt.execute("COMMIT");
					stmt.execute("SHUTDOWN");
				} catch (Exception e) {
					log.warn("Error shutting down: " + db, e);
				} finally {
					if (stmt != null) try { stmt.close(); } catch (Exception e) {}
					if (conn != null) try { conn.close(); } catch (Exception e) {}

					try { DatabaseManager.getTimer().shutdownImmediately(); } catch(Exception e) {}
				}
			}
		}

		// Once every HSQLDB database has been shut down, only the HSQLDB driver is deregistered.
		if (hsqlFound) {
			Enumeration<Driver> drivers = DriverManager.getDrivers();
			while (drivers.hasMoreElements()) {
				Driver driver = drivers.nextElement();
				if (!driver.getClass().getName().startsWith("org.hsqldb.")) continue;
				try {
					DriverManager.deregisterDriver(driver);
				} catch (SQLException e) {
					log.error("Error deregistering driver " + driver, e);
				}
			}
		}
	}

	public static void restartPoolManager() throws Exception {
		// The driver config cache is purged before the new manager and factory are created.
		SQLDriver.purgeSqlConfig();
		if (manager != null) manager.close();
		manager = new ObjectPoolManager("sql", new PoolableSQLConnectionFactory());
	}

	// ---------------------------------------------------------------------------------
	//
	//  Session-default DB scoping.
	//
	//  `getDefaultDatabaseName()` returns: session override > global default
	//  (`sql.defaultDatabase`).
	// ---------------------------------------------------------------------------------
	public static final String SESSION_DEFAULT_DB_ATTR = "_sessionDefaultDatabase";

	/**
	 * Accessor for the effective default database name.
	 * Returns the servlet-session override (set via {@link #setSessionDefaultDatabase})
	 * when one is present; falls back to {@code sql.defaultDatabase} from config.
	 */
	public static String getDefaultDatabaseName() {
		try {
			com.belvenix.servlet.RequestContext ctx =
				com.belvenix.servlet.RequestContext.getThreadLocal();
			if (ctx != null && ctx.request != null) {
				// getSession(false) keeps a read from creating a session. Attributes that are not
				// Strings are ignored.
				jakarta.servlet.http.HttpSession session = ctx.request.getSession(false);
				if (session != null) {
					Object attr = session.getAttribute(SESSION_DEFAULT_DB_ATTR);
					if (attr instanceof String) {
						return (String) attr;
					}
				}
			}
		} catch (Exception e) {
			// Fall through to global — never let session lookup break a connection call.
		}
		return config.getString("sql.defaultDatabase");
	}

	/**
	 * Run {@code body} with {@code sql.wrapConnections} set to {@code false} for the duration,
	 * then restore the prior value (or remove it if it wasn't set). When a snapshot run is in
	 * progress and {@code autotest.restore.db} is enabled, each of {@code touchedDbNames} not
	 * already queued for restore is marked for restore.
	 */
	public static void withWrapDisabled(java.util.Collection<String> touchedDbNames, Runnable body) throws Exception {
		// The value seen by the first of any overlapping callers is saved, and the last to finish
		// restores it.
		synchronized (wrapLock) {
			Object prevWrap = config.get("sql.wrapConnections");
			if (wrapDisabledDepth++ == 0) wrapPrevValue = prevWrap;
			// This changes the shared config, so other threads reading sql.wrapConnections while body
			// runs also see false.
			config.put("sql.wrapConnections", Boolean.FALSE);
		}
		try {
			body.run();
		} finally {
			// The nested finally restores sql.wrapConnections even if snapshot bookkeeping throws.
			// A failed markForRestore is logged, and the remaining names are still processed.
			try {
				if (touchedDbNames != null) {
					DBSnapshotRegistry.Snapshot state = DBSnapshotRegistry.currentState();
					if (state != null && state.running
							&& config.getBoolean("autotest.restore.db", true)) {
						for (String dbName : touchedDbNames) {
							if (dbName == null) continue;
							// Skip databases already queued for restore
							if (state.restoreDBList.contains(dbName)) continue;
							try {
								DBSnapshotRegistry.markForRestore(state, dbName, true);
							} catch (Exception e) {
								log.warn(
									"withWrapDisabled: re-baseline of " + dbName
										+ " for testEnd-restore failed",
									e
								);
							}
						}
					}
				}
			} finally {
				synchronized (wrapLock) {
					if (--wrapDisabledDepth == 0) {
						if (wrapPrevValue == null) config.remove("sql.wrapConnections");
						else config.put("sql.wrapConnections", wrapPrevValue);
						wrapPrevValue = null;
					}
				}
			}
		}
	}

	/**
	 * Stores a session-scoped default database name on the current servlet session
	 * (creating the session if needed), or removes it when {@code dbName} is null.
	 * Does nothing when there is no current request.
	 */
	public static void setSessionDefaultDatabase(String dbName) {
		try {
			com.belvenix.servlet.RequestContext ctx =
				com.belvenix.servlet.RequestContext.getThreadLocal();
			if (ctx == null || ctx.request == null) return;
			// A session is created even when only removing the attribute.
			jakarta.servlet.http.HttpSession session = ctx.request.getSession(true);
			if (dbName == null) {
				session.removeAttribute(SESSION_DEFAULT_DB_ATTR);
			} else {
				session.setAttribute(SESSION_DEFAULT_DB_ATTR, dbName);
			}
		} catch (Exception e) {
			log.warn("setSessionDefaultDatabase failed for dbName=" + dbName, e);
		}
	}

	public static java.sql.Connection getConnection() throws SQLException {
		return getConnection(null);
	}

	public static java.sql.Connection getConnection(String serverName) throws SQLException {

		java.sql.Connection conn = null;
		// The default is chosen first, then resolved. The "::hibernate::" test and the pool lookup
		// both see the resolved name. With no default configured, serverName is null, the equals
		// call throws inside the try, and the caller gets a SQLException.
		if (serverName == null) serverName = getDefaultDatabaseName();
		// Apply worker-mode rewrite; every branch below uses the resolved name.
		serverName = resolveDbName(serverName);
		try {
			if(serverName.equals("::hibernate::"))
				conn = SQLConnectionManager.getHibernateConnection();
			else if (config.getBoolean("sql.pool.useHikari", false)) {
				conn = HikariConnectionManager.getConnection(serverName);
				// If Hikari returns null, no entry is written and wrapIfRequired returns null, so
				// this method returns null instead of throwing.
				if (conn == null)
					log.warn("Failed to borrow connection for dbName '"+serverName+"' from Hikari - " +
							"returned connection was null");
				else
					log.debug(
							"Borrowed connection '"+conn.hashCode()+"' of type "+
							conn.getClass().getCanonicalName()+" from Hikari");
			}
			else {
				conn = (java.sql.Connection)manager.borrowObject(serverName);
				log.debug("Borrowed connection '"+conn.hashCode()+"' from DBCP");
			}
			// The tracking entry is keyed by the connection as borrowed, before wrapIfRequired
			// replaces it, and it records the resolved name.
			markAsReferenced(serverName);
			writeOpenConnectionEntry(conn, "get", serverName);
			return wrapIfRequired(serverName, conn);
		}
		catch (Exception e) {
			log.error("Caught exception while trying to obtain connection to server: "+serverName,e);
			if (e instanceof SQLException) {
				throw (SQLException)e;
			} else {
				SQLException sqe = new SQLException(e.toString());
				if (sqe != null) {
					sqe.fillInStackTrace();
					throw sqe;
				} else {
					try { throw e;} catch (Exception e2) {
						log.error("Failed trying to throw exception, giving up",e2);
						return null;
					}
				}
			}
		}
	}

	public static java.sql.Connection wrapIfRequired(String serverName, java.sql.Connection conn) {
		if (conn == null) return null;
		// Wrap in dev mode (unless sql.wrapConnections is false), or when sandboxing is
		// enabled for this database and not disabled globally. Sandboxes themselves are
		// never wrapped.
		boolean wrapConnection = false;
		if (config.getBoolean("devenv", false) && config.getBoolean("sql.wrapConnections", true)) {
			wrapConnection = true;
		} else if (config.getBoolean("sql." + serverName + ".sandbox.enabled", false)
				   && config.getBoolean("sql.sandbox.enabled", true)) {
			wrapConnection = true;
		}
		if (DBSandbox.isASandbox(serverName))
			wrapConnection = false;
		// Registered worker pools are wrapped only for MySQL/MariaDB, and then always in dev mode.
		if (isRegisteredWorkerDbName(serverName)) {
			DBType workerType = null;
			try {
				workerType = DBType.forDb(serverName);
			} catch (Exception e) {}
			if (workerType != DBType.MySQL && workerType != DBType.MariaDB) {
				wrapConnection = false;
			} else if (config.getBoolean("devenv", false)) {
				wrapConnection = true;
			}
		}
		if (wrapConnection) {
			String schemaName = config.getString(
				"sql." + serverName + ".driver.databaseName");
			WrappedConnection wc = new WrappedConnection(serverName, schemaName);
			conn = (java.sql.Connection) wc.wrap(conn);
		}
		// A non-worker database whose "_W0" copy is a registered worker pool is a master;
		// MySQL/MariaDB master connections are wrapped in a MasterWriteGuard.
		if (parallelWorkersActive() && serverName != null && !isRegisteredWorkerDbName(serverName)) {
			java.util.function.Predicate<String> matcher = workerDbNameMatcher;
			// For example, "orders" counts as a master when the matcher accepts "orders_W0". The
			// guard wraps outside any WrappedConnection applied above.
			boolean isDuplicatedMaster = matcher != null && matcher.test(serverName + "_W0");
			if (isDuplicatedMaster) {
				DBType t = null;
				try {
					t = DBType.forDb(serverName);
				} catch (Exception e) {}
				if (t == DBType.MySQL || t == DBType.MariaDB) {
					conn = (java.sql.Connection) new MasterWriteGuard(serverName).wrap(conn);
				}
			}
		}
		return conn;
	}

	private static void writeOpenConnectionEntry(java.sql.Connection conn, String type, String serverName) {
		if (conn == null) return;
		Map openConnEntry = new HashMap();
		openConnEntry.put("serverName", serverName);
		// Every entry carries serverName, which getOpenConnectionCount and free rely on. Type,
		// time and stack trace are recorded only while monitoring is on.
		if (monitorConnections) {
			openConnEntry.put("type", type);
			openConnEntry.put("time", System.currentTimeMillis());
			openConnEntry.put("stacktrace", Thread.currentThread().getStackTrace());
		}
		openConnections.put(conn, openConnEntry);		
	}

	public static java.sql.Connection getNewConnection() throws SQLException {
		return getNewConnection(null);
	}

	public static java.sql.Connection getNewConnection(String serverName) throws SQLException {
		if (serverName == null) serverName = getDefaultDatabaseName();
		serverName = resolveDbName(serverName);
        try {
			java.sql.Connection conn = null;
            if(serverName.equals("::hibernate::")) {
                conn = getHibernateConnection();
            } else if (config.getBoolean("sql.pool.useHikari",false)) {
				conn = HikariConnectionManager.getConnection(serverName);
				// Unlike getConnection, a null Hikari connection here fails at hashCode and
				// surfaces as a SQLException.
				log.debug("Borrowed connection '"+conn.hashCode()+"' of type "+
						conn.getClass().getCanonicalName()+" from Hikari for getNewConnection()");
			} else conn = (java.sql.Connection)manager.borrowNewObject(serverName);
			markAsReferenced(serverName);
			writeOpenConnectionEntry(conn, "getNew", serverName);
			return wrapIfRequired(serverName, conn);
		} catch (Exception e) {
			if (e instanceof SQLException) throw (SQLException)e;
			SQLException sqe = new SQLException(e.toString());
			sqe.fillInStackTrace();
			throw sqe;
		}
	}

	public static java.sql.Connection getUnpooledConnection() throws SQLException {
		return getUnpooledConnection(null);
	}

	public static java.sql.Connection getUnpooledConnection(String serverName) throws SQLException {
		if (serverName == null) serverName = getDefaultDatabaseName();
		serverName = resolveDbName(serverName);
		try {
			java.sql.Connection conn = null;
			if(serverName.equals("::hibernate::"))
				conn = SQLConnectionManager.getHibernateConnection();
			else if (config.getBoolean("sql.pool.useHikari",false)) {
				conn = HikariConnectionManager.getConnection(serverName);
				log.debug("Borrowed connection '"+conn.hashCode()+"' of type "+
						conn.getClass().getCanonicalName()+" from Hikari for getUnpooledObject()");
			}
			else {
				conn = (java.sql.Connection)manager.borrowUnpooledObject(serverName);
				log.debug("Borrowed UNPOOLED connection '"+conn.hashCode()+"' from DBCP");
			}
			markAsReferenced(serverName);
			writeOpenConnectionEntry(conn, "getUnpooled", serverName);
			return wrapIfRequired(serverName, conn);
		} catch (Exception e) {
			if (e instanceof SQLException) throw (SQLException)e;
			SQLException sqe = new SQLException(e.toString());
			sqe.fillInStackTrace();
			throw sqe;
		}
	}

	public static void freeConnection(java.sql.Connection conn) throws SQLException
	{
		free(conn);
	}

	public static void free(java.sql.Connection conn) throws SQLException
	{
		free(conn,false);
	}

	public static void free(java.sql.Connection conn, boolean reallyClose) throws SQLException
	{
		if (conn == null) return;

		//Commit on connection.
		try {
			// Pending work is committed and autocommit is restored before close, because close
			// hands a pooled connection back for reuse. Failures are ignored.
			if (!conn.isClosed() && !conn.getAutoCommit()) {
				conn.commit();
				conn.setAutoCommit(true);
			}
		} catch (Exception e) {
			//Whatever; just being thorough.
		}

		if (haveHibernate) {
			try {
				// If the Hibernate helper throws, free exits with a SQLException and the close
				// below is skipped.
				if (hbds.isStaticHibernateConnection(conn)) hbds.freeStaticConnection(conn);
			} catch (Exception e) { throw new SQLException(e.getMessage()); }
		}

		// Only call close on connections that aren't closed already!
		try {
			// The hash code is captured before close so that later log lines can still identify
			// the connection.
			int hashCode = -1;
			String serverName = null;
			try {
				hashCode = conn.hashCode();
				//This lookup fails for connections that aren't tracked, so
				//we allow it to fail rather than failing out in those cases
				serverName = (String)openConnections.get(conn).get("serverName");
			} catch (Exception e) { }
			try {
				openConnections.remove(conn);
			} catch (Exception e) {
				log.warn("Unable to remove connection from list.  Is the connection already closed?", e);
			}
			if (!conn.isClosed()) {
				String cName = conn.getClass().getSimpleName();
				if (cName == null || ("").equals(cName)) cName = "connection";
				log.debug("About to close "+cName+" with hashcode \""+hashCode+"\"");
					// For a pooled connection, close returns it to the pool. With reallyClose it is
					// not returned; reallyClose discards the physical connection instead.
					if (!(conn instanceof org.apache.commons.dbcp.PoolableConnection && reallyClose))
						conn.close();
					if (conn instanceof org.apache.commons.dbcp.PoolableConnection && reallyClose) {
						log.debug("Really closing and invalidating PoolableConnection with hashcode \""+hashCode+"\"");
						((org.apache.commons.dbcp.PoolableConnection)conn).reallyClose();
						//Also invalidate the object in the pool.
						if (manager != null) manager.invalidateObject(serverName, conn);
						conn = null;
					} else {
						if (reallyClose && config.getBoolean("sql.pool.useHikari",false)) {
							log.debug("Really closing and invalidating HikariProxyConnection " +
									"with hashcode \""+hashCode+"\"");
							HikariConnectionManager.evictConnection(serverName, conn);
						}
					}
			} else {
				// A second free of the same connection lands here rather than closing it twice.
				_testDoubleFreesDetected++;
				log.debug("Connection "+hashCode+" was already closed when we came to free it");
			}
		} catch (Exception e) {
			log.error("Error attempting to commit and close a connection", e);
		}
	}

	public static List getReferencedDatabases() {
		// Callers get a snapshot list. Changes to it do not affect the registered set.
		return new ArrayList(referencedDatabases.keySet());
	}

	private static void markAsReferenced(String dbName) {

		if (dbName == null) return;
		// Only the keys are used. The value is a constant marker.
		referencedDatabases.put(dbName, "registered");
	}

    public static List getDefinedDatabaseNames()
	{
		List result = new ArrayList();

		Config dbConfig = config.getSubtree("sql");
		Iterator i = dbConfig.keySet().iterator();
		while (i.hasNext()) {
			String key = (String)i.next();
			// For example, the key "mydb.database.type" under the sql subtree yields "mydb".
			// Config names come first, then JNDI paths not already listed.
			int index = key.indexOf(".database.type");
			if (index != -1) {
				String dbName = key.substring(0, index);
				if (!result.contains(dbName)) {
					result.add(dbName);
				}
			}
		}

		if (config.getBoolean("sql.jndi.autoDetect", true)) {
			List contextRoots = config.getList("sql.jndi.autoDetectRoots", new ArrayList<String>());
			List l = new ArrayList();
			Iterator k = contextRoots.iterator();
			while (k.hasNext()) {
				String contextRoot = (String)k.next();
				log.info("Autodetecting datasources at JNDI root: " + contextRoot);
				// "__root__" in config stands for the empty context name.
				if (contextRoot.equals("__root__")) contextRoot = "";
				List searchResult = null;
				try {
					searchResult = JNDI.searchTreeForClass(contextRoot, DataSource.class, DataTools.buildList(new String[]{"java:comp/Resources"}));
				} catch (NamingException ne) {
					log.warn("Failure during JNDI datasource autoDetection: " + ne.getMessage());
				}
				DataTools.addAll(l, searchResult);
			}
			Iterator j = l.iterator();
			while (j.hasNext()) {
				JNDISearchResult sr = (JNDISearchResult)j.next();
				String path = sr.getPath();
				if (!result.contains(path)) {
					log.info("Auto-discovered JNDI DataSource: " + path);
					result.add(path);
				}
			}
		}

		return result;
	}
	

	public static java.sql.Connection getHibernateConnection() throws Exception {
		return hbds.getStaticConnection();
	}

	// ---------------------------------------------------------------------------------
	//
	// Connection monitoring.
	// By setting sql.monitorOpenConnections=true we capture a stack trace when a connection
	// is allocated.  A monitor thread examines these entries every two seconds.  If a
	// connection has been allocated for longer than recycleMillis
	// (sql.forceConnectionClosedPeriod), we log a warning with the callstack and force a
	// close of that connection.  This should unmask intermittent connection leak errors.
	//
	// ---------------------------------------------------------------------------------


	protected static boolean monitorConnections = Config.getGlobal(true).getBoolean("sql.monitorOpenConnections",false);

	protected static long recycleMillis = ((Config.getGlobal().getLong("sql.forceConnectionClosedPeriod")==null)?0:Config.getGlobal().getLong("sql.forceConnectionClosedPeriod").longValue());


    //This list may be accessed from multiple parallel requests
	protected static Map<java.sql.Connection, Map> openConnections = new ConcurrentHashMap<java.sql.Connection, Map>();

	static {

		if (monitorConnections) {
			Runnable monitor = new Runnable() {
				@Override
                public void run() {
					Map localCopy = null;
					while(true) {
						//copy the map under its lock, and then examine the open connections using the copy
    					synchronized(openConnections) {
	    					localCopy = new HashMap(openConnections);
	    				}
						java.sql.Connection conn;
						Map info;
						long now = System.currentTimeMillis();
						Iterator connIterator = localCopy.keySet().iterator();
						while(connIterator.hasNext()) {
							conn = (java.sql.Connection)connIterator.next();
							if (conn == null) continue;
							info = (Map)localCopy.get(conn);
							// The monitor only runs when monitorConnections is true, and only then
							// do entries carry "time".
							long ms = ((Long)info.get("time")).longValue();
							// When sql.forceConnectionClosedPeriod is unset, recycleMillis is 0
							// and no connection is freed.
							if (recycleMillis > 0 && now - ms > recycleMillis) {
								//connection has been allocated for too long.  Log a warning and clean up the connection
								String error = "Connection '"+conn.hashCode()+"', of type '"+info.get("type")+"', borrowed by the following call stack, " +
										"has been open for more than "+recycleMillis+"ms; it will now be forcibly closed";
								StackTraceElement[] elements = (StackTraceElement[])info.get("stacktrace");
								// Start the error logging after the call to writeOpenConnectionEntry
								boolean start = false;
								for(int j=0; j<elements.length; j++) {
									if(!start && elements[j].toString().indexOf("writeOpenConnectionEntry") != -1)
										start = true;
									else if(start)	
										error = error + "\n" + elements[j].toString();
								}
								log.warn(error);
								try {
									// free commits before closing, so any uncommitted work of the
									// borrower is committed when it is force-closed.
									free(conn);
								} catch (Exception e) {
									log.warn(e);
								}
							}
						}
						try {
							// The scan repeats every two seconds for as long as the thread runs.
							// There is no exit from the loop.
							Thread.sleep(2000);
						} catch (Exception e) { }
					}
				}
			};
			Thread monitorThread = new Thread(monitor);
			monitorThread.setDaemon(true);
			monitorThread.start();
		}
	}
	
	public static int getOpenConnectionCount() {
		return openConnections.size();
	}

	/**
	 * Count currently-borrowed connections whose recorded serverName equals the
	 * resolved {@code dbName}. A null dbName counts all open connections.
	 */
	public static int getOpenConnectionCount(String dbName) {
		// With a null name, all open connections are counted.
		if (dbName == null) return getOpenConnectionCount();
		String resolved = resolveDbName(dbName);
		int n = 0;
		synchronized (openConnections) {
			for (Map info : openConnections.values()) {
				if (info == null) continue;
				Object sn = info.get("serverName");
				// Entries store the resolved name, so the argument is resolved before comparing.
				// Connections borrowed as "::hibernate::" are counted under that name.
				if (resolved.equals(sn)) n++;
			}
		}
		return n;
	}

	@Override
	public java.sql.Connection getSQLConnection() throws Exception {
		return getConnection();
	}

	@Override
	public java.sql.Connection getSQLConnection(String dbName) throws Exception {
		return getConnection(dbName);
	}

	@Override
	public void freeSQLConnection(Connection conn) throws Exception {
		freeConnection(conn);
		
	}
}
