/*
 * An SQLDriver that presents itself under the fixed name "::hibernate::" and hands nearly every
 * operation to a second driver, chosen by the database type that Hibernate's dialect maps to. Both
 * constructors call init, which asks the IHibernateDataSource implementation for that type, builds
 * the delegate, reads the quoteColumnNames setting for the type and copies it onto the delegate.
 * After that, query execution, escaping, sequences, paging and sorting all go to the delegate,
 * while clearState and freeConnection act on both this driver and the delegate. The Hibernate
 * connection helpers reach the interface's static connection methods directly.
 */
package com.belvenix.sql;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.interfaces.IHibernateDataSource;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.log.Logger;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * SQLDriver for Hibernate data sources.
 */
public class HibernateDriver extends SQLDriver {

    private static Logger log = new Logger(HibernateDriver.class.getName());
    /**
     * Set only in init, which both constructors call after super returns; every forwarding method
     * below relies on it being non-null.
     */
    private SQLDriver underlyingDriver;

    public HibernateDriver(String dbName, SQLTable table) throws Exception {
        super(dbName, table);
        // init uses the inherited table and config fields, so it must run after the superclass
        // constructor.
        init(dbName);
    }

    public HibernateDriver(String dbName) throws Exception {
        // With a null table, the delegate receives whatever the inherited table field holds after
        // super(dbName, null).
        super(dbName, null);
        init(dbName);
    }

    public static SQLDriver instance(String dbName, SQLTable table)
        throws Exception {
      return new HibernateDriver(dbName, table);
    }

    public static SQLDriver instance(String dbName)
        throws Exception {
      return new HibernateDriver(dbName);
    }

    /**
     * Throws when the dialect maps to no known type, so the constructor and both instance
     * factories fail as well.
     */
    public void init(String dbName) throws Exception {
      String dbType = getHibernateDialectAsSmartClientDbType();
      if (dbType == null) {
        throw new Exception("Tried to create SQLDriver for Hibernate connection to a database with unknown dialect");
      }

      // Instantiate the underlying driver ...
      underlyingDriver = SQLDriver.instance("::hibernate::", dbType, table);
      // The key is built from the type: for example, type "mysql" reads
      // "sql.mysql.quoteColumnNames", and a missing key gives false.
      quoteColumnNames = config.getBoolean("sql."+dbType+".quoteColumnNames", false);

      // ... and pass in the quoteColumnNames setting.
      underlyingDriver.quoteColumnNames = this.quoteColumnNames;
    }

    public Connection getConnection() {
        return underlyingDriver.getConnection();
    }

    public boolean supportsNativeReplace() {
        return underlyingDriver.supportsNativeReplace();
    }

    public Map fetchLastPrimaryKeys(Map primaryKeysPresent, List sequencesNotPresent, SQLDataSource ds, DSRequest req) throws Exception {
        return underlyingDriver.fetchLastPrimaryKeys(primaryKeysPresent, sequencesNotPresent, ds, req);
    }


    public String escapeValue(Object value) {
        return underlyingDriver.escapeValue(value);
    }

    public String escapeValueForFilter(Object value, String filterStyle) {
        return underlyingDriver.escapeValueForFilter(value, filterStyle);
    }

    public String escapeValueUnquoted(Object value, boolean escapeForFilter) {
        return underlyingDriver.escapeValueUnquoted(value, escapeForFilter);
    }

    public String formatValue(Object value) {
        return underlyingDriver.formatValue(value);
    }

    public String escapeClause() {
        return underlyingDriver.escapeClause();
    }

    public String sqlOutTransform(String columnName, String remapName, String tableName) throws Exception {
        return underlyingDriver.sqlOutTransform(columnName, remapName, tableName);
    }

    public String getNextSequenceValue(String columnName, SQLDataSource ds) throws Exception {
        return underlyingDriver.getNextSequenceValue(columnName, ds);
    }

    protected String getExpressionForSortBy(String column, Map valueMap, DSRequest request) {
        return underlyingDriver.getExpressionForSortBy(column, valueMap, request);
    }

    /**
     * Resets this driver's own state through super, then the delegate's, so that neither keeps
     * anything from the previous request.
     */
    public void clearState() {
        super.clearState();
        underlyingDriver.clearState();
    }

    public String escapeColumnName(Object columnName, boolean forceQuoteColumnName) {
        return  underlyingDriver.escapeColumnName(columnName, forceQuoteColumnName);
    }

    public String escapeColumnName(Object columnName) {
        return underlyingDriver.escapeColumnName(columnName);
    }

    public boolean execute(String sql) throws Exception {
        return underlyingDriver.execute(sql);
    }

    public List executeQuery(String query, List dataSources, DSRequest req) throws Exception {
        return underlyingDriver.executeQuery(query, dataSources, req);
    }

    public List executeQuery(String query, DSRequest req) throws Exception {
        return underlyingDriver.executeQuery(query, req);
    }

    public Object executeScalar(String query, DSRequest req) throws Exception {
        return underlyingDriver.executeScalar(query, req);
    }

    public int executeUpdate(String update, List data, DSRequest req) throws Exception {
        return underlyingDriver.executeUpdate(update, data, req);
    }

    public int executeUpdate(String update, DSRequest req) throws Exception {
        return underlyingDriver.executeUpdate(update, req);
    }

    public Map forceSingleRow(List rows) throws Exception {
        return underlyingDriver.forceSingleRow(rows);
    }

    /**
     * Connections are borrowed from Hibernate's pool; freeing them (through SQLConnectionManager)
     * hands them back to it.
     */
    public synchronized void freeConnection() {
        // Releases whatever the wrapper holds, then the delegate's connection, which is the one
        // getConnection hands out; synchronized serialises concurrent frees on this instance.
        super.freeConnection();
        underlyingDriver.freeConnection();
    }

    public String getDBName() {
        // The name is fixed; getUnderlyingDBName asks the delegate, which was also created under
        // this placeholder name.
        return "::hibernate::";
    }

    public String getUnderlyingDBName() {
        return underlyingDriver.getDBName();
    }

    public String getDBType() {
        // Returns the dialect-derived type held by the delegate, not the placeholder name, so
        // type-based decisions follow the real database.
        return underlyingDriver.getDBType();
    }

    protected String getSequenceName(String columnName, SQLDataSource dataSource) throws Exception {
        return underlyingDriver.getSequenceName(columnName, dataSource);
    }

    protected String getSequenceName(String columnName) throws Exception {
        return underlyingDriver.getSequenceName(columnName);
    }

    public SQLTable getTable() {
        return underlyingDriver.getTable();
    }

    public boolean hasBrokenCursorAPIs() {
        return underlyingDriver.hasBrokenCursorAPIs();
    }

    /**
     * Paging syntax, and whether the SQL can be limited at all (see supportsSQLLimit), comes from
     * the delegate's database type.
     */
    public String limitQuery(String query, long startRow, long totalRows, List outputColumns, DSRequest req) throws Exception {
        return underlyingDriver.limitQuery(query, startRow, totalRows, outputColumns, req);
    }

    public String sortBy(Object order, Map remapTable, Map valueMaps) {
        return underlyingDriver.sortBy(order, remapTable, valueMaps);
    }

    public String sqlInTransform(Object value, DSField field, SQLDataSource ds) {
        return underlyingDriver.sqlInTransform(value, field, ds);
    }

    public String sqlOutTransform(String columnName, String remapName) throws Exception {
        return underlyingDriver.sqlOutTransform(columnName, remapName);
    }

    public String sqlOutTransform(String columnName) throws Exception {
        return underlyingDriver.sqlOutTransform(columnName);
    }

    public boolean supportsSQLLimit() {
        return underlyingDriver.supportsSQLLimit();
    }

    public boolean useColumnLabelInMetadata() {
        return underlyingDriver.useColumnLabelInMetadata();
    }

    public Connection getHibernateConnection() throws Exception {
        // The implementation is looked up by name on every call; nothing is cached in this driver.
        IHibernateDataSource hbds = (IHibernateDataSource) InterfaceProvider.load("IHibernateDataSource");
        return hbds.getStaticConnection();
    }

    public void freeHibernateConnection(Connection conn) throws Exception {
        // Frees through the same interface, loaded again, using its static free method.
        IHibernateDataSource hbds = (IHibernateDataSource) InterfaceProvider.load("IHibernateDataSource");
        hbds.freeStaticConnection(conn);
    }

    public String getHibernateDialectAsSmartClientDbType() throws Exception {
        IHibernateDataSource hbds = (IHibernateDataSource) InterfaceProvider.load("IHibernateDataSource");
        // May return null for a dialect with no matching type; init turns that null into an
        // exception.
        String dbType = hbds.getHibernateDialectAsDbType();
        // The type is logged before it is returned, including when it is null.
        log.debug("Getting databbase type for ::hibernate:: - dbType is "+dbType);
        return dbType;
    }

    public String getNaturalDatabaseObjectName(String tableName) {
        // Object name handling follows the delegate's database type.
        return underlyingDriver.getNaturalDatabaseObjectName(tableName);
    }

    public String getDummyQuery() {
        return underlyingDriver.getDummyQuery();
    }

}
