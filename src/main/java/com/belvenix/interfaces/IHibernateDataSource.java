package com.belvenix.interfaces;

import java.sql.Connection;

/**
 * The optional Hibernate service as the SQL layer sees it (loaded by name through
 * InterfaceProvider): the JDBC connection of the Hibernate session and the database type of its
 * dialect, named as the SQL driver registry names types ("postgresql", "mysql", "hsqldb", ...).
 */
public interface IHibernateDataSource {

    /**
     * Whether the connection is the one handed out by getStaticConnection.
     */
    public boolean isStaticHibernateConnection(Connection conn) throws Exception;

    /**
     * The JDBC connection Hibernate works over.
     */
    public Connection getStaticConnection() throws Exception;

    /**
     * Hands back a connection obtained from getStaticConnection.
     */
    public void freeStaticConnection(Connection conn) throws Exception;

    /**
     * The SQL driver registry's type name for the configured Hibernate dialect, or null when the
     * dialect matches no known type.
     */
    public String getHibernateDialectAsDbType() throws Exception;
}
