package com.belvenix.tools;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.sql.PoolableSQLConnectionFactory;
import com.belvenix.sql.SQLConnectionManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The database side of the admin console: opens a connection for a database's stored or proposed
 * settings, tests it (connect, a validity check, creating and dropping a scratch table), and
 * describes the configured databases the way the console lists them (name, type, interface,
 * settings with dots turned into underbars, status, default flag; passwords are never sent).
 */
public class DatabaseTools {

    private static Logger log = new Logger(DatabaseTools.class.getName());

    /** seconds a connection test waits for the connection's validity check */
    private static final int VALIDITY_TIMEOUT_SECONDS = 10;

    private static Config config() {
        return Config.getGlobal();
    }

    /**
     * Tests the connection to a database: connects, checks the connection is valid, then creates
     * and drops a scratch table. When result is not null it receives what was learned (connected,
     * productName, productVersion, driverName, driverVersion, url, userName, canCreateTables,
     * elapsedMillis).
     *
     * @param dbConfig settings to test instead of the stored ones (keys as under sql.&lt;dbName&gt;,
     *                 e.g. "driver.url"); they are laid over the stored settings, so a form that
     *                 leaves the password out still uses the stored one. Null tests the stored
     *                 settings.
     * @throws SQLTestException when no usable connection can be had; the subclass
     *         AdminConsole.SQLTestWarningException when the connection works but no table can be
     *         created or dropped through it
     */
    public static void testDBCore(String dbName, Config dbConfig, Map result) throws SQLTestException {
        long start = System.currentTimeMillis();
        if (result != null) result.put("connected", Boolean.FALSE);
        Connection conn;
        try {
            conn = getConnectionForConfig(dbName, dbConfig);
        } catch (Exception e) {
            throw new SQLTestException("Unable to connect to database '" + dbName + "'", e);
        }
        try {
            if (conn == null) {
                throw new SQLTestException("Unable to connect to database '" + dbName + "'",
                        new Exception("no connection was returned for the database's settings"));
            }
            try {
                if (!conn.isValid(VALIDITY_TIMEOUT_SECONDS)) {
                    throw new SQLTestException("The connection to database '" + dbName + "' is not usable",
                            new Exception("the connection failed its validity check"));
                }
                if (result != null) {
                    DatabaseMetaData md = conn.getMetaData();
                    result.put("connected", Boolean.TRUE);
                    result.put("productName", md.getDatabaseProductName());
                    result.put("productVersion", md.getDatabaseProductVersion());
                    result.put("driverName", md.getDriverName());
                    result.put("driverVersion", md.getDriverVersion());
                    result.put("url", md.getURL());
                    result.put("userName", md.getUserName());
                }
            } catch (SQLTestException e) {
                throw e;
            } catch (Exception e) {
                throw new SQLTestException("Connected to database '" + dbName + "' but could not use the connection", e);
            }

            // a scratch table: the console imports DataSources by creating tables
            String table = "conn_test_" + Long.toString(System.currentTimeMillis() % 100000000L, 36);
            try {
                Statement stmt = conn.createStatement();
                try {
                    stmt.execute("CREATE TABLE " + table + " (id INTEGER)");
                    stmt.execute("DROP TABLE " + table);
                } finally {
                    stmt.close();
                }
                if (!conn.getAutoCommit()) conn.commit();
                if (result != null) result.put("canCreateTables", Boolean.TRUE);
            } catch (Exception e) {
                if (result != null) result.put("canCreateTables", Boolean.FALSE);
                try {
                    if (!conn.getAutoCommit()) conn.rollback();
                } catch (Exception ignore) {
                }
                throw new AdminConsole.SQLTestWarningException("Unable to create or drop a test table in database '"
                        + dbName + "'", e);
            }
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    log.debug("Closing the test connection of " + dbName + " failed: " + e);
                }
            }
            if (result != null) result.put("elapsedMillis", System.currentTimeMillis() - start);
        }
    }

    /**
     * A new connection, outside the pools, for the database's stored settings with dbConfig (when
     * not null) laid over them. The caller closes it.
     */
    public static Connection getConnectionForConfig(String dbName, Config dbConfig) throws Exception {
        Config settings = storedSettings(dbName);
        if (dbConfig != null) settings.putAll(dbConfig);
        PoolableSQLConnectionFactory factory = new PoolableSQLConnectionFactory(dbName, settings);
        return (Connection) factory.makeUnpooledObject();
    }

    /**
     * The console's entries for every defined database (configured, or found in JNDI), sorted by
     * name; with testConnection each carries the outcome of a live test in dbStatus. Databases
     * marked dbBrowserHidden, and JNDI ones when dbBrowser.hide.jndi.connections is set, are left
     * out.
     */
    public static List getDefinedDatabases(boolean testConnection) throws Exception {
        boolean hideJndi = config().getBoolean("dbBrowser.hide.jndi.connections", false);
        String defaultDatabase = config().getString("sql.defaultDatabase");
        List<Map> dbList = new ArrayList<Map>();
        for (Iterator i = SQLConnectionManager.getDefinedDatabaseNames().iterator(); i.hasNext();) {
            String dbName = (String) i.next();
            Map entry = describeDefinedDatabase(dbName, testConnection, hideJndi, defaultDatabase);
            if (entry != null) dbList.add(entry);
        }
        Collections.sort(dbList, new Comparator<Map>() {
            public int compare(Map o1, Map o2) {
                return ((String) o1.get("dbName")).compareTo((String) o2.get("dbName"));
            }
        });
        return dbList;
    }

    /**
     * The console's entry for one database as toClientEntry builds it; with testConnection its
     * dbStatus reports a live test ("OK", "Warning: ..." or "Failed: ...") and the entry gains the
     * product and driver the test saw. Null when the database is hidden from the console.
     */
    public static Map describeDefinedDatabase(String dbName, boolean testConnection, boolean hideJndi,
                                              String defaultDatabase) throws Exception {
        Config dbConfig = storedSettings(dbName);
        if (dbConfig.getBoolean("dbBrowserHidden", false)) return null;
        if (hideJndi && isJndi(dbName, dbConfig)) return null;

        if (!testConnection) {
            dbConfig.put("dbStatus", "Not tested");
            return toClientEntry(dbName, dbConfig, defaultDatabase);
        }

        Map testResult = new LinkedHashMap();
        String status;
        try {
            testDBCore(dbName, null, testResult);
            status = "OK";
        } catch (AdminConsole.SQLTestWarningException e) {
            status = "Warning: " + e.error + " (" + e.originalException + ")";
        } catch (SQLTestException e) {
            status = "Failed: " + e.error + " (" + e.originalException + ")";
        }
        dbConfig.put("dbStatus", status);
        Map entry = toClientEntry(dbName, dbConfig, defaultDatabase);
        if (testResult.get("productName") != null) {
            entry.put("dbProductName", testResult.get("productName"));
            entry.put("dbProductVersion", testResult.get("productVersion"));
            entry.put("driverName", testResult.get("driverName"));
            entry.put("driverVersion", testResult.get("driverVersion"));
        }
        return entry;
    }

    /**
     * A database as the console shows it: dbName, type, interfaceType, isDefault, dbStatus (when
     * the settings carry one) and every other setting under its key with dots turned into underbars
     * (the form saveDBConfig takes back). Settings whose name mentions a password are left out.
     */
    public static Map toClientEntry(String dbName, Config dbConfig, String defaultDatabase) {
        Map entry = new LinkedHashMap();
        entry.put("dbName", dbName);
        entry.put("type", dbConfig.getString("database.type"));
        String interfaceType = dbConfig.getString("interface.type");
        if (interfaceType == null && dbName.indexOf('/') != -1) interfaceType = "jndi";
        entry.put("interfaceType", interfaceType);
        entry.put("isDefault", Boolean.valueOf(dbName.equals(defaultDatabase)));
        Object status = dbConfig.get("dbStatus");
        if (status != null) entry.put("dbStatus", status);
        for (Iterator i = dbConfig.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            String name = String.valueOf(key);
            if ("dbStatus".equals(name) || name.toLowerCase().indexOf("password") != -1) continue;
            Object value = dbConfig.get(key);
            if (value == null) continue;
            entry.put(name.replace('.', '_'), value);
        }
        return entry;
    }

    /** the settings under sql.&lt;dbName&gt; (empty for a database found only in JNDI) */
    private static Config storedSettings(String dbName) {
        Config settings = config().getSubtree("sql." + dbName);
        return settings == null ? new Config() : settings;
    }

    private static boolean isJndi(String dbName, Config dbConfig) {
        return "jndi".equalsIgnoreCase(dbConfig.getString("interface.type")) || dbName.indexOf('/') != -1;
    }
}
