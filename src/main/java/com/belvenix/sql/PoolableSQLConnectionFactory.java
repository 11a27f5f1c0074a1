/*
 * Opens JDBC connections for one named SQL configuration and supplies the lifecycle hooks an
 * object pool uses for them. The constructor reads the "sql.<serverName>" subtree of the global
 * config, or builds a JNDI configuration when that subtree is empty. It then fixes the interface
 * type and pooling flag and reads the database type and ping test. makeObject calls
 * makeUnpooledObject, which opens a connection through a reflectively created DataSource, through
 * DriverManager, or through a JNDI lookup, and wraps it in ISCPoolableConnection when a pool is
 * attached. The DataSource and the driver-loaded flag are cached under the instance lock, and the
 * first JNDI connection of an auto-derived configuration infers the database type from metadata
 * and writes it back to the global config.
 */
package com.belvenix.sql;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.naming.JNDI;
import com.belvenix.pool.IPoolableObjectFactory;
import com.belvenix.pool.ISCObjectPool;
import com.belvenix.pool.ISCPoolableObjectFactory;
import com.belvenix.util.DataTools;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.sql.DataSource;

import org.apache.commons.dbcp.PoolableConnection;

/** 
 * Factory for SQL connections.
 */
public class PoolableSQLConnectionFactory extends ISCPoolableObjectFactory {

    private static Logger log = new Logger(PoolableSQLConnectionFactory.class
            .getName());

    /**
     * Global configuration, read for each server's "sql.<serverName>" subtree and
     * per-database-type ping tests, and written to when a JNDI configuration is auto-derived.
     */
    private static Config config = Config.getGlobal();

    private String serverName;

    private String databaseType;

    /**
     * SQL run by validateObject; when null, validation only checks that the connection is not
     * closed.
     */
    private String pingTest;

    /**
     * Query timeout in seconds for the ping test, read from "validationQueryTimeout" with a
     * default of 10.
     */
    private int pingTestTimeout;

    /**
     * Default used when "interface.type" is absent; after construction it is lowercased and
     * interned so makeUnpooledObject can compare it with == against string literals.
     */
    private String interfaceType = "datasource";

    /**
     * Becomes true once the class named by "driver" has loaded, so the drivermanager branch loads
     * it only once per factory; read and written under the instance lock.
     */
    private boolean driverManagerRegistered = false;

    private Config sqlConfig;

    private Config driverConfig;

    private Config databaseConfig;

    /**
     * True while the configuration was synthesized from an empty subtree; the first JNDI
     * connection records the derived settings and clears it.
     */
    private boolean autoDeriveConfig = false;

    @Override
    public IPoolableObjectFactory newInstance(Object key) throws Exception {
        // Builds a factory from the key's string form through the one-argument constructor, so the
        // key must be a configured server name or a JNDI resource name.
        return new PoolableSQLConnectionFactory(key.toString());
    }

    public PoolableSQLConnectionFactory() {
    }

    /**
     * Standard constructor 
     * @param serverName (the SQL configuration name)
     * @throws Exception - if anything goes wrong.
     */
    public PoolableSQLConnectionFactory(String serverName) throws Exception {
        // The server name selects the config subtree, e.g. "main" reads keys such as
        // "sql.main.driver.url" and "sql.main.interface.type".
        this(serverName, config.getSubtree("sql." + serverName));
    }

    /**
     * constructor
     * @param serverName (the SQL configuration name)
     * @param sqlConfig (the SQL configuration subtree to use.  Null or empty
     * means a JNDI config is auto-derived on the assumption that we've been
     * given a resource name.)
     * 
     * @throws Exception - if anything goes wrong.
     */
    public PoolableSQLConnectionFactory(String serverName, Config sqlConfig)
            throws Exception {
        this.serverName = serverName;
        this.sqlConfig = sqlConfig;
        // Null or empty config means no keys exist; e.g. a name "orders" with no "sql.orders.*"
        // entries becomes interface.type "jndi" with driver.name "orders", and the driver subtree
        // then supplies that name to the JNDI lookup.
        if (sqlConfig == null || sqlConfig.size() == 0) {
            // Connection parameters were missing from config file; we might
            // have been given a JNDI resource name.  Try to auto-derive configuration.
            log
                    .info("No explicit configuration for db: "
                            + serverName
                            + " in server.properties - will look for a Connection object at "
                            + serverName + " or java:comp/env/" + serverName
                            + ".");

            sqlConfig = new Config();
            sqlConfig.put("interface.type", "jndi");
            sqlConfig.put("driver.name", serverName);
            // The parameter was replaced by a new local Config, so the field must be pointed at it
            // as well or later reads would see the empty one.
            this.sqlConfig = sqlConfig;
            autoDeriveConfig = true;
        }

        // This local shadows the field; a null value keeps the field's default "datasource".
        String interfaceType = sqlConfig.getString("interface.type");
        if (interfaceType == null) {
            log.warning("sql." + serverName + ".interface.type not set - assuming " + this.interfaceType);
        } else {
            this.interfaceType = interfaceType;
        }

        // JNDI connections are unpooled unless "pool.enabled" is true; other types turn pooling on
        // when it is true and otherwise leave the inherited poolDisabled value as it is.
        if ("jndi".equalsIgnoreCase(this.interfaceType)) {
            if (!this.sqlConfig.getBoolean("pool.enabled", false)) {
                poolDisabled = true;
            }
        } else {
            if (this.sqlConfig.getBoolean("pool.enabled", false)) {
                poolDisabled = false;
            }
        }

        // Using the interfaceType as an identity for use with '==' comparisons,
        // so make sure it's interned, and ignore case
        this.interfaceType = this.interfaceType.toLowerCase().intern();

        // Both subtrees are captured once here and reused by every makeUnpooledObject call.
        driverConfig = sqlConfig.getSubtree("driver");
        databaseConfig = sqlConfig.getSubtree("database");

        // configureDB runs unless the config's own "autoDeriveConfig" key is true; skipping it
        // leaves databaseType and pingTest null and the timeout 0, so validateObject then sends no
        // ping.
        if (!sqlConfig.getBoolean("autoDeriveConfig", false)) {
            configureDB();
        }

    }

    private void configureDB() {
        // The ping query comes from the global config keyed by database type, e.g. type "mysql"
        // reads "sql.mysql.pingTest", while the timeout comes from this server's subtree.
        databaseType = databaseConfig.getString("type");
        pingTest = config.getString("sql." + databaseType + ".pingTest");
        pingTestTimeout = sqlConfig.getInt("validationQueryTimeout", 10);
    }

    @Override
    public void activateObject(Object obj) throws Exception {
        // Only ISCPoolableConnection wrappers need reactivating; raw connections pass through
        // untouched.
        ++numActivateObjectCalls;
        if (obj instanceof ISCPoolableConnection) {
            ((ISCPoolableConnection) obj).activate();
        }
    }

    @Override
    public void destroyObject(Object obj) throws Exception {
        ++numDestroyObjectCalls;
        // Any failure while closing is swallowed, so destroying a broken connection never throws
        // to the caller.
        try {
            if (obj instanceof PoolableConnection) {
                // Causes any prepared statements to be destroyed
                // as well as the connection itself.
                ((PoolableConnection) obj).reallyClose();
            } else {
                // Else, just close the connection
                ((Connection) obj).close();
            }
        } catch (Throwable t) {
            // A failure here just drops the connection
        }
    }

    // reusable DataSource object
    DataSource ds;

    /**
     * Chooses a branch by identity comparison on the interned interfaceType; every branch returns
     * a new raw Connection, and an unsupported type throws.
     */
    @Override
    public Object makeUnpooledObject() throws Exception {

        // JDBC DataSource: javax.sql.Datasource is configured with properties
        // giving JDBC driver specific information to establish a SQL Connection.
        if (interfaceType == "datasource") {
            // Holding the lock while ds is null makes concurrent callers build the DataSource only
            // once; later calls skip straight to getConnection.
            synchronized (this) {
                // configure base datasource
                if (ds == null) {

                    String dsImplementer = sqlConfig.getString("driver");

                    log.debug("Initializing SQL config for '" + serverName
                            + "' from system config"
                            + " - using DataSource:  " + dsImplementer);

                    // The "driver" key names a DataSource class; its bean properties come from the
                    // driver subtree plus whatever SQLDriver adds for the database type.
                    ds = (DataSource) Reflection.newInstance(dsImplementer);
                    Map workConfig = new DataTypeMap(driverConfig);
                    SQLDriver sqlDriver = SQLDriver.instance("", databaseType);
                    sqlDriver.addDriverProperties(workConfig);

                    try {
                        // A property failure is only logged, so the DataSource is kept even if
                        // some properties were not applied.
                        DataTools.setProperties(workConfig, ds);
                    } catch (Exception ex) {
                        log.warn("Exception trying to set connection properties", ex);
                    }
                    
                    if (ds != null && sqlConfig.getBoolean("log.enabled", false) ) {
                        ds.setLogWriter(new PrintWriter(System.out));
                    }
                }
            }

            // Reached with a null ds when reflective creation returned null; the message points at
            // the server's config.
            if (ds == null) {
                throw new Exception("Unable to instantiate JDBC DataSource"
                        + " for database " + serverName + " - check your config.");
            }

            return ds.getConnection();

            // JDBC DriverManager: a class which manages a set of JDBC driver
            // classes and establishes SQL Connection objects via those drivers
        } else if (interfaceType == "drivermanager") {

            // If no URL is configured, one is built up from the driver config
            String jdbcURL = driverConfig.getString("url");

            Boolean credentialsSetting = sqlConfig.getBoolean("interface.credentialsInURL");
            // A missing "interface.credentialsInURL" setting counts as true.
            boolean credentialsInURL = credentialsSetting == null || credentialsSetting;

            SQLDriver sqlDriver = SQLDriver.instance("", databaseType);
            if (jdbcURL == null || jdbcURL.length() == 0) {
                jdbcURL = "jdbc:" + sqlDriver.getDriverNameForURL(driverConfig)
                        + "://" + driverConfig.getString("serverName") + ":"
                        + driverConfig.get("portNumber") + "/"
                        + driverConfig.get("databaseName")
                        + (credentialsInURL ? "?user="
                        + driverConfig.get("user") + "&password="
                        + driverConfig.get("password") : "");
                String params = sqlDriver.getURLParameterString();
                if (params != null) {
                    jdbcURL += (credentialsInURL ? "&" : "?") + params;
                }
            }

            Class driver = null;
            synchronized (this) {
                // load driver
                if (!driverManagerRegistered) {

                    String dmImplementer = sqlConfig.getString("driver");

                    log.debug("Initializing SQL config for '" + serverName
                            + "' from system config" + " - using DriverManager:  "
                            + dmImplementer);

                    // Loading the class by name is all the registration this branch does;
                    // getConnection below then relies on DriverManager finding a matching driver.
                    driver = Reflection.classForName(dmImplementer);

                    // On failure the flag stays false, so the next call retries loading the class.
                    if (driver == null) {
                        throw new Exception("Unable to register JDBC DriverManager"
                                + " for database " + serverName + " - check your config.");
                    } else {
                        log.debug(dmImplementer + " lookup successful");
                        driverManagerRegistered = true;
                    }
                }
            }

            // Resolve a container-relative URL
            if (ISCFile.isUnresolvedContainer(jdbcURL)) {
                // A container-relative URL is rewritten by ISCFile and gets "; shutdown=true"
                // appended.
                jdbcURL = ISCFile.replaceUnresolvedContainer(jdbcURL) + "; shutdown=true";
            }

            log.debug("DriverManager fetching connection for " + serverName + " via jdbc url " + jdbcURL);
            // Credentials go as separate arguments only when they were kept out of the URL.
            if (!credentialsInURL) {
                log.debug("Passing credentials getConnection separately from JDBC URL");
                return DriverManager.getConnection(
                        jdbcURL,
                        driverConfig.getString("user"),
                        driverConfig.getString("password"));
            } else {
                log.debug("Passing JDBC URL only to getConnection");
                return DriverManager.getConnection(jdbcURL);
            }

            // JNDI: look up a DataSource by name
        } else if (interfaceType == "jndi") {

            String jndiName = null;
            synchronized (this) {
                // configure base datasource
                if (ds == null) {
                    // A missing context defaults to "" and is written back into the driver
                    // subtree.
                    String ctxName = driverConfig.getString("context");

                    // context defaults to ''
                    if (ctxName == null) {
                        ctxName = "";
                        driverConfig.put("context", ctxName);
                    }

                    log.debug("Initializing SQL config for '" + serverName
                            + "' via JNDI");

                    Context dbContext = JNDI.bindConfiguredContext(ctxName);

                    jndiName = driverConfig.getString("name");

                    // Throwing here leaves ds null, so the next call repeats the whole lookup.
                    if (jndiName == null) {
                        throw new Exception("Encountered null JNDI name" +
                                " when trying to connect a JNDI DataSource. ");

                    }

                    // Only NameNotFoundException is caught, letting the container context be
                    // tried; other naming errors propagate.
                    try {
                        ds = (DataSource) dbContext.lookup(jndiName);
                    } catch (NameNotFoundException ex) {
                        // fall through to the container context below
                    }

                    if (ds == null) {
                        // Not found in the configured context; try the
                        // container JNDI context.
                        dbContext = JNDI.bindConfiguredContext("_container_");
                        // This second lookup is not caught, so a name missing from the container
                        // context too propagates as a naming exception; on success the context key
                        // is rewritten to "_container_".
                        ds = (DataSource) dbContext.lookup(jndiName);
                        if (ds != null) {
                            // Remember that the resource lives on the
                            // '_container_' context.
                            driverConfig.put("context", "_container_");
                        }
                    }
                    
                    if ( ds != null && sqlConfig.getBoolean("log.enabled", false) ) {
                        ds.setLogWriter(new PrintWriter(System.out));
                    }
                }
            }

            if (ds == null) {
                throw new Exception("JNDI lookup for " + jndiName + " failed.");
            }

            // The DataSource stays cached; each call asks it for a new connection.
            Connection conn = ds.getConnection();

            // If we were auto-deriving our configuration, create it now.
            if (autoDeriveConfig) {

                // Get database metadata: product name, version, and JDBC driver being used.
                DatabaseMetaData md = conn.getMetaData();

                String productName = md.getDatabaseProductName();
                String productVersion = md.getDatabaseProductVersion();
                String driverName = md.getDriverName();
                String driverVersion = md.getDriverVersion();

                log.info("Auto-configuring connection" + " to "
                        + serverName + " - connected to " + productName
                        + ", version: " + productVersion + " via JDBC driver: "
                        + driverName + ", version: " + driverVersion);

                // map the product name to one of the supported database types
                String dbType = "generic";
                // The first matching substring of the lowercased product name wins, e.g.
                // "Microsoft SQL Server" gives "sqlserver" and "PostgreSQL" gives "postgresql";
                // anything unmatched stays "generic".
                if (productName.toLowerCase().indexOf("sql server") != -1) {
                    dbType = "sqlserver";
                } else if (productName.toLowerCase().indexOf("oracle") != -1) {
                    dbType = "oracle";
                } else if (productName.toLowerCase().indexOf("mysql") != -1) {
                    dbType = "mysql";
                } else if (productName.toLowerCase().indexOf("postgresql") != -1) {
                    dbType = "postgresql";
                } else if (productName.toLowerCase().indexOf("db2") != -1) {
                    dbType = "db2";
                } else if (productName.toLowerCase().indexOf("hsqldb") != -1) {
                    dbType = "hsqldb";
                } else if (productName.toLowerCase().indexOf("cache") != -1) {
                    dbType = "cache";
                }
                
                log.info("Derived DB type is: " + dbType + ", for serverName: " + serverName +
                    ", jndiName: " + jndiName);

                // record changes
                config.put("sql." + serverName + ".database.type", dbType);
                config.put("sql." + serverName + ".driver.name", serverName);
                config.put("sql." + serverName + ".driver.serverName", "[Auto-configured JNDI resource]");
                config.put("sql." + serverName + ".driver.autoConfigured", Boolean.TRUE);
                config.put("sql." + serverName + ".interface.type", "jndi");

                // Cleared so the metadata query and config write happen only for the first
                // connection.
                autoDeriveConfig = false;
            }

            return conn;

        } else {
            throw new Exception("Unsupported interface type " + interfaceType +
                    " for database " + serverName + " - check your config.");
        }
    }

    @Override
    public Object makeObject() throws Exception {
        ++numMakeObjectCalls;
        // Delegates creation to makeUnpooledObject, which throws rather than returning null on
        // each failing branch; the check below covers a null from getConnection itself.
        Connection conn = (Connection) makeUnpooledObject();

        if (conn == null) {
            throw new Exception("Error: unable to obtain a database connection");
        }

        /*
         * no pool for this connection
         */
        if (pool == null) {
            log.debug("makeObject() created an unpooled Connection '" + conn.hashCode() + "'");
            return conn;
        } else {
            log.debug("makeObject() created a pooled Connection '" + conn
                    .hashCode() + "'");
            // With a pool attached, the connection is wrapped so the pool's activate and passivate
            // hooks can reach it.
            return new ISCPoolableConnection(conn, (ISCObjectPool) pool) {
            };
        }
    }

    /**
     * Both overrides only call the superclass; declaring them here lets activateObject and
     * passivateObject in the enclosing factory call them.
     */
    private static class ISCPoolableConnection extends PoolableConnection {
        public ISCPoolableConnection(Connection conn, ISCObjectPool pool) {
            super(conn, pool);
        }

        @Override
        public void passivate() throws SQLException {
            super.passivate();
        }

        @Override
        public void activate() {
            super.activate();
        }
    }

    /**
     * Total nanoseconds, measured with System.nanoTime, spent in passivate on wrapped connections.
     */
    private long nanosPassivating = 0;

    @Override
    public void passivateObject(Object obj) throws Exception {
        ++numPassivateObjectCalls;
        if (obj instanceof ISCPoolableConnection) {
            // Only wrapped connections are timed and passivated; raw connections still count
            // toward numPassivateObjectCalls.
            long before = System.nanoTime();
            ((ISCPoolableConnection) obj).passivate();
            nanosPassivating += System.nanoTime() - before;
        }
    }
    
    public void logPassivateStats() {
        // Reports the passivate-call counter together with the accumulated nanosecond total at
        // warn level.
        log.warn("Made " + numPassivateObjectCalls
                + " passivate calls in " + nanosPassivating + "us");
    }

    @Override
    public boolean validateObject(Object obj) {
        ++numValidateObjectCalls;
        Connection conn = (Connection) obj;
        Statement s = null;
        try {
            // A closed connection fails validation at once without issuing any SQL.
            if (conn.isClosed()) {
                log.debug("Connection was already closed in validateObject " +
                        "- returning false");
                return false;
            }

            if (pingTest != null) {
                s = conn.createStatement();
                s.setQueryTimeout(pingTestTimeout);
                log.debug("Executing pingTest '" + pingTest + "'" +
                        " on connection " + obj.hashCode());
                // The execute result is ignored; validation passes as long as no SQLException is
                // thrown within the timeout.
                s.execute(pingTest);
                s.close();
            }
            return true;
        } catch (SQLException sqe) {
            log.warn("Exception running pingTest: " + sqe.getMessage());
            // The statement is closed on the failure path too; a failure while closing is logged
            // and the result stays false.
            try {
                if (s != null) {
                    s.close();
                }
            } catch (Exception ex) {
                log.warn("Failed to close statement " + obj.hashCode() +
                        ": " + ex.getMessage());
                ex.printStackTrace();
            }

            return false;
        }
    }
}
