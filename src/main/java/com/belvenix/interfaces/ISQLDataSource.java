package com.belvenix.interfaces;

import com.belvenix.datasource.DSRequest;

import java.sql.Connection;

/**
 * A DataSource backed by a JDBC database. Lets server methods and scripts receive a
 * <code>java.sql.Connection</code>: the transactional one of the current request when there is
 * one, otherwise a plain connection that the caller frees after use.
 */
public interface ISQLDataSource {

    /**
     * The connection of the transaction the request takes part in, or null when the request is
     * not in a transaction.
     */
    public Connection getTransactionalConnection(DSRequest req) throws Exception;

    /**
     * A connection outside any transaction; it must be handed back with freeConnection.
     */
    public Connection getConnection() throws Exception;

    /**
     * Hands back a connection obtained from getConnection.
     */
    public void freeConnection(Connection conn) throws Exception;
}
