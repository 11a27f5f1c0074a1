package com.belvenix.sql;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The SQLTransaction class is a small wrapper that makes it easier to work with
 * externally managed transactions and SQL. For internally managed transactions,
 * all SQL connections are allocated dynamically and operations are done
 * atomically. You cannot commit a series of operations within a set and expect
 * them to be rolled-back if any operation in that series fails.
 *
 * <p>This class takes advantage of the RPCManager class transaction facility
 * and utilizes a unique connection for a SQL transaction. <i>Please note that
 * this transactional support is NOT what is normally expected from an
 * enterprise-class transaction manager</i>. The most obvious limitation is
 * that both internally and externally managed request cannot participate in
 * the same transaction.
 *
 * <p>The SQL transaction methods take an RPCManager object instead of a
 * connection object and provide other additional functionality like managing
 * the current database.
 *
 * <p>Transactions are assumed to work for a single database only.
 * 
 */
public class SQLTransaction extends Base {
    /**
     * The dbName is appended to this prefix, so each database gets its own connection slot on the
     * RPCManager.
     */
    public static final String CONNECTION_ATTR = "_isc_sql_connection_";
    public static final String DBNAME_ATTR = "_isc_default_dbName";
    private static Logger log = new Logger(SQLTransaction.class.getName());
    /**
     * Static and shared by every request in the JVM, so changing it affects all transactions.
     */
    private static boolean autoEndTransactions = false;

    /**
     * Set whether all transactions should be ended after either a commit or
     * rollback.
     * @param autoEnd True will automatically end transactions
     */
    public static void setAutoEndTransactions(boolean autoEnd){
        autoEndTransactions = autoEnd;
    }

    /**
     * A lighter-weight alternative to the startTransaction(RPCManager, String)
     * variant, which attempts to automatically determine the dbName.  The dbName
     * of the first SQLDataSource involved in the current RPC is used; if there
     * is none, the default database from config is used.  It is preferable to
     * use the (RPCManager, String) variant where possible.
     *
     * @param rpc RPCManager for this request
     * @return true once the transaction is started or already active
     * @throws Exception Thrown if a connection cannot be created
     */
    public static boolean startTransaction(RPCManager rpc) throws Exception 
    {
        String dbName = null;
        
        List dsReqs = rpc.getRequests();
        // Only the first SQLDataSource request decides the database; later requests for other
        // databases are not covered.
        for (Iterator i = dsReqs.iterator(); i.hasNext();) {
            Object req = (Object)i.next();
            if (req instanceof DSRequest) {
                DSRequest dsReq = (DSRequest)req;
                DataSource ds = dsReq.getDataSource();
                if (ds instanceof SQLDataSource) {
                    dbName = ((SQLDataSource)ds).getDriver().dbName;
                    break;
                }
            }
        }

        // if we weren't able to find a dbName by inspecting the RPC, default to
        // the default defined in config
        if (dbName == null) {
            // Can still be null if config defines no default database.
            dbName = config.getString("sql.defaultDatabase");
        }

        // remember the dbName so later calls without one use it
        rpc.setAttribute(DBNAME_ATTR, dbName);
        
        return startTransaction(rpc, dbName);
    }

    /**
     * Allocate a database connection and start a new "transaction". JDBC
     * transactions are not explicitly started, so this method is actually
     * setting up the SQLTransaction class to use the specified rpc to hold
     * the reference to the open SQL connection and other state information.
     * @param rpc RPCManager for this request
     * @param dbName name of the database to start a transaction in
     * @throws SQLException Thrown if a connection cannot be created
     * @return A boolean value indicating that the transaction was successfully started.
     */
    public static boolean startTransaction(RPCManager rpc, String dbName) throws SQLException {
        new HashMap();
        Connection connection =
            (Connection)rpc.getAttribute(CONNECTION_ATTR + dbName);

        // Reuses an existing connection, so repeated calls never open a second connection for the
        // same dbName.
        if (connection == null) {
            connection = SQLConnectionManager.getConnection(dbName);
            // Turning off auto-commit is what groups later statements into one transaction until
            // commit or rollback.
            connection.setAutoCommit(false);

            // Overwrites the remembered database, so the last started transaction becomes the
            // default for no-dbName calls.
            rpc.setAttribute(DBNAME_ATTR, dbName);
            rpc.setAttribute(CONNECTION_ATTR + dbName, connection);
            log.debug("Started new " + dbName + " transaction \"" +
                      connection.hashCode() + "\"");

            return true;
        }
        log.debug("startTransaction called but transaction \"" +
                  connection.hashCode() +
                  "\" was already active - ignoring the startTransaction request");
        return true;
    }

    /**
     * Get access to a java.sql.Connection for non-standard SQL operations that
     * need to participate in a multi-DataSource transaction.  The RPCManager is
     * inspected for all DSRequests being processed by the RPC and the first
     * DSRequest for a SQLDataSource is used to determine the target dbName.
     * The SQL defaults specified for that individual SQLDataSource are in no way
     * used - this is just used to retrieve the database name.  After the
     * database name has been retrieved, the call is delegated to the
     * SQLTransaction.getConnection(rpc, dbName) variant.
     * If no SQLDataSources were involved in the RPC, this method will throw
     * an exception.
     * @param rpc RPCManager
     * @return JDBC connection allocated by startTransaction(), or null if there
     * is no connection for the specified dbName
     * @throws Exception Thrown if no DSRequest for a SQLDataSource is found
     */
    public static Connection getConnection(RPCManager rpc) throws Exception 
    {
        List dsReqs = rpc.getRequests();
        for (Iterator i = dsReqs.iterator(); i.hasNext();) {
            Object req = (Object)i.next();
            if (req instanceof DSRequest) {
                DSRequest dsReq = (DSRequest)req;
                DataSource ds = dsReq.getDataSource();
                if (ds instanceof SQLDataSource) {
                    String dbName = ((SQLDataSource)ds).getDriver().dbName;
                    // A null driver dbName falls back to the configured default database.
                    if(dbName == null) {
                        dbName = config.getString("sql.defaultDatabase");
                    }
                    rpc.setAttribute(DBNAME_ATTR, dbName);
                    return getConnection(rpc, dbName);
                }
            }
        }

        throw new Exception("Could not find a DSRequest for a SQLDataSource in getConnection");
    }

    /**
     * Get access to a java.sql.Connection designated by dbName 
     * @param rpc RPCManager for the current thread
     * @param dbName database name
     * @return JDBC connection allocated by startTransaction, or null if there
     * is no connection for the specified dbName
     */
    public static Connection getConnection(RPCManager rpc, String dbName)
        throws Exception {
        // Returns null rather than throwing when no transaction was started for this dbName.
        Connection connection =
            (Connection)rpc.getAttribute(CONNECTION_ATTR + dbName);
        log.debug("getConnection() found transactional connection for " + dbName +
                  (connection == null ? " (connection is null)" : " with hashcode \"" + connection.hashCode() + "\""));
        return connection;
    }

    /**
     * Rollback the currently active transaction, ending it as well if
     * transactions are set to end automatically. Will rollback the transaction
     * for the dbName this rpc transaction is using.
     * @param rpc RPCManager for the current transaction
     * @exception SQLException Thrown if the rollback cannot be performed
     */
    public static void rollbackTransaction(RPCManager rpc) throws Exception {
        // Uses the database remembered by the last start or getConnection call; if none was
        // recorded the lookup uses a null dbName and throws.
        String dbName = (String)rpc.getAttribute(DBNAME_ATTR);
        rollbackTransaction(rpc, dbName);
    }

    /**
     * Rollback the currently active transaction, ending it as well if
     * transactions are set to end automatically.
     * @param rpc RPCManager for the current transaction
     * @param dbName Name of the database do issue rollback
     */
    public static void rollbackTransaction(RPCManager rpc, String dbName) throws Exception {
        Connection connection =
            (Connection)rpc.getAttribute(CONNECTION_ATTR + dbName);

        if (connection == null) {
            throw new Exception("No current connection for \'" + dbName +
                                "\'");
        }
        log.debug("Rolling back " + dbName + " transaction \"" + connection.hashCode() + "\"");
        // The connection stays open and usable after rollback unless autoEndTransactions is set.
        connection.rollback();

        if(autoEndTransactions) {
            endTransaction(rpc, dbName);
        }
    }

    /**
     * commit the currently active transaction, ending it as well if
     * transactions are set to end automatically. Will commit the transaction
     * for the dbName this rpc transaction is using.
     * @param rpc RPCManager for the current transaction
     * @exception SQLException Thrown if the commit cannot be performed
     */
    public static void commitTransaction(RPCManager rpc) throws Exception {
        String dbName = (String)rpc.getAttribute(DBNAME_ATTR);
        commitTransaction(rpc, dbName);
    }

    /**
     * commit the currently active transaction, ending it as well if
     * transactions are set to end automatically.
     * @param rpc RPCManager for the current transaction
     * @param dbName Name of the database do issue commit
     */
    public static void commitTransaction(RPCManager rpc, String dbName) throws Exception {
        Connection connection =
                (Connection)rpc.getAttribute(CONNECTION_ATTR + dbName);
        if (connection == null) {
            throw new Exception("No current connection for \'" + dbName +
                                "\'");
        }
        log.debug("Committing " + dbName + " transaction \"" + connection.hashCode() + "\"");
        // Like rollback, the connection stays registered until endTransaction unless
        // autoEndTransactions is set.
        connection.commit();
        if(autoEndTransactions) {
            endTransaction(rpc, dbName);
        }
    }

    /**
     * ends the currently active transaction and close the connection
     * associated with it.
     * @param rpc RPCManager for the current transaction
     */
    public static void endTransaction(RPCManager rpc) throws Exception {
        String dbName = (String)rpc.getAttribute(DBNAME_ATTR);
        endTransaction(rpc, dbName);
    }

    /**
     * ends the currently active transaction and close the connection
     * associated with it.
     * @param rpc RPCManager for the current transaction
     * @param dbName Name of the database whose transaction is ended
     */
    public static void endTransaction(RPCManager rpc, String dbName) throws Exception {
        Connection connection = (Connection)rpc.getAttribute(CONNECTION_ATTR + dbName);
        if (connection == null) {
            throw new Exception("No current connection for \'" + dbName +"\'");
        }
        log.debug("Ending " + dbName + " transaction \"" + connection.hashCode() + "\"");
        // The connection is returned to the manager before both attributes are cleared; if free
        // throws, the attributes stay set.
        SQLConnectionManager.free(connection);
        // Removes the default-database marker even when it names a different database than the one
        // ended.
        rpc.removeAttribute(DBNAME_ATTR);
        rpc.removeAttribute(CONNECTION_ATTR + dbName);
    }
}
