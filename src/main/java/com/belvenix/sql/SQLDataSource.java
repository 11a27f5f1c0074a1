/*
 * Maps one DataSource onto one table of a JDBC database, turning fetch, add, update, remove,
 * replace, download and custom requests into SQL text that the SQLDriver runs. init must run
 * first, because it builds the sequence map, the SQLTable and the driver that every later method
 * uses. Fetch goes buildQuery, then selectStatement and withOrder, then one of three paging paths.
 * Add, update, replace and download read records back through fetchByCriteria, which runs in the
 * same queue and transaction. lastPrimaryKeys and lastRow keep the outcome of the latest write.
 * Transactions are tracked as RPCManager attributes and closed by onSuccess or onFailure. Static
 * helpers convert values to field and JDBC types.
 */
package com.belvenix.sql;

import com.belvenix.base.UpdateWithoutPKException;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.StreamingResponseException;
import com.belvenix.datasource.cachesync.RequestValuesStrategy;
import com.belvenix.interfaces.ISQLDataSource;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.RPCManagerCompletionCallback;
import com.belvenix.sql.cachesync.SQLGetKeysStrategy;
import com.belvenix.util.DataTools;
import com.belvenix.velocity.Velocity;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The DataSource of <code>serverType="sql"</code>: keeps its records in a table of a JDBC database
 * (<code>dbName</code>, default <code>sql.defaultDatabase</code>; <code>tableName</code>, default the
 * DataSource ID) and turns requests into SQL through the database's {@link SQLDriver} and the clause
 * builders.
 * <ul>
 * <li>fetch: criteria (simple, with the request's textMatchStyle, or AdvancedCriteria), sortBy,
 *     paging with startRow/endRow (a LIMIT query plus a COUNT for totalRows where the database can,
 *     otherwise rows are dropped at the server), fields included from related DataSources,
 *     groupBy and summary functions, streaming</li>
 * <li>add: generated keys by sequence or identity (per <code>sequenceMode</code>), then the added
 *     record is fetched back and returned</li>
 * <li>update and remove: by primary key; by other criteria only when the request or the operation
 *     binding allows multiple updates</li>
 * <li>operation bindings may replace the whole statement (<code>customSQL</code>) or one clause
 *     (<code>selectClause</code>, <code>tableClause</code>, <code>whereClause</code>,
 *     <code>groupClause</code>, <code>groupWhereClause</code>, <code>orderClause</code>,
 *     <code>valuesClause</code>); these are Velocity templates in which <code>$defaultWhereClause</code>
 *     and the other <code>$default...Clause</code> references stand for the generated clauses.</li>
 * </ul>
 * Generated statements pass values as JDBC parameters.  Statements built from templates are text, so
 * there the values are written as literals escaped by the driver.
 * <p>
 * Requests of a queue share one connection per database when they take part in its transaction
 * ({@link SQLTransaction}); the DataSource commits or rolls it back when the queue completes.
 */
public class SQLDataSource extends BasicDataSource implements ISQLDataSource, RPCManagerCompletionCallback {

    private static Logger log = new Logger(SQLDataSource.class.getName());

    /**
     * How the keys of added records are generated and read back.
     * NONE: no generated keys.  JDBC_DRIVER: the database generates them and the JDBC driver reports
     * them (Statement.getGeneratedKeys).  NATIVE: the driver's sequence expression or identity
     * column generates them and the driver reads them back (fetchLastPrimaryKeys).
     */
    public enum SequenceMode { NONE, JDBC_DRIVER, NATIVE }

    /**
     * Prefix of the RPCManager attribute that, with the database name appended, records that an
     * instance has registered itself as the queue's completion callback for that database.
     */
    private static final String CALLBACK_ATTR = "_isc_sql_callback_";

    /**
     * Package-visible and built by init for dbName and this table; every statement, limit query,
     * sequence expression and escaped column name comes from it.
     */
    SQLDriver driver;
    private SQLTable table;
    private String dbName;
    private SequenceMode sequenceMode;
    private Map sequences;
    /**
     * Key values of the latest add, update or remove, including keys the database generated or an
     * update changed; cleared by clearState.
     */
    private Map lastPrimaryKeys;
    /**
     * The record the latest add or update returned (the first row when an update returned
     * several); cleared by clearState.
     */
    private Object lastRow;

    public SQLDataSource() {
        super();
    }

    /**
     * The order of steps matters: the sequence map must exist before the SQLTable, the SQLTable
     * before the driver, and the driver before sequenceMode, whose default setting is read under
     * the driver's database type.
     */
    public void init(Map theConfig, DSRequest dsRequest) throws Exception {
        super.init(theConfig, dsRequest);

        dbName = (String) getConfig().get("dbName");
        // With no dbName in the DataSource's config, the server-wide sql.defaultDatabase setting
        // names the database.
        if (dbName == null) dbName = config.getString("sql.defaultDatabase");

        String tableName = (String) getConfig().get("tableName");
        if (tableName == null) tableName = getName();

        // Keyed by column name, not field name, so a field with nativeName "EMP_ID" is entered
        // under "EMP_ID"; a field without sequenceName gets "__default".
        sequences = new LinkedHashMap();
        List names = getFieldNames();
        if (names != null) {
            for (Iterator i = names.iterator(); i.hasNext();) {
                DSField field = getField((String) i.next());
                if (field == null || !"sequence".equals(field.getType())) continue;
                String sequenceName = (String) field.get("sequenceName");
                sequences.put(getColumnName(field.getName()), sequenceName != null ? sequenceName : "__default");
            }
        }

        table = new SQLTable(tableName, sequences,
                             DataTools.getBoolean(getConfig(), "quoteColumnNames", false),
                             DataTools.getBoolean(getConfig(), "quoteTableName", false));
        driver = SQLDriver.instance(dbName, table);

        String mode = (String) getConfig().get("sequenceMode");
        // The DataSource's own sequenceMode wins; otherwise the per-database-type setting applies.
        if (mode == null) mode = config.getString("sql." + driver.getDBType() + ".sequenceMode");
        // Matching ignores case, and any other text, including a missing setting, selects NATIVE.
        if ("jdbcDriver".equalsIgnoreCase(mode)) sequenceMode = SequenceMode.JDBC_DRIVER;
        else if ("none".equalsIgnoreCase(mode)) sequenceMode = SequenceMode.NONE;
        else sequenceMode = SequenceMode.NATIVE;
    }

    // accessors //////////////////////////////////////////////////////////////

    public SQLDriver getDriver() {
        return driver;
    }

    public SQLTable getTable() {
        return table;
    }

    public String getDBName() {
        return dbName;
    }

    public SequenceMode getSequenceMode() {
        return sequenceMode;
    }

    /**
     * Column name to sequence name ("__default" for the name the driver derives) for every
     * sequence field.
     */
    public Map getSequences() {
        return sequences;
    }

    public boolean isSQLDataSource() {
        return true;
    }

    /**
     * Fields included from related SQL DataSources are joined in the query.
     */
    public boolean canJoinIncludedFields() {
        return true;
    }

    public boolean shouldUseUTCDateTimes() {
        // The DataSource setting wins over the database's setting; when neither is present, UTC is
        // not used.
        Object setting = getConfig().get("useUTCDateTimes");
        if (setting != null) return DataTools.asBoolean(setting);
        return config.getBoolean("sql." + dbName + ".useUTCDateTimes", false);
    }

    /**
     * The column of a field: its nativeName, else its name.
     */
    public String getColumnName(String fieldName) {
        DSField field = getField(fieldName);
        if (field != null && field.getNativeName() != null) return field.getNativeName();
        return fieldName;
    }

    public String getFieldNameFromColumnName(String columnName) {
        // Looks the column up exactly first, then ignoring case, because drivers may report names
        // in another case: a result column "FIRST_NAME" still finds a field stored as
        // "first_name".
        Map map = native2DSFieldMap();
        String name = (String) map.get(columnName);
        if (name != null) return name;
        for (Iterator i = map.keySet().iterator(); i.hasNext();) {
            String column = (String) i.next();
            if (column.equalsIgnoreCase(columnName)) return (String) map.get(column);
        }
        // An unknown column is returned unchanged, so it is treated as a field of the same name.
        return columnName;
    }

    /**
     * Column name to field name for the fields stored in this DataSource's table.
     */
    public Map native2DSFieldMap() {
        // Only stored fields appear; if two fields share a column, the later field in field order
        // wins because put replaces the earlier entry.
        Map result = new LinkedHashMap();
        for (Iterator i = storedFieldNames().iterator(); i.hasNext();) {
            String name = (String) i.next();
            result.put(getColumnName(name), name);
        }
        return result;
    }

    /**
     * The fields with a column of their own in this DataSource's table: not included from other
     * DataSources, not customSQL, not in another table.
     */
    private List storedFieldNames() {
        List result = new ArrayList();
        List names = getFieldNames();
        if (names == null) return result;
        for (Iterator i = names.iterator(); i.hasNext();) {
            String name = (String) i.next();
            DSField field = getField(name);
            if (field == null) continue;
            // A field is skipped when it is included from another DataSource, computed by SQL, or
            // mapped to another table, because none of these has a column here to insert into,
            // update or create.
            if (field.getIncludeFrom() != null || field.getBoolean("customSQL", false)
                    || field.get("tableName") != null || field.get("customSelectExpression") != null
                    || field.get("customSQLExpression") != null || field.isInapplicable()) continue;
            result.add(name);
        }
        return result;
    }

    /**
     * Fields the operation binding names as taking their values from custom SQL
     * (<code>customValueFields</code>); null when it names none.
     */
    public List getCustomValueFields(Map opBinding) {
        return opBinding == null ? null : listProperty(opBinding.get("customValueFields"));
    }

    /**
     * Fields the operation binding names in <code>customFields</code>; null when it names none.
     */
    public List getCustomFields(Map opBinding) {
        return opBinding == null ? null : listProperty(opBinding.get("customFields"));
    }

    /**
     * A List is used as it is; any other value is split as a comma-separated string, so "a, b"
     * gives two names.
     */
    private static List listProperty(Object value) {
        if (value == null) return null;
        if (value instanceof List) return (List) value;
        return DataTools.commaSeparatedStringToList(value.toString());
    }

    /**
     * The live column names of the table, or null when the table does not exist.
     */
    public List getTableColumns() throws Exception {
        Connection conn = getConnection();
        try {
            DatabaseMetaData md = conn.getMetaData();
            String schema = (String) getConfig().get("schema");
            // the current schema (a sandbox's, where one is in effect) rather than any schema
            if (schema == null) schema = currentSchema(conn);
            String catalog = conn.getCatalog();
            // Databases store unquoted names in different cases, so the table name is tried as
            // given, in upper case and in lower case; the first spelling that yields columns wins.
            String[] candidates = {table.getName(), table.getName().toUpperCase(), table.getName().toLowerCase()};
            for (int c = 0; c < candidates.length; c++) {
                List columns = new ArrayList();
                ResultSet rs = md.getColumns(catalog, schema, candidates[c], null);
                try {
                    while (rs.next()) columns.add(rs.getString("COLUMN_NAME"));
                } finally {
                    rs.close();
                }
                if (!columns.isEmpty()) return columns;
            }
            return null;
        } finally {
            // The connection is freed on every path, including when metadata lookup throws.
            freeConnection(conn);
        }
    }

    private List primaryKeyNames() {
        // Declared primary keys are used when present; otherwise each field flagged as a primary
        // key is collected in field order, and the result may be empty.
        List pks = getPrimaryKeys();
        if (pks != null && !pks.isEmpty()) return pks;
        pks = new ArrayList();
        List names = getFieldNames();
        if (names != null) {
            for (Iterator i = names.iterator(); i.hasNext();) {
                String name = (String) i.next();
                DSField field = getField(name);
                if (field != null && field.isPrimaryKey()) pks.add(name);
            }
        }
        return pks;
    }

    // connections and transactions ///////////////////////////////////////////

    public Connection getConnection() throws Exception {
        return SQLConnectionManager.getConnection(dbName);
    }

    public void freeConnection(Connection conn) throws Exception {
        SQLConnectionManager.free(conn);
    }

    /**
     * The connection of the transaction of the request's queue for this database; one is started
     * when the request joins its queue's transaction and should start one (see
     * shouldAutoStartTransaction).  Null when the request is not transactional.
     */
    public Connection getTransactionalConnection(DSRequest req) throws Exception {
        if (req == null || req.getRPCManager() == null) return null;
        Connection conn = getExistingTransactionalConnection(req);
        // A transaction already started for this database by another request of the queue is
        // reused, and this request joins it when auto-join applies.
        if (conn != null) {
            if (shouldAutoJoinTransaction(req)) req.setPartOfTransaction(true);
            return conn;
        }
        // No transaction is started unless the request both auto-joins and should auto-start one;
        // the request then runs on a non-transactional connection.
        if (!shouldAutoJoinTransaction(req) || !shouldAutoStartTransaction(req, true)) return null;

        RPCManager rpc = req.getRPCManager();
        SQLTransaction.startTransaction(rpc, dbName);
        // The attribute makes registration happen once per database per queue, so commit or
        // rollback runs once even when many requests start through different instances.
        if (rpc.getAttribute(CALLBACK_ATTR + dbName) == null) {
            rpc.setAttribute(CALLBACK_ATTR + dbName, this);
            rpc.registerCallback(this);
        }
        req.setPartOfTransaction(true);
        // The connection is read back from the RPCManager after starting, so every request of the
        // queue gets the same one.
        return SQLTransaction.getConnection(rpc, dbName);
    }

    /**
     * The connection of an already started transaction for this database, or null.
     */
    public Connection getExistingTransactionalConnection(DSRequest req) throws Exception {
        if (req == null || req.getRPCManager() == null) return null;
        return SQLTransaction.getConnection(req.getRPCManager(), dbName);
    }

    public Object getTransactionObject(DSRequest req) throws Exception {
        return getExistingTransactionalConnection(req);
    }

    public String getTransactionObjectKey() throws Exception {
        return SQLTransaction.CONNECTION_ATTR + dbName;
    }

    /**
     * The queue succeeded: commit and end the transaction this DataSource started.
     */
    public void onSuccess(RPCManager rpc) throws Exception {
        // Returns early when no transaction exists for this database, so a queue that never
        // started one is left alone.
        if (SQLTransaction.getConnection(rpc, dbName) == null) return;
        try {
            SQLTransaction.commitTransaction(rpc, dbName);
        } finally {
            // Ending in finally releases the transaction even when the commit throws.
            endTransaction(rpc);
        }
    }

    /**
     * The queue failed: roll back and end the transaction this DataSource started.
     */
    public void onFailure(RPCManager rpc, boolean transactionFailed) throws Exception {
        if (SQLTransaction.getConnection(rpc, dbName) == null) return;
        try {
            SQLTransaction.rollbackTransaction(rpc, dbName);
        } finally {
            endTransaction(rpc);
        }
    }

    private void endTransaction(RPCManager rpc) throws Exception {
        // Removing the marker lets a later transaction on the same RPCManager register a callback
        // again.
        rpc.removeAttribute(CALLBACK_ATTR + dbName);
        if (SQLTransaction.getConnection(rpc, dbName) != null) SQLTransaction.endTransaction(rpc, dbName);
    }

    /**
     * Frees the driver's own (non-transactional) connection, then hands this instance back.
     */
    public void freeResources(DSRequest req) {
        // Only the driver's own connection is freed here; a transactional connection stays open
        // until onSuccess or onFailure.
        if (driver != null) driver.freeConnection();
        super.freeResources(req);
    }

    /**
     * Frees the driver's connection when the whole queue is done.
     */
    public void freeQueueResources(DSRequest req) {
        if (driver != null) driver.freeConnection();
    }

    public void clearState() {
        super.clearState();
        // Resetting the driver and the last-operation fields keeps one request's keys and row from
        // being reported for the next request.
        if (driver != null) driver.clearState();
        lastPrimaryKeys = null;
        lastRow = null;
    }

    // paging settings ////////////////////////////////////////////////////////

    /**
     * Whether the fetch is loaded progressively: no COUNT query, rows up to endRow plus
     * <code>lookAhead</code>, totalRows stretched by <code>endGap</code> while more rows exist.
     */
    public boolean isProgressiveLoading(DSRequest req) {
        // The request attribute wins over the operation binding, which wins over the DataSource
        // config; with none set, loading is not progressive.
        Object setting = req == null ? null : req.getAttribute("progressiveLoading");
        if (setting == null && req != null) {
            Map opBinding = getOperationBinding(req.getOperationType(), req.getOperationId());
            if (opBinding != null) setting = opBinding.get("progressiveLoading");
        }
        if (setting == null) setting = getConfig().get("progressiveLoading");
        return setting != null && DataTools.asBoolean(setting);
    }

    public int getLookAhead() {
        Object value = getConfig().get("lookAhead");
        // A non-numeric config value makes Integer.parseInt throw NumberFormatException; endGap
        // below behaves the same.
        return value == null ? config.getInt("sql.progressiveLoading.lookAhead", 1) : Integer.parseInt(value.toString());
    }

    public int getEndGap() {
        Object value = getConfig().get("endGap");
        return value == null ? config.getInt("sql.progressiveLoading.endGap", 20) : Integer.parseInt(value.toString());
    }

    /**
     * The paging strategy of a fetch: the binding's or DataSource's <code>sqlPaging</code>, else
     * "sqlLimit" when the database can limit a query, else "dropAtServer".
     */
    public static String getPaging(DSRequest req, Map opBinding, SQLDataSource ds) {
        // First setting found wins: binding, DataSource, database type, server default; only when
        // all are absent does the driver's LIMIT support decide.
        Object paging = opBinding == null ? null : opBinding.get("sqlPaging");
        if (paging == null) paging = ds.getConfig().get("sqlPaging");
        if (paging == null) paging = config.getString("sql." + ds.getDriver().getDBType() + ".defaultPaging");
        if (paging == null) paging = config.getString("sql.defaultPaging");
        if (paging == null) paging = ds.getDriver().supportsSQLLimit() ? "sqlLimit" : "dropAtServer";
        return paging.toString();
    }

    // clause maps used by the clause builders /////////////////////////////////

    /**
     * Field name to column name for the stored fields of the DataSources (the first DataSource
     * that has a field decides).
     */
    public static Map getField2ColumnMap(List dataSources) {
        Map result = new LinkedHashMap();
        for (Iterator d = dataSources.iterator(); d.hasNext();) {
            Object next = d.next();
            // Entries that are not SQLDataSources are skipped, and a field already mapped by an
            // earlier DataSource keeps its first column.
            if (!(next instanceof SQLDataSource)) continue;
            SQLDataSource ds = (SQLDataSource) next;
            List names = ds.getFieldNames();
            if (names == null) continue;
            for (Iterator i = names.iterator(); i.hasNext();) {
                String name = (String) i.next();
                if (result.containsKey(name)) continue;
                result.put(name, ds.getColumnName(name));
            }
        }
        return result;
    }

    /**
     * Column name to table name for the stored fields of the DataSources.
     */
    public static Map getColumn2TableMap(List dataSources) {
        Map result = new HashMap();
        for (Iterator d = dataSources.iterator(); d.hasNext();) {
            Object next = d.next();
            if (!(next instanceof SQLDataSource)) continue;
            SQLDataSource ds = (SQLDataSource) next;
            for (Iterator i = ds.native2DSFieldMap().keySet().iterator(); i.hasNext();) {
                String column = (String) i.next();
                // HashMap gives no order; the first DataSource in the list owning a column keeps
                // it.
                if (!result.containsKey(column)) result.put(column, ds.getTable().getName());
            }
        }
        return result;
    }

    // statement building /////////////////////////////////////////////////////

    /**
     * The generated clauses of a fetch, with the values of the where clause.
     */
    private class Query {
        String select;
        String table;
        String ansiJoin = "";
        String joinWhere = "";
        String where;
        String group;
        String groupWhere;
        String order = "";
        /**
         * Values for the "?" markers of the where clause, in the order they appear; empty when the
         * clause was built with values inline.
         */
        List params = new ArrayList();
        /**
         * Set when the binding's customSQL replaced the whole statement; customSQL then holds the
         * evaluated text and the other clauses are ignored.
         */
        boolean custom;
        String customSQL;
        /**
         * The Velocity context with the default clauses; non-null only when the binding has
         * templates, and passed on to the limit query.
         */
        Map context;
    }

    /**
     * Bindings with any of these keys, or customSQL, make a fetch build its clauses as text;
     * valuesClause is not listed, so on its own it does not affect fetches.
     */
    private static final String[] CLAUSE_TEMPLATES = {"selectClause", "tableClause", "whereClause",
            "groupClause", "groupWhereClause", "orderClause", "ansiJoinClause", "joinWhereClause"};

    private boolean hasTemplates(Map opBinding) {
        if (opBinding == null) return false;
        if (opBinding.get("customSQL") != null) return true;
        for (int i = 0; i < CLAUSE_TEMPLATES.length; i++) {
            if (opBinding.get(CLAUSE_TEMPLATES[i]) != null) return true;
        }
        return false;
    }

    private boolean useAnsiJoins() {
        Object setting = getConfig().get("useAnsiJoins");
        if (setting != null) return DataTools.asBoolean(setting);
        return config.getBoolean("sql.useAnsiJoins", false);
    }

    private boolean autoQuote(Map opBinding) {
        Object setting = opBinding == null ? null : opBinding.get("autoQuoteCustomSQL");
        if (setting == null) setting = getConfig().get("autoQuoteCustomSQL");
        // Auto-quoting is on unless the binding or DataSource sets autoQuoteCustomSQL to false;
        // the binding's setting is checked first.
        return setting == null || DataTools.asBoolean(setting);
    }

    private String evaluate(String template, Map context, String name, Map opBinding) throws Exception {
        // The name labels the template for Velocity, and this DataSource is passed along for the
        // evaluation.
        return Velocity.evaluateAsString(template, context, name, this, autoQuote(opBinding));
    }

    /**
     * Builds the clauses of a fetch.  With inline, or when the binding holds templates, values are
     * written into the SQL; otherwise they are parameters.
     */
    private Query buildQuery(DSRequest req, Map opBinding, boolean qualify, boolean inline) throws Exception {
        Query q = new Query();
        // A request for fields included from another DataSource already carries its field data, so
        // it is only built here for direct requests.
        if (req.getIncludeFrom() == null) req.buildFieldData(false);
        List dataSources = DataTools.makeList(this);
        boolean templates = hasTemplates(opBinding);
        // Template output is plain text that cannot carry JDBC parameters, so templates force
        // values to be written inline.
        inline = inline || templates;

        SQLSelectClause selectClause = new SQLSelectClause(req, dataSources, qualify);
        List customValueFields = getCustomValueFields(opBinding);
        // customValueFields wins; customFields serves only when the binding lacks it.
        if (customValueFields == null) customValueFields = getCustomFields(opBinding);
        selectClause.setCustomValueFields(customValueFields);
        q.select = selectClause.getSQLString(driver);
        q.group = selectClause.getGroupByString();

        q.table = new SQLTableClause(req, dataSources).getSQLString();
        // Joins to related tables go either into the FROM part as ANSI joins or into a join
        // condition ANDed into WHERE, never both.
        if (useAnsiJoins()) {
            q.ansiJoin = new SQLAnsiJoinClause(req, dataSources, qualify).getSQLString();
        } else {
            q.joinWhere = new SQLJoinWhereClause(req, dataSources, qualify).getSQLString();
        }

        SQLWhereClause whereClause = new SQLWhereClause(req, dataSources, qualify, inline);
        q.where = whereClause.getSQLString();
        q.params = whereClause.getParameters();

        SQLOrderClause orderClause = new SQLOrderClause(req, dataSources, qualify, false);
        orderClause.setCustomValueFields(customValueFields);
        q.order = orderClause.getSQLString();

        // Without templates the generated clauses are final, and context stays null.
        if (!templates) return q;

        // Each $default...Clause reference gets the generated text; groupWhere has no generated
        // form, so its reference is empty.
        Map context = Velocity.getStandardContextMap(req);
        context.put("defaultSelectClause", q.select);
        context.put("defaultTableClause", q.table);
        context.put("defaultAnsiJoinClause", q.ansiJoin);
        context.put("defaultJoinWhereClause", q.joinWhere);
        context.put("defaultWhereClause", q.where);
        context.put("defaultGroupClause", q.group == null ? "" : q.group);
        context.put("defaultGroupWhereClause", "");
        context.put("defaultOrderClause", q.order);
        q.context = context;

        // customSQL replaces the statement outright, so any clause templates in the same binding
        // are not evaluated.
        if (opBinding.get("customSQL") != null) {
            q.custom = true;
            q.customSQL = evaluate((String) opBinding.get("customSQL"), context, "customSQL", opBinding);
            return q;
        }
        if (opBinding.get("selectClause") != null) q.select = evaluate((String) opBinding.get("selectClause"), context, "selectClause", opBinding);
        if (opBinding.get("tableClause") != null) q.table = evaluate((String) opBinding.get("tableClause"), context, "tableClause", opBinding);
        if (opBinding.get("ansiJoinClause") != null) q.ansiJoin = evaluate((String) opBinding.get("ansiJoinClause"), context, "ansiJoinClause", opBinding);
        if (opBinding.get("joinWhereClause") != null) q.joinWhere = evaluate((String) opBinding.get("joinWhereClause"), context, "joinWhereClause", opBinding);
        if (opBinding.get("whereClause") != null) q.where = evaluate((String) opBinding.get("whereClause"), context, "whereClause", opBinding);
        if (opBinding.get("groupClause") != null) q.group = evaluate((String) opBinding.get("groupClause"), context, "groupClause", opBinding);
        if (opBinding.get("groupWhereClause") != null) q.groupWhere = evaluate((String) opBinding.get("groupWhereClause"), context, "groupWhereClause", opBinding);
        if (opBinding.get("orderClause") != null) q.order = evaluate((String) opBinding.get("orderClause"), context, "orderClause", opBinding);
        // A where template that evaluates to blank is replaced by the always-true condition, so
        // "WHERE" is never left without a condition.
        if (q.where == null || q.where.trim().length() == 0) q.where = SQLWhereClause.DEFAULT_POSITIVE_CLAUSE;
        return q;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * SELECT ... FROM ... WHERE ... [GROUP BY ...] [HAVING ...], without the ORDER BY.
     */
    private String selectStatement(Query q) {
        if (q.custom) return q.customSQL;
        StringBuffer sql = new StringBuffer("SELECT ");
        sql.append(q.select).append(" FROM ").append(q.table);
        // With ANSI joins the join text follows the table directly; otherwise the join condition
        // is ANDed after the WHERE condition, in parentheses so its ORs cannot bind to the
        // criteria.
        if (!isBlank(q.ansiJoin)) sql.append(q.ansiJoin);
        sql.append(" WHERE ").append(q.where);
        if (isBlank(q.ansiJoin) && !isBlank(q.joinWhere)) sql.append(" AND (").append(q.joinWhere).append(")");
        if (!isBlank(q.group)) sql.append(" GROUP BY ").append(q.group);
        if (!isBlank(q.groupWhere)) sql.append(" HAVING ").append(q.groupWhere);
        return sql.toString();
    }

    private String withOrder(String sql, Query q) {
        // customSQL must carry its own ORDER BY; nothing is appended to it.
        if (q.custom || isBlank(q.order)) return sql;
        return sql + " ORDER BY " + q.order;
    }

    /**
     * One generated clause of a request on this DataSource, as text with the values written in.
     * <code>All</code> is the complete SELECT with its ORDER BY; with no criteria its condition is
     * <code>WHERE ('1'='1')</code>.  <code>Order</code> has no ORDER BY keyword.
     */
    public String getSQLClauseForThisDS(SQLClauseType type, DSRequest req, boolean qualifyColumnNames) throws Exception {
        Map opBinding = getOperationBinding(req.getOperationType(), req.getOperationId());
        // Values are always inlined, because the clause is returned as text with no parameter
        // list.
        Query q = buildQuery(req, opBinding, qualifyColumnNames, true);
        switch (type) {
            case All: return withOrder(selectStatement(q), q);
            case Select: return q.select;
            case Table: return q.table;
            case Where: return q.where;
            case AnsiJoin: return q.ansiJoin;
            case JoinWhere: return q.joinWhere;
            // A blank group or groupWhere yields the literal reference text rather than an empty
            // string, so a template using it keeps its placeholder.
            case Group: return isBlank(q.group) ? "$defaultGroupClause" : q.group;
            case GroupWhere: return isBlank(q.groupWhere) ? "$defaultGroupWhereClause" : q.groupWhere;
            case Order: return q.order;
            default: throw new Exception("Unknown clause type " + type);
        }
    }

    /**
     * A clause of a request, rendered by the request's own SQLDataSource.
     */
    public static String getSQLClause(SQLClauseType type, DSRequest req) throws Exception {
        DataSource ds = req.getDataSource();
        // Only SQLDataSources can render clauses; others cause an exception naming the DataSource.
        if (!(ds instanceof SQLDataSource)) {
            throw new Exception("DataSource " + req.getDataSourceName() + " is not an SQLDataSource");
        }
        return ((SQLDataSource) ds).getSQLClauseForThisDS(type, req, true);
    }

    /**
     * Wraps a query so it returns only the request's rows from startRow up to endRow, through the
     * driver's limitQuery.  The order clause (without ORDER BY, or <code>$defaultOrderClause</code>)
     * is passed on for drivers that need it to number the rows.
     */
    public static String getDatabaseSpecificFetchQuery(String query, List dataSources, DSRequest req,
                                                       SQLDriver driver, String orderClause,
                                                       DSResponse resp, Map context) throws Exception {
        long startRow = req.getStartRow();
        // A negative batch (endRow before startRow) is clamped to zero rows.
        long batchSize = req.getEndRow() - startRow;
        if (batchSize < 0) batchSize = 0;
        if (context == null) context = new HashMap();
        if (isBlank(orderClause)) orderClause = "$defaultOrderClause";
        else if (orderClause.trim().toUpperCase().startsWith("ORDER BY")) orderClause = orderClause.trim().substring(8).trim();
        List outputColumns = req.getConsolidatedOutputs();
        if (resp != null) resp.setStartRow(startRow);
        // Drivers that override the long form get the order clause and context; others fall back
        // to the short form.
        if (overridesFullLimitQuery(driver)) {
            return driver.limitQuery(query, startRow, batchSize, outputColumns, orderClause, req, dataSources, context);
        }
        return driver.limitQuery(query, startRow, batchSize, outputColumns, req);
    }

    /**
     * Whether the driver implements the limitQuery form that takes the order clause (drivers that
     * number rows need it); the others implement the short form.
     */
    private static boolean overridesFullLimitQuery(SQLDriver driver) {
        try {
            // getMethod finds the public method wherever it is declared; if its declaring class is
            // SQLDriver itself, the driver's class did not override it. A missing public method
            // also counts as not overridden.
            Method m = driver.getClass().getMethod("limitQuery", String.class, long.class, long.class, List.class,
                                                   String.class, DSRequest.class, List.class, Map.class);
            return m.getDeclaringClass() != SQLDriver.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    // fetch //////////////////////////////////////////////////////////////////

    public DSResponse executeFetch(DSRequest req) throws Exception {
        Map opBinding = getOperationBinding(req.getOperationType(), req.getOperationId());
        if (req.getIncludeFrom() == null) req.buildFieldData(true);
        Query q = buildQuery(req, opBinding, true, false);
        List dataSources = DataTools.makeList(this);
        DSResponse resp = new DSResponse(this);

        String statement = selectStatement(q);
        String query = withOrder(statement, q);

        long startRow = req.getStartRow();
        long endRow = req.getEndRow();
        // A negative endRow means no paging; a window with no rows (startRow 20, endRow 20)
        // returns an empty page whose totalRows equals startRow without querying.
        boolean paged = endRow >= 0 && !(startRow == 0 && endRow < 0);
        if (paged && endRow <= startRow) {
            resp.setStartRow(startRow);
            resp.setData(new ArrayList());
            resp.setEndRow(startRow);
            resp.setTotalRows(startRow);
            return resp;
        }

        // The paging setting is read before the branches, but sqlLimit is still only used when the
        // driver supports it and the binding has no customSQL.
        String paging = getPaging(req, opBinding, this);
        boolean progressive = isProgressiveLoading(req);
        List rows;
        if (!paged) {
            rows = driver.executeQuery(query, q.params, dataSources, opBinding, req, resp);
            // A null row list means the driver is streaming the result; the response then only
            // needs success set.
            if (rows == null) return streamed(resp);
            resp.setStartRow(0);
            resp.setData(rows);
            resp.setEndRow(rows.size());
            resp.setTotalRows(rows.size());
            return resp;
        }

        if ("sqlLimit".equals(paging) && driver.supportsSQLLimit() && !q.custom) {
            Long total = null;
            long fetchEnd = endRow;
            if (progressive) {
                // Progressive loading skips the COUNT and reads lookAhead extra rows to learn
                // whether more exist: startRow 0, endRow 75, lookAhead 1 reads up to 76 rows.
                fetchEnd = endRow + getLookAhead();
            } else {
                Map countContext = new HashMap();
                // The COUNT uses the same select, table, joins, where and grouping as the fetch,
                // with the same parameters, so it counts exactly the rows paged over; blank parts
                // go in as their $default references.
                String countQuery = driver.getRowCountQueryString(q.select, q.table,
                        isBlank(q.ansiJoin) ? "$defaultAnsiJoinClause" : q.ansiJoin, q.where,
                        isBlank(q.joinWhere) ? "$defaultJoinWhereClause" : "(" + q.joinWhere + ")",
                        isBlank(q.group) ? "$defaultGroupClause" : q.group,
                        isBlank(q.groupWhere) ? "$defaultGroupWhereClause" : q.groupWhere, countContext);
                Object count = driver.executeScalar(countQuery, q.params, req);
                // The count arrives as whatever numeric type the driver returns, so it goes
                // through BigDecimal to a long; no result counts as zero.
                total = Long.valueOf(count == null ? 0 : new BigDecimal(count.toString()).longValue());
            }
            // The request's endRow is changed only while the limit query is built, and restored in
            // finally so later steps see the client's window.
            long savedEnd = req.getEndRow();
            req.setEndRow(fetchEnd);
            String limited;
            try {
                Map context = q.context != null ? q.context : new HashMap();
                limited = getDatabaseSpecificFetchQuery(query, dataSources, req, driver, q.order, resp, context);
            } finally {
                req.setEndRow(savedEnd);
            }
            rows = driver.executeQuery(limited, q.params, dataSources, opBinding, req, resp);
            if (rows == null) return streamed(resp);
            resp.setStartRow(startRow);
            // Extra rows are cut off the page. With batch 75: 76 rows give a 75-row page and
            // totalRows 0 + 76 + 20 = 96 with endGap 20; 40 rows give totalRows 40, ending the
            // list.
            if (progressive) {
                long batch = endRow - startRow;
                List page = rows.size() > batch ? new ArrayList(rows.subList(0, (int) batch)) : rows;
                resp.setData(page);
                resp.setEndRow(startRow + page.size());
                long totalRows = startRow + rows.size();
                if (rows.size() > batch) totalRows += getEndGap();
                resp.setTotalRows(totalRows);
                resp.setProgressiveLoading(true);
            } else {
                resp.setData(rows);
                resp.setEndRow(startRow + rows.size());
                resp.setTotalRows(total.longValue());
            }
            return resp;
        }

        // drop at the server: read everything, keep the window
        List all = driver.executeQuery(query, q.params, dataSources, opBinding, req, null);
        List page = new ArrayList();
        for (int i = (int) startRow; i < endRow && i < all.size(); i++) page.add(all.get(i));
        resp.setStartRow(startRow);
        resp.setData(page);
        resp.setEndRow(startRow + page.size());
        resp.setTotalRows(all.size());
        return resp;
    }

    private DSResponse streamed(DSResponse resp) {
        resp.setSuccess();
        return resp;
    }

    /**
     * The records matching a criteria Map, fetched with a request on this instance that shares the
     * request's queue and transaction.
     */
    private List fetchByCriteria(Map criteria, DSRequest parent) throws Exception {
        // The work request runs on this same instance and the parent's RPCManager, so it shares
        // the queue and its transaction connection.
        DSRequest work = new DSRequest(this, "fetch", parent == null ? null : parent.getRPCManager());
        if (parent != null) {
            work.context = parent.context;
            work.setClientRequest(false);
            // Copying the parent's context and attributes gives the nested fetch the same
            // settings, and marking it a server request keeps it from being handled as client
            // input.
            for (Iterator i = parent.getAttributeNames(); i.hasNext();) {
                String key = (String) i.next();
                work.setAttribute(key, parent.getAttribute(key));
            }
            work.setPrimaryDSRequest(parent);
        }
        work.setCriteria(criteria);
        // Exact matching keeps "5" from matching "15" when the criteria are key values.
        work.setTextMatchStyle("exact");
        work.buildFieldData(false);
        // No operation binding is passed, so binding templates never reshape these read-backs; no
        // ORDER BY or paging is applied either.
        Query q = buildQuery(work, null, true, false);
        String query = selectStatement(q);
        return driver.executeQuery(query, q.params, DataTools.makeList(this), null, work, null);
    }

    // streaming //////////////////////////////////////////////////////////////

    public boolean hasNextRecord(DSResponse response) throws StreamingResponseException {
        return response.hasNextRecord();
    }

    public Map streamNextRecord(DSResponse response) throws StreamingResponseException {
        Object record = streamNextRecordAsObject(response);
        // Maps are returned as they are; a bean record is converted to a Map of its properties.
        if (record == null || record instanceof Map) return (Map) record;
        return getProperties(record);
    }

    /**
     * The record at the cursor of the streamed result set; the cursor then moves on, and the result
     * set is closed after the last record.
     */
    public Object streamNextRecordAsObject(DSResponse response) throws StreamingResponseException {
        Map context = response.getStreamingContext();
        if (context == null || !response.hasNextRecord()) return null;
        ResultSet rs = (ResultSet) context.get("resultSet");
        try {
            Object record = SQLTransform.toMapOrBean(rs, (List) context.get("dataSources"),
                    (Map) context.get("opConfig"), (DSRequest) context.get("dsRequest"));
            // The current row is converted before the cursor moves, so streaming must begin with
            // the result set positioned on its first row.
            boolean more = rs.next();
            response._setHasNextRecord(more);
            // endRow counts the records streamed so far, one per call.
            response.setEndRow(response.getEndRow() + 1);
            if (!more) closeStream(rs);
            return record;
        } catch (Exception e) {
            // On any failure the result set and its statement are closed and streaming marked
            // finished before the error is raised.
            closeStream(rs);
            response._setHasNextRecord(false);
            throw new StreamingResponseException("Error reading the next streamed record: " + e.getMessage(), e);
        }
    }

    private void closeStream(ResultSet rs) {
        try {
            // The statement is read before closing, because methods of a closed ResultSet throw.
            Statement stmt = rs.getStatement();
            rs.close();
            if (stmt != null) stmt.close();
        } catch (Exception e) {
            log.debug("Error closing a streamed result set: " + e);
        }
    }

    // add ////////////////////////////////////////////////////////////////////

    public DSResponse executeAdd(DSRequest req) throws Exception {
        Map opBinding = getOperationBinding(req.getOperationType(), req.getOperationId());
        List valueSets = req.getValueSets();
        // A request without valueSets adds its single values record.
        if (valueSets == null || valueSets.isEmpty()) valueSets = DataTools.makeList(req.getValues());
        RequestValuesStrategy strategy = cacheSyncStrategy(opBinding);
        DSResponse resp = new DSResponse(this);
        List added = new ArrayList();
        long affected = 0;
        for (Iterator i = valueSets.iterator(); i.hasNext();) {
            Map values = (Map) i.next();
            // A null value set is treated as empty; if no sequence supplies a column, addRecord
            // then throws.
            if (values == null) values = new HashMap();
            // Each record is read back from the table only when no cache sync strategy will supply
            // the response data.
            Map record = addRecord(req, values, opBinding, strategy == null);
            // The affected count is the number of value sets added, not a count reported by the
            // database.
            affected++;
            if (record != null) added.add(record);
        }
        resp.setAffectedRows(affected);
        resp.setSuccess();
        if (strategy != null) added = strategy.getCacheSyncData(req, resp);
        // One added record is returned as a Map, several as a List.
        resp.setData(added == null ? new ArrayList() : (added.size() == 1 ? added.get(0) : added));
        return resp;
    }

    /**
     * The cache sync strategy of the operation (its binding's cacheSyncStrategy, else the
     * DataSource's): "requestValues", "sqlGetKeys" or a strategy class name; null for the default,
     * "refetch", which fetches the changed records again.
     */
    private RequestValuesStrategy cacheSyncStrategy(Map opBinding) throws Exception {
        Object name = opBinding != null ? opBinding.get("cacheSyncStrategy") : null;
        if (name == null) name = getConfig().get("cacheSyncStrategy");
        if (name == null || "refetch".equals(name)) return null;
        if ("requestValues".equals(name)) return new RequestValuesStrategy();
        if ("sqlGetKeys".equals(name)) return new SQLGetKeysStrategy();
        // Any other name is loaded as a class with a no-argument constructor; a class that is not
        // a RequestValuesStrategy fails with ClassCastException.
        return (RequestValuesStrategy) Class.forName(name.toString()).getDeclaredConstructor().newInstance();
    }

    private Map addRecord(DSRequest req, Map values, Map opBinding) throws Exception {
        return addRecord(req, values, opBinding, true);
    }

    private Map addRecord(DSRequest req, Map values, Map opBinding, boolean refetch) throws Exception {
        List columns = new ArrayList();
        List expressions = new ArrayList();
        List params = new ArrayList();
        List pks = primaryKeyNames();
        Map pkValues = new LinkedHashMap();
        List sequencesNotPresent = new ArrayList();
        // customSQL or valuesClause makes the statement text, so eligible values are written as
        // literals.
        boolean templates = opBinding != null && (opBinding.get("customSQL") != null || opBinding.get("valuesClause") != null);

        for (Iterator i = storedFieldNames().iterator(); i.hasNext();) {
            String name = (String) i.next();
            DSField field = getField(name);
            String column = driver.escapeColumnName(getColumnName(name));
            // containsKey, not a null check: a key present with a null value still writes NULL
            // into its column.
            if (values.containsKey(name)) {
                Object value = values.get(name);
                columns.add(column);
                expressions.add(valueExpression(field, value, params, templates));
                if (pks.contains(name)) pkValues.put(name, value);
            } else if ("sequence".equals(field.getType())) {
                if (sequenceMode == SequenceMode.NATIVE) {
                    String next = driver.getNextSequenceValue(getColumnName(name), this);
                    if (next != null) {
                        columns.add(column);
                        expressions.add(next);
                    }
                }
                // A key that the client did not supply and the database generates is noted, so its
                // value can be read back after the insert.
                if (pks.contains(name)) sequencesNotPresent.add(name);
            } else if (pks.contains(name) && field.isAutoGenerated()) {
                sequencesNotPresent.add(name);
            }
        }
        // With no columns an INSERT cannot be formed, so the add fails before touching the
        // database.
        if (columns.isEmpty()) throw new Exception("Nothing to add to " + table.getName() + ": no values for its columns");

        // Builds " (a, b) VALUES (?, ?)"; column and expression lists always have the same length
        // because they are filled together.
        StringBuffer valuesClause = new StringBuffer(" (");
        for (int c = 0; c < columns.size(); c++) {
            if (c > 0) valuesClause.append(", ");
            valuesClause.append(columns.get(c));
        }
        valuesClause.append(") VALUES (");
        for (int c = 0; c < expressions.size(); c++) {
            if (c > 0) valuesClause.append(", ");
            valuesClause.append(expressions.get(c));
        }
        valuesClause.append(")");
        String sql = "INSERT INTO " + tableReference() + valuesClause;
        if (templates) {
            Map context = Velocity.getStandardContextMap(req);
            context.put("defaultTableClause", tableReference());
            context.put("defaultValuesClause", valuesClause.toString());
            if (opBinding.get("customSQL") != null) {
                sql = evaluate((String) opBinding.get("customSQL"), context, "customSQL", opBinding);
            } else {
                // A valuesClause template replaces everything after the table name; values not
                // written inline are still passed as parameters.
                sql = "INSERT INTO " + tableReference() + " "
                      + evaluate((String) opBinding.get("valuesClause"), context, "valuesClause", opBinding);
            }
        }

        // The flag is cleared before the insert, so only a flag raised during this insert counts
        // when several value sets are added in one request.
        req.removeAttribute("_jdbcGeneratedKeys");
        driver.executeUpdate(sql, params, req);

        // Keys start from the client-supplied values; keys the JDBC driver generated are merged
        // over them, skipping null key names.
        Map keys = new LinkedHashMap(pkValues);
        if (Boolean.TRUE.equals(req.getAttribute("_jdbcGeneratedKeys"))) {
            Map generated = driver.getJdbcPKs();
            for (Iterator i = generated.keySet().iterator(); i.hasNext();) {
                Object key = i.next();
                if (key != null) keys.put(key, generated.get(key));
            }
        } else if (!sequencesNotPresent.isEmpty() && sequenceMode != SequenceMode.NONE) {
            keys = driver.fetchLastPrimaryKeys(keys, sequencesNotPresent, this, req);
        }
        lastPrimaryKeys = keys;

        Map record = null;
        // The record is read back only when every primary key is known; a read-back that finds
        // other than one row is ignored.
        if (refetch && !keys.isEmpty() && keys.keySet().containsAll(pks) && !pks.isEmpty()) {
            List rows = fetchByCriteria(keys, req);
            if (rows != null && rows.size() == 1) record = (Map) rows.get(0);
        }
        // Without a read-back, the record is the submitted values with the keys laid over them.
        if (record == null) {
            record = new LinkedHashMap(values);
            record.putAll(keys);
        }
        lastRow = record;
        return record;
    }

    private String tableReference() {
        String schema = (String) getConfig().get("schema");
        String name = table.getNameQuotedIfNecessary(this);
        // With a schema configured, the table is qualified by it and the driver's separator.
        return schema != null ? schema + driver.getQualifiedSchemaSeparator() + name : name;
    }

    /**
     * A "?" with the value added to the parameters, or the value written as a literal.
     */
    private String valueExpression(DSField field, Object value, List params, boolean inline) throws Exception {
        // Inlined values are literal text escaped by the driver; NULL is always written as the
        // keyword. Fields the driver cannot inline still become parameters.
        if (inline && (value == null || driver.fieldAssignableInline(field))) {
            return value == null ? "NULL" : driver.sqlInTransform(toFieldValue(value, field, this), field, this);
        }
        // Drivers that do not bind nulls as parameters get the NULL keyword instead of a "?".
        if (value == null && !driver.shouldParameterizeNullValues()) return "NULL";
        Object jdbcValue = toJdbcValue(value, field, this);
        // Stream values go through the driver, which returns what is bound in their place.
        if (jdbcValue instanceof InputStream) jdbcValue = driver.handleInputStream((InputStream) jdbcValue);
        params.add(jdbcValue);
        return "?";
    }

    // update and remove //////////////////////////////////////////////////////

    /**
     * The primary key values of the record an update or remove addresses: from the criteria, then
     * the values, then the old values.  Null when any key is missing.
     */
    private Map primaryKeyValues(DSRequest req) {
        List pks = primaryKeyNames();
        if (pks.isEmpty()) return null;
        Map criteria = req.getCriteria(false);
        Map values = req.getValues();
        Map oldValues = req.getOldValues();
        Map result = new LinkedHashMap();
        for (Iterator i = pks.iterator(); i.hasNext();) {
            String pk = (String) i.next();
            Object value = null;
            // The first non-null source wins, criteria before values before oldValues, so a
            // changed key in values does not redirect the update.
            if (criteria != null && criteria.get(pk) != null) value = criteria.get(pk);
            else if (values != null && values.get(pk) != null) value = values.get(pk);
            else if (oldValues != null && oldValues.get(pk) != null) value = oldValues.get(pk);
            // A missing key, or one given as a list or map (criteria such as {id: [1, 2]}), does
            // not name a single record, so null sends the request to the multi-record path.
            if (value == null || value instanceof Collection || value instanceof Map) return null;
            result.put(pk, value);
        }
        return result;
    }

    private boolean allowMultiUpdate(DSRequest req, Map opBinding) {
        // The request's own flag wins; otherwise the binding's allowMultiUpdate decides,
        // defaulting to false.
        if (req.getAllowMultiUpdate()) return true;
        return opBinding != null && DataTools.asBoolean(opBinding.get("allowMultiUpdate"), false);
    }

    /**
     * The WHERE condition of an update or remove: by primary key, else (when allowed) by the
     * request's criteria.
     */
    private SQLWhereClause modificationWhere(DSRequest req, Map opBinding, Map pkValues, boolean inline) throws Exception {
        List dataSources = DataTools.makeList(this);
        if (pkValues != null) return new SQLWhereClause(req, pkValues, dataSources, false, inline);
        // Without all keys the operation must explicitly allow multi-record updates, otherwise
        // UpdateWithoutPKException stops it.
        if (!allowMultiUpdate(req, opBinding)) {
            throw new UpdateWithoutPKException("Criteria received from the client for a "
                    + req.getOperationType() + " on " + getName() + " do not include values for all primary keys "
                    + primaryKeyNames() + ", and the operation does not allow updating several records");
        }
        Map criteria = req.getCriteria(false);
        // Empty criteria would match every row, so they are refused even when multi-record updates
        // are allowed.
        if (criteria == null || criteria.isEmpty()) {
            throw new Exception("A " + req.getOperationType() + " on " + getName() + " without criteria would affect every record");
        }
        // The raw criteria are used here, so the where clause sees the criteria as the client sent
        // them.
        return new SQLWhereClause(req, req.getRawCriteria(), dataSources, false, inline);
    }

    public DSResponse executeUpdate(DSRequest req) throws Exception {
        Map opBinding = getOperationBinding(req.getOperationType(), req.getOperationId());
        // Any template makes the statement text, so values that can be inlined are written as
        // literals.
        boolean templates = opBinding != null && (opBinding.get("customSQL") != null
                || opBinding.get("whereClause") != null || opBinding.get("valuesClause") != null);
        Map pkValues = primaryKeyValues(req);
        SQLWhereClause where = modificationWhere(req, opBinding, pkValues, templates);
        Map values = req.getValues();

        List params = new ArrayList();
        StringBuffer set = new StringBuffer();
        for (Iterator i = storedFieldNames().iterator(); i.hasNext();) {
            String name = (String) i.next();
            if (values == null || !values.containsKey(name)) continue;
            Object value = values.get(name);
            // A key column set to the value it is addressed by is left out of SET; a changed key
            // value is written.
            if (pkValues != null && pkValues.containsKey(name) && value != null && value.equals(pkValues.get(name))) continue;
            DSField field = getField(name);
            if (set.length() > 0) set.append(", ");
            set.append(driver.escapeColumnName(getColumnName(name))).append(" = ")
               .append(valueExpression(field, value, params, templates));
        }
        String whereSQL = where.getSQLString();
        // Where parameters come after SET parameters, matching the order of the "?" markers in the
        // statement.
        params.addAll(where.getParameters());

        String sql;
        // Templates are evaluated even when SET is empty, because a template may supply its own
        // values.
        if (templates) {
            Map context = Velocity.getStandardContextMap(req);
            context.put("defaultTableClause", tableReference());
            context.put("defaultValuesClause", set.toString());
            context.put("defaultWhereClause", whereSQL);
            if (opBinding.get("customSQL") != null) {
                sql = evaluate((String) opBinding.get("customSQL"), context, "customSQL", opBinding);
            } else {
                String valuesClause = opBinding.get("valuesClause") != null
                        ? evaluate((String) opBinding.get("valuesClause"), context, "valuesClause", opBinding) : set.toString();
                String whereClause = opBinding.get("whereClause") != null
                        ? evaluate((String) opBinding.get("whereClause"), context, "whereClause", opBinding) : whereSQL;
                sql = "UPDATE " + tableReference() + " SET " + valuesClause + " WHERE " + whereClause;
            }
        } else {
            // With nothing to set, no UPDATE runs: the current record is returned with 0 affected
            // rows.
            if (set.length() == 0) {
                // nothing to change: report the record as it is
                DSResponse resp = new DSResponse(this);
                List rows = pkValues == null ? new ArrayList() : fetchByCriteria(pkValues, req);
                resp.setData(rows);
                resp.setAffectedRows(0);
                resp.setSuccess();
                return resp;
            }
            sql = "UPDATE " + tableReference() + " SET " + set + " WHERE " + whereSQL;
        }

        int affected = driver.executeUpdate(sql, params, req);
        DSResponse resp = new DSResponse(this);
        resp.setAffectedRows(affected);

        RequestValuesStrategy strategy = cacheSyncStrategy(opBinding);
        List rows = new ArrayList();
        if (pkValues != null) {
            // Keys changed by the update are used to find the record afterwards: addressed by id 5
            // with values {id: 7}, the row is read back with id 7.
            Map newKeys = new LinkedHashMap(pkValues);
            for (Iterator i = pkValues.keySet().iterator(); i.hasNext();) {
                Object pk = i.next();
                if (values != null && values.get(pk) != null) newKeys.put(pk, values.get(pk));
            }
            lastPrimaryKeys = newKeys;
            if (strategy == null) rows = fetchByCriteria(newKeys, req);
        }
        if (strategy != null) {
            resp.setSuccess();
            rows = strategy.getCacheSyncData(req, resp);
            if (rows == null) rows = new ArrayList();
        } else if (pkValues == null && affected > 0) {
            rows = fetchByCriteria(req.getCriteria(false), req);
        }
        if (!rows.isEmpty()) lastRow = rows.get(0);
        // One row is returned as a Map, several as a List.
        resp.setData(rows.size() == 1 ? rows.get(0) : rows);
        resp.setSuccess();
        return resp;
    }

    public DSResponse executeRemove(DSRequest req) throws Exception {
        Map opBinding = getOperationBinding(req.getOperationType(), req.getOperationId());
        boolean templates = opBinding != null && (opBinding.get("customSQL") != null || opBinding.get("whereClause") != null);
        Map pkValues = primaryKeyValues(req);
        SQLWhereClause where = modificationWhere(req, opBinding, pkValues, templates);
        String whereSQL = where.getSQLString();
        // The parameters are copied so the where clause's list is not changed.
        List params = new ArrayList(where.getParameters());

        String sql = "DELETE FROM " + tableReference() + " WHERE " + whereSQL;
        if (templates) {
            Map context = Velocity.getStandardContextMap(req);
            context.put("defaultTableClause", tableReference());
            context.put("defaultWhereClause", whereSQL);
            if (opBinding.get("customSQL") != null) {
                sql = evaluate((String) opBinding.get("customSQL"), context, "customSQL", opBinding);
            } else {
                sql = "DELETE FROM " + tableReference() + " WHERE "
                      + evaluate((String) opBinding.get("whereClause"), context, "whereClause", opBinding);
            }
        }
        int affected = driver.executeUpdate(sql, params, req);
        DSResponse resp = new DSResponse(this);
        resp.setAffectedRows(affected);
        if (pkValues != null) {
            lastPrimaryKeys = pkValues;
            // The removed keys are returned only when a row was actually deleted; a multi-record
            // remove returns no rows.
            resp.setData(affected > 0 ? DataTools.makeList(new LinkedHashMap(pkValues)) : new ArrayList());
        } else {
            resp.setData(new ArrayList());
        }
        resp.setSuccess();
        // Success is set before the strategy runs, because the strategy receives the response to
        // build its data.
        RequestValuesStrategy strategy = cacheSyncStrategy(opBinding);
        if (strategy != null) {
            List removed = strategy.getCacheSyncData(req, resp);
            resp.setData(removed == null ? new ArrayList() : removed);
        }
        return resp;
    }

    /**
     * downloadFile and viewFile: the record the request's primary key names, with the contents of
     * the download field (a binary field) as an InputStream, which RPCManager streams back.
     */
    public DSResponse executeDownload(DSRequest req) throws Exception {
        Map pkValues = primaryKeyValues(req);
        String fieldName = req.getDownloadFieldName();
        DSResponse resp = new DSResponse(this);
        List rows = pkValues == null ? null : fetchByCriteria(pkValues, req);
        if (rows == null || rows.size() != 1 || fieldName == null) {
            // Fails when the key is incomplete, no single record matches, or no download field is
            // named.
            resp.setFailure("No file to download for " + pkValues + (fieldName == null ? "" : " in field " + fieldName));
            return resp;
        }
        Map record = new LinkedHashMap((Map) rows.get(0));
        Object contents = record.get(fieldName);
        // Byte arrays are wrapped as a stream; contents of any other type are returned as they
        // are.
        if (contents instanceof byte[]) record.put(fieldName, new java.io.ByteArrayInputStream((byte[]) contents));
        resp.setData(record);
        resp.setSuccess();
        return resp;
    }

    /**
     * Replaces the record with the request's primary key: MySQL's native REPLACE where the driver
     * has it, otherwise an update, or an add when no record was updated.
     */
    public DSResponse executeReplace(DSRequest req) throws Exception {
        Map pkValues = primaryKeyValues(req);
        // Without a complete key there is nothing to replace, so the record is added.
        if (pkValues == null) return executeAdd(req);
        if (driver.supportsNativeReplace()) {
            // The key values are laid over the values so the key columns are always written.
            Map values = new LinkedHashMap(req.getValues());
            values.putAll(pkValues);
            List columns = new ArrayList();
            List expressions = new ArrayList();
            List params = new ArrayList();
            for (Iterator i = storedFieldNames().iterator(); i.hasNext();) {
                String name = (String) i.next();
                if (!values.containsKey(name)) continue;
                columns.add(driver.escapeColumnName(getColumnName(name)));
                // inline is false, so every value is bound as a parameter.
                expressions.add(valueExpression(getField(name), values.get(name), params, false));
            }
            StringBuffer sql = new StringBuffer("REPLACE INTO " + tableReference() + " (");
            for (int c = 0; c < columns.size(); c++) sql.append(c > 0 ? ", " : "").append(columns.get(c));
            sql.append(") VALUES (");
            for (int c = 0; c < expressions.size(); c++) sql.append(c > 0 ? ", " : "").append(expressions.get(c));
            sql.append(")");
            int affected = driver.executeUpdate(sql.toString(), params, req);
            DSResponse resp = new DSResponse(this);
            resp.setAffectedRows(affected);
            resp.setData(fetchByCriteria(pkValues, req));
            resp.setSuccess();
            return resp;
        }
        DSResponse resp = executeUpdate(req);
        // An update that changed rows is the result; otherwise the record is added with its key
        // values and no binding.
        if (resp.getAffectedRows() > 0) return resp;
        Map values = new LinkedHashMap(req.getValues());
        values.putAll(pkValues);
        Map record = addRecord(req, values, null);
        resp = new DSResponse(this);
        resp.setAffectedRows(1);
        resp.setData(record);
        resp.setSuccess();
        return resp;
    }

    /**
     * Custom operations run the binding's customSQL: a query gives the rows it returns, any other
     * statement the number of rows it changed.
     */
    public DSResponse executeCustom(DSRequest req) throws Exception {
        Map opBinding = getOperationBinding(req.getOperationType(), req.getOperationId());
        // Without a customSQL binding the custom operation is not supported.
        if (opBinding == null || opBinding.get("customSQL") == null) return notSupported(req);
        if (req.getIncludeFrom() == null) req.buildFieldData(false);
        // Values are inlined, so the evaluated text is run without parameters.
        Query q = buildQuery(req, opBinding, true, true);
        String sql = q.customSQL.trim();
        DSResponse resp = new DSResponse(this);
        // The first six characters, upper-cased, decide: "select", "with" or "values" run as a
        // query; any other text runs as an update.
        String head = sql.length() > 6 ? sql.substring(0, 6).toUpperCase() : sql.toUpperCase();
        if (head.startsWith("SELECT") || head.startsWith("WITH") || head.startsWith("VALUES")) {
            List rows = driver.executeQuery(sql, null, DataTools.makeList(this), opBinding, req, resp);
            if (rows == null) return streamed(resp);
            resp.setData(rows);
            resp.setTotalRows(rows.size());
        } else {
            // This overload takes no parameter list, since every value is already in the text.
            int affected = driver.executeUpdate(sql, req);
            resp.setAffectedRows(affected);
            resp.setData(new ArrayList());
        }
        resp.setSuccess();
        return resp;
    }

    // storage ////////////////////////////////////////////////////////////////

    private static String currentSchema(Connection conn) {
        try {
            // Throwable is caught, not just SQLException, so a driver lacking getSchema
            // (AbstractMethodError) yields null, which leaves the schema out of the column lookup.
            return conn.getSchema();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Whether the table exists (in the sandbox in effect, if any).
     */
    public boolean storageExists() throws Exception {
        List columns = getTableColumns();
        return columns != null && !columns.isEmpty();
    }

    /**
     * Creates this DataSource's table from its fields: one column per stored field, typed for the
     * database by the driver (getColumnType; sequence fields by getSequenceColumnType, with their
     * sequence created first where the database keeps one), and the primary key. With replace an
     * existing table is dropped first.
     */
    public void createStorage(boolean replace) throws Exception {
        // With replace, an existing table is dropped first, and its sequences with it.
        if (replace && storageExists()) dropStorage();
        List pks = getPrimaryKeys();
        List statements = new ArrayList();
        StringBuffer columns = new StringBuffer();
        List keyColumns = new ArrayList();
        for (Iterator i = storedFieldNames().iterator(); i.hasNext();) {
            String name = (String) i.next();
            DSField field = getField(name);
            String column = driver.escapeColumnName(getColumnName(name));
            // The base type picks the column type; a field without a type is created as "text".
            String type = baseType(field, this);
            String definition;
            // Each sequence's CREATE statement goes into the list before CREATE TABLE, so the
            // column definition can refer to it; a null statement means the database needs none.
            if ("sequence".equals(field.getType())) {
                boolean named = field.get("sequenceName") != null;
                String sequenceName = driver.getSequenceName(getColumnName(name), this);
                String create = driver.getCreateSequenceStatement(sequenceName, named);
                if (create != null) statements.add(create);
                definition = driver.getSequenceColumnType(sequenceName, named);
            } else {
                definition = driver.getColumnType(field, type == null ? "text" : type);
                // Primary key and required columns get NOT NULL; sequence columns take only the
                // driver's definition.
                if (field.isPrimaryKey() || DataTools.asBoolean(field.get("required"), false)) definition += " NOT NULL";
            }
            if (columns.length() > 0) columns.append(", ");
            columns.append(column).append(" ").append(definition);
            if (pks.contains(name)) keyColumns.add(column);
        }
        if (columns.length() == 0) throw new Exception("DataSource '" + getName() + "' has no stored fields to create a table of");
        // The key columns are added as one PRIMARY KEY constraint, in field order.
        if (!keyColumns.isEmpty()) {
            columns.append(", PRIMARY KEY (");
            for (int k = 0; k < keyColumns.size(); k++) columns.append(k > 0 ? ", " : "").append(keyColumns.get(k));
            columns.append(")");
        }
        statements.add("CREATE TABLE " + tableReference() + " (" + columns + ")");
        // All statements run on one connection and are committed together or rolled back on
        // failure.
        executeStatements(statements);
        log.info("Created table " + table.getName() + " of DataSource '" + getName() + "' in database " + dbName);
    }

    /**
     * Drops this DataSource's table and the sequences createStorage made for it.
     */
    public void dropStorage() throws Exception {
        List statements = new ArrayList();
        // The table is dropped before its sequences, reversing the order of creation.
        statements.add("DROP TABLE " + tableReference());
        for (Iterator i = storedFieldNames().iterator(); i.hasNext();) {
            DSField field = getField((String) i.next());
            if (!"sequence".equals(field.getType())) continue;
            String drop = driver.getDropSequenceStatement(driver.getSequenceName(getColumnName(field.getName()), this),
                                                          field.get("sequenceName") != null);
            if (drop != null) statements.add(drop);
        }
        executeStatements(statements);
        log.info("Dropped table " + table.getName() + " of DataSource '" + getName() + "'");
    }

    /**
     * Deletes every row of this DataSource's table and restarts its sequences.
     */
    public void truncateStorage() throws Exception {
        // The DELETE and the sequence restarts run on separate connections and are committed
        // separately.
        executeStatements(DataTools.makeList("DELETE FROM " + tableReference()));
        restartSequences();
    }

    /**
     * Makes the sequence fields' next generated values follow the largest values in the table.
     */
    public void restartSequences() throws Exception {
        Connection conn = getConnection();
        try {
            for (Iterator i = storedFieldNames().iterator(); i.hasNext();) {
                DSField field = getField((String) i.next());
                if (!"sequence".equals(field.getType())) continue;
                String column = getColumnName(field.getName());
                // The driver resets each sequence on this one connection, given the qualified
                // table and escaped column.
                driver.restartSequence(conn, tableReference(), driver.escapeColumnName(column),
                                       driver.getSequenceName(column, this), field.get("sequenceName") != null);
            }
            // Committed only when the connection is not in auto-commit mode.
            if (!conn.getAutoCommit()) conn.commit();
        } finally {
            freeConnection(conn);
        }
    }

    private void executeStatements(List statements) throws Exception {
        Connection conn = getConnection();
        try {
            // One Statement runs every SQL text in list order; the first failure stops the rest.
            Statement stmt = conn.createStatement();
            try {
                for (Iterator i = statements.iterator(); i.hasNext();) {
                    String sql = (String) i.next();
                    log.info("Executing on '" + dbName + "': " + sql);
                    stmt.execute(sql);
                }
            } finally {
                stmt.close();
            }
            if (!conn.getAutoCommit()) conn.commit();
        } catch (Exception e) {
            try {
                // A failure during rollback is ignored so the original exception is rethrown.
                if (!conn.getAutoCommit()) conn.rollback();
            } catch (Exception ignore) {
            }
            throw e;
        } finally {
            freeConnection(conn);
        }
    }

    // last operation /////////////////////////////////////////////////////////

    public Map getLastPrimaryKeys() {
        return lastPrimaryKeys;
    }

    public void setLastPrimaryKeys(Map lastPrimaryKeys) {
        this.lastPrimaryKeys = lastPrimaryKeys;
    }

    public Object getLastRow() {
        return lastRow;
    }

    // value conversion ///////////////////////////////////////////////////////

    private static String baseType(DSField field, BasicDataSource ds) {
        String type = field == null ? null : field.getType();
        if (type == null) return null;
        // Errors while resolving the type hierarchy are ignored, leaving the declared type.
        try {
            // a datetime (or a type based on it) keeps its time of day: its base type "date" would
            // cut it off
            if ("dateTime".equals(type) || "datetime".equals(type)
                    || ds != null && ds.simpleTypeInheritsFrom(type, "datetime")) return "datetime";
            String base = ds == null ? null : ds.getSimpleBaseType(type);
            if (base != null) type = base;
        } catch (Exception e) {
        }
        // Timestamp fields store a datetime, and creator or modifier fields store text.
        if ("creatorTimestamp".equals(type) || "modifierTimestamp".equals(type)) return "datetime";
        if ("creator".equals(type) || "modifier".equals(type)) return "text";
        return type;
    }

    /**
     * Tried in order, most complete first: DateFormat.parse may stop before the end of the text,
     * so a shorter pattern tried first could drop the time.
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "HH:mm:ss", "HH:mm"};

    private static Date parseDate(String s) {
        s = s.trim();
        // A trailing "Z" becomes "+0000" so the Z pattern can read it as UTC.
        if (s.endsWith("Z")) s = s.substring(0, s.length() - 1) + "+0000";
        for (int i = 0; i < DATE_PATTERNS.length; i++) {
            try {
                // A new formatter per attempt, because SimpleDateFormat keeps state and is not
                // thread-safe.
                SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERNS[i]);
                format.setLenient(false);
                // Non-lenient parsing rejects out-of-range fields instead of rolling them over.
                return format.parse(s);
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * A value converted to the Java type of its field: Boolean, Date, Long or Double, String (for
     * text), streams and byte arrays as they are.
     */
    static Object toFieldValue(Object value, DSField field, BasicDataSource ds) {
        if (value == null || field == null) return value;
        String type = baseType(field, ds);
        // Untyped fields and binary content are returned unconverted.
        if (type == null || value instanceof InputStream || value instanceof byte[]) return value;
        if ("boolean".equals(type)) {
            if (value instanceof Boolean) return value;
            return Boolean.valueOf(DataTools.asBoolean(value));
        }
        if ("date".equals(type) || "datetime".equals(type) || "time".equals(type)) {
            if (value instanceof Date) return value;
            // A number given for a date field is taken as epoch milliseconds.
            if (value instanceof Number) return new Date(((Number) value).longValue());
            Date d = parseDate(value.toString());
            return d != null ? d : value;
        }
        if ("integer".equals(type) || "sequence".equals(type)) {
            // An integer field turns "42" into Long 42; text that is not a number is returned
            // unchanged.
            if (value instanceof Number) return Long.valueOf(((Number) value).longValue());
            try {
                return Long.valueOf(value.toString().trim());
            } catch (NumberFormatException e) {
                return value;
            }
        }
        if ("float".equals(type) || "decimal".equals(type)) {
            if (value instanceof Number) return value;
            try {
                // Decimal text becomes BigDecimal, keeping every digit it has.
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                return value;
            }
        }
        // A collection for a multiple field is joined with the field's separator, or a comma:
        // ["a", "b"] is stored as "a,b".
        if (value instanceof Collection && field.isMultiple()) {
            StringBuffer buf = new StringBuffer();
            String separator = field.getMultipleStorageSeparator();
            if (separator == null) separator = ",";
            for (Iterator i = ((Collection) value).iterator(); i.hasNext();) {
                if (buf.length() > 0) buf.append(separator);
                buf.append(i.next());
            }
            return buf.toString();
        }
        if (value instanceof Date || value instanceof Number || value instanceof Boolean) return value;
        // Any other value is stored as its text.
        return value.toString();
    }

    /**
     * A value converted to what is bound as a JDBC parameter for its field, honouring
     * sqlStorageStrategy: java.sql.Date, Time or Timestamp for dates (or the formatted number or
     * text), booleans as Boolean, 1/0 or their configured characters.
     */
    static Object toJdbcValue(Object value, DSField field, BasicDataSource ds) {
        // The value is converted to its field type first, so booleans and dates below arrive in
        // their Java types.
        value = toFieldValue(value, field, ds);
        if (value == null) return null;
        String type = baseType(field, ds);
        String storage = field == null ? null : (String) field.get("sqlStorageStrategy");
        if (value instanceof Boolean) {
            boolean b = ((Boolean) value).booleanValue();
            // Numeric storage writes true as 1 and false as 0.
            if ("number".equals(storage) || "integer".equals(storage)) return Integer.valueOf(b ? 1 : 0);
            // Character storage, or configured sqlTrueValue or sqlFalseValue, writes a string; a
            // value left unconfigured comes out as null.
            if (storage != null && storage.startsWith("singleChar") || field != null
                    && (field.get("sqlTrueValue") != null || field.get("sqlFalseValue") != null)) {
                String t = field.get("sqlTrueValue") == null ? null : field.get("sqlTrueValue").toString();
                String f = field.get("sqlFalseValue") == null ? null : field.get("sqlFalseValue").toString();
                // Named character strategies override any configured true and false values.
                if ("singleChar10".equals(storage)) { t = "1"; f = "0"; }
                else if ("singleCharYN".equals(storage)) { t = "Y"; f = "N"; }
                else if ("singleCharTF".equals(storage)) { t = "T"; f = "F"; }
                return b ? t : f;
            }
            return value;
        }
        if (value instanceof Date) {
            Date d = (Date) value;
            // Numeric or text storage formats the date itself; storage is only set when a field
            // exists, so field is not null here.
            if ("number".equals(storage) || "integer".equals(storage) || "text".equals(storage)) {
                String format = (String) field.get("sqlDateFormat");
                if (format == null) format = "yyyyMMdd";
                // "epoch" stores seconds and "epochms" milliseconds: 1500 ms is stored as 1 and
                // 1500.
                if ("epoch".equalsIgnoreCase(format)) return Long.valueOf(d.getTime() / 1000);
                if ("epochms".equalsIgnoreCase(format)) return Long.valueOf(d.getTime());
                String formatted = new SimpleDateFormat(format).format(d);
                if ("text".equals(storage)) return formatted;
                // With number or integer storage the formatted text must be all digits, or
                // Long.valueOf throws.
                return Long.valueOf(formatted);
            }
            if ("date".equals(type)) {
                if (d instanceof java.sql.Date) return d;
                // A date field keeps only the day: year, month and day are read in the default
                // time zone and the time of day is dropped.
                java.util.Calendar cal = java.util.Calendar.getInstance();
                cal.setTime(d);
                return java.sql.Date.valueOf(java.time.LocalDate.of(cal.get(java.util.Calendar.YEAR),
                        cal.get(java.util.Calendar.MONTH) + 1, cal.get(java.util.Calendar.DAY_OF_MONTH)));
            }
            if ("time".equals(type)) return d instanceof java.sql.Time ? d : new java.sql.Time(d.getTime());
            // Time fields become java.sql.Time; every other date, including datetime, becomes a
            // Timestamp.
            return d instanceof Timestamp ? d : new Timestamp(d.getTime());
        }
        return value;
    }
}
