package com.belvenix.rpc;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.log.Logger;
import com.belvenix.scheduler.ReportScheduleSandboxes;
import com.belvenix.sql.DBSandbox;
import com.belvenix.sql.SQLConnectionManager;
import com.belvenix.sql.SQLDataSource;
import com.belvenix.sql.SQLDriver;
import com.belvenix.sql.SQLMetaData;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The tables of report-delivery DataSources, created on demand: when an SQL DataSource's table is
 * missing from its database (or from the sandbox in effect), a CREATE TABLE is built from the
 * DataSource's stored fields and run. Non-SQL DataSources keep their storage elsewhere and are
 * left alone.
 */
public class ReportTables {

    private static Logger log = new Logger(ReportTables.class.getName());

    /** "db|sandbox|table" of the tables found or created, so each is checked once. */
    private static final Set<String> checked = Collections.synchronizedSet(new HashSet<String>());

    /** Text longer than this is stored in the database's large text type. */
    private static final int MAX_VARCHAR = 4000;

    /**
     * Create the DataSource's table in its database (or in the sandbox, when not null) unless it
     * is there already.
     */
    public static void ensure(DataSource ds, String sandbox) throws Exception {
        if (!(ds instanceof SQLDataSource)) {
            return;
        }
        SQLDataSource sqlDs = (SQLDataSource) ds;
        String key = sqlDs.getDBName() + "|" + sandbox + "|" + sqlDs.getTable().getName();
        if (checked.contains(key)) {
            return;
        }
        synchronized (checked) {
            if (checked.contains(key)) {
                return;
            }
            Connection conn = open(sqlDs, sandbox);
            try {
                if (!tableExists(sqlDs, conn)) {
                    String ddl = createTableStatement(sqlDs);
                    log.info("Creating table of DataSource " + ds.getName()
                        + (sandbox == null ? "" : " in sandbox " + sandbox) + ": " + ddl);
                    Statement stmt = conn.createStatement();
                    try {
                        stmt.execute(ddl);
                    } finally {
                        stmt.close();
                    }
                    if (!conn.getAutoCommit()) {
                        conn.commit();
                    }
                }
                checked.add(key);
            } finally {
                close(conn, sandbox);
            }
        }
    }

    /**
     * Whether the table of the DataSource of that ID exists in its database, in the sandbox in
     * effect on this thread. Never creates it; a DataSource that is not SQL counts as existing.
     * A failed check is logged and answers false.
     */
    public static boolean exists(String dsId) {
        boolean rcsActive = DataSourceManager.isActiveRCSOpen();
        DataSource ds = null;
        try {
            ds = DataSourceManager.getDataSource(dsId);
            if (ds == null) {
                return false;
            }
            if (!(ds instanceof SQLDataSource)) {
                return true;
            }
            SQLDataSource sqlDs = (SQLDataSource) ds;
            String dbName = ReportScheduleSandboxes.dbNameOf(sqlDs);
            String sandbox = dbName == null ? null : ReportScheduleSandboxes.current(dbName);
            Connection conn = open(sqlDs, sandbox);
            try {
                return tableExists(sqlDs, conn);
            } finally {
                close(conn, sandbox);
            }
        } catch (Exception e) {
            log.warn("Could not tell whether the table of DataSource " + dsId + " exists: " + e.getMessage());
            return false;
        } finally {
            if (!rcsActive) {
                DataSourceManager.freeDataSource(ds);
            }
        }
    }

    private static Connection open(SQLDataSource ds, String sandbox) throws Exception {
        return sandbox == null
            ? SQLConnectionManager.getConnection(ds.getDBName())
            : DBSandbox.openSandboxConnection(ds.getDBName(), sandbox);
    }

    private static void close(Connection conn, String sandbox) throws Exception {
        if (conn == null) {
            return;
        }
        // a sandbox connection is a raw one of its own; a base connection goes back to the pool
        if (sandbox == null) {
            SQLConnectionManager.free(conn);
        } else {
            conn.close();
        }
    }

    private static boolean tableExists(SQLDataSource ds, Connection conn) throws Exception {
        return new SQLMetaData(conn).tableExists(ds.getTable().getName(), ds.getProperty("schema"));
    }

    /** CREATE TABLE for the DataSource's stored fields, in the dialect of its database type. */
    static String createTableStatement(SQLDataSource ds) throws Exception {
        String dbType = SQLDriver.getDBType(ds.getDBName());
        dbType = dbType == null ? "" : dbType.toLowerCase();
        SQLDriver driver = ds.getDriver();
        List<String> columns = new ArrayList<String>();
        List<String> keys = new ArrayList<String>();
        for (Iterator i = ds.getFieldNames().iterator(); i.hasNext(); ) {
            DSField field = ds.getField((String) i.next());
            if (field == null || field.getIncludeFrom() != null || field.getBoolean("customSQL", false)
                    || field.get("tableName") != null || field.get("customSelectExpression") != null
                    || field.get("customSQLExpression") != null) {
                continue;
            }
            String column = driver.escapeColumnName(ds.getColumnName(field.getName()));
            columns.add(column + " " + columnType(field, dbType));
            if (field.isPrimaryKey()) {
                keys.add(column);
            }
        }
        if (columns.isEmpty()) {
            throw new Exception("DataSource " + ds.getName() + " has no stored fields to create a table for");
        }
        String schema = ds.getProperty("schema");
        StringBuilder sql = new StringBuilder("CREATE TABLE ");
        if (schema != null) {
            sql.append(schema).append(driver.getQualifiedSchemaSeparator());
        }
        sql.append(ds.getTable().getNameQuotedIfNecessary(ds)).append(" (");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i));
        }
        if (!keys.isEmpty()) {
            sql.append(", PRIMARY KEY (");
            for (int i = 0; i < keys.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(keys.get(i));
            }
            sql.append(")");
        }
        return sql.append(")").toString();
    }

    private static String columnType(DSField field, String dbType) {
        String type = field.getType() == null ? "text" : field.getType();
        boolean mysql = dbType.startsWith("mysql") || dbType.startsWith("mariadb");
        boolean postgres = dbType.startsWith("postgres");
        if ("sequence".equals(type)) {
            if (postgres) return "SERIAL";
            if (mysql) return "INTEGER NOT NULL AUTO_INCREMENT";
            if (dbType.startsWith("sqlserver")) return "INTEGER IDENTITY(1,1)";
            return "INTEGER GENERATED BY DEFAULT AS IDENTITY";
        }
        if ("integer".equals(type) || "int".equals(type)) return "INTEGER";
        if ("float".equals(type) || "decimal".equals(type) || "number".equals(type)) {
            return mysql ? "DOUBLE" : "DOUBLE PRECISION";
        }
        if ("boolean".equals(type)) return "BOOLEAN";
        if ("date".equals(type)) return "DATE";
        if ("time".equals(type)) return "TIME";
        if ("datetime".equals(type) || "creatorTimestamp".equals(type) || "modifierTimestamp".equals(type)) {
            return mysql ? "DATETIME" : "TIMESTAMP";
        }
        Long length = field.getLength();
        long size = length == null || length.longValue() <= 0 ? 255 : length.longValue();
        if (size > MAX_VARCHAR && !dbType.startsWith("hsql")) {
            if (postgres) return "TEXT";
            if (mysql) return "LONGTEXT";
            return "CLOB";
        }
        return "VARCHAR(" + size + ")";
    }
}
