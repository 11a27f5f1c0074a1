package com.belvenix.sql;

import com.belvenix.base.Base;
import com.belvenix.log.Logger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads JDBC metadata of a database, either over a connection the caller owns or over one taken
 * from the pool for a named database (returned by {@link #close()}).
 */
public class SQLMetaData extends Base implements AutoCloseable {

    private static Logger log = new Logger(SQLMetaData.class.getName());

    private Connection conn;
    private boolean ownConnection = false;

    public SQLMetaData(Connection conn) {
        this.conn = conn;
    }

    public SQLMetaData(String dbName) throws SQLException {
        this.conn = SQLConnectionManager.getConnection(dbName);
        this.ownConnection = true;
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return conn.getMetaData();
    }

    public boolean tableExists(String tableName, String schema) throws SQLException {
        return tableExists(tableName, null, schema);
    }

    /**
     * Whether a table or view of that name exists.  The name is tried as given, then in upper and
     * in lower case, since databases fold unquoted names differently.
     */
    public boolean tableExists(String tableName, String catalog, String schema) throws SQLException {
        if (tableName == null) return false;
        DatabaseMetaData md = getMetaData();
        String[] names = new String[] {tableName, tableName.toUpperCase(), tableName.toLowerCase()};
        String[] schemas = schema == null ? new String[] {null}
                : new String[] {schema, schema.toUpperCase(), schema.toLowerCase()};
        for (int s = 0; s < schemas.length; s++) {
            for (int i = 0; i < names.length; i++) {
                ResultSet rs = md.getTables(catalog, schemas[s], names[i], new String[] {"TABLE", "VIEW"});
                try {
                    if (rs.next()) return true;
                } finally {
                    rs.close();
                }
            }
        }
        log.debug("Table " + tableName + " not found in schema " + schema);
        return false;
    }

    public void close() throws SQLException {
        if (ownConnection && conn != null) {
            SQLConnectionManager.free(conn);
            conn = null;
        }
    }
}
