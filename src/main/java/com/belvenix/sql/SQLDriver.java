package com.belvenix.sql;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.Relation;
import com.belvenix.datasource.StreamingResponseIterator;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.util.DataTools;
import com.belvenix.util.IOUtil;

import org.apache.oro.text.perl.Perl5Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.collections.map.LinkedMap;

public abstract class SQLDriver extends Base {

    private static Logger log = new Logger(SQLDriver.class.getName());

    protected static Perl5Util globalPerl = new Perl5Util();

    protected String dbName = null;
    protected SQLTable table = null;

    public Connection dbConnection = null;

    protected boolean quoteColumnNames;
    protected boolean useColumnLabelInMetadata;
    protected boolean useUTCDateTimes;

    protected SQLDataSource.SequenceMode lastSequenceMode;

    // values returned by caseInsensitiveStrategy()
    public static final int NO_CONVERSION = 0;
    public static final int TO_LOWERCASE = 1;
    public static final int TO_UPPERCASE = 2;

    public SQLDataSource.SequenceMode getLastSequenceMode() {
        return lastSequenceMode;
    }

    public void setLastSequenceMode(SQLDataSource.SequenceMode mode) {
        this.lastSequenceMode = mode;
    }

    private static final Map EMPTY_REMAP = new HashMap();

    public static DataTypeMap iscImplementerForType = new DataTypeMap(new HashMap());

    static {
        iscImplementerForType.put("oracle", "com.belvenix.sql.OracleDriver");
        iscImplementerForType.put("cloudsql", "com.belvenix.sql.MysqlDriver");
        iscImplementerForType.put("mysql", "com.belvenix.sql.MysqlDriver");
        iscImplementerForType.put("postgresql", "com.belvenix.sql.PostgresDriver");
        iscImplementerForType.put("sqlserver", "com.belvenix.sql.SQLServerDriver");
        iscImplementerForType.put("db2", "com.belvenix.sql.DB2Driver");
        iscImplementerForType.put("db2iSeries", "com.belvenix.sql.DB2iSeriesDriver");
        iscImplementerForType.put("hsqldb", "com.belvenix.sql.HSQLDBDriver");
        iscImplementerForType.put("generic", "com.belvenix.sql.GenericDriver");
        iscImplementerForType.put("cache", "com.belvenix.sql.CacheDriver");
        iscImplementerForType.put("firebirdsql", "com.belvenix.sql.FirebirdDriver");
        iscImplementerForType.put("firebird", "com.belvenix.sql.FirebirdDriver");
        iscImplementerForType.put("generic", "com.belvenix.sql.GenericSQLDriver");
        iscImplementerForType.put("informix", "com.belvenix.sql.InformixDriver");
        iscImplementerForType.put("::hibernate::", "com.belvenix.sql.HibernateDriver");
    }

    private static final String TIMING_LOG_UNPAGED_FETCH = "Unpaged fetch";
    private static final String TIMING_LOG_GET_CONNECTION = "get connection";
    private static final String TIMING_LOG_QUERY = "query";
    private static final String TIMING_LOG_SQLTRANSFORM = "SQLTransform";

    protected SimpleDateFormat logicalDateFormatter;
    protected SimpleDateFormat logicalTimeFormatter;

    protected SimpleDateFormat utcDateTimeFormatter;
    protected SimpleDateFormat localDateTimeFormatter;

    protected void initDateFormatters() {
        String timestampFormat = config.getString("sql." + getDBType(dbName) + ".defaultDateTimeFormat");
        if (timestampFormat == null)
            timestampFormat = "yyyy-MM-dd HH:mm:ss";
        String dateFormat = config.getString("sql." + getDBType(dbName) + ".defaultDateFormat");
        if (dateFormat == null)
            dateFormat = "yyyy-MM-dd";

        // falls back to the timestamp format if no time format is configured
        String timeFormat = config.getString("sql." + getDBType(dbName) + ".defaultTimeFormat");
        if (timeFormat == null)
            timeFormat = timestampFormat;

        // The UTC formatter and the local formatter share one pattern. Only the time zone differs.
        utcDateTimeFormatter = new SimpleDateFormat(timestampFormat);
        utcDateTimeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        localDateTimeFormatter = new SimpleDateFormat(timestampFormat);

        logicalDateFormatter = new SimpleDateFormat(dateFormat);

        logicalTimeFormatter = new SimpleDateFormat(timeFormat);
    }

    protected SimpleDateFormat getLocalDateTimeFormatter() {
        return localDateTimeFormatter;
    }

    protected SimpleDateFormat getUTCDateTimeFormatter() {
        return utcDateTimeFormatter;
    }

    protected SimpleDateFormat getLogicalDateFormatter() {
        return logicalDateFormatter;
    }

    protected SimpleDateFormat getLogicalTimeFormatter() {
        return logicalTimeFormatter;
    }

    public String openQuote() {
        return "\"";
    }

    public String closeQuote() {
        return "\"";
    }

    public String getQualifiedSchemaSeparator() {
        return ".";
    }

    public String sequencePrefix() {
        return config.getString(
                "sql."
                        + config.getString("sql." + dbName + ".database.type") + ".sequence.name.prefix", "");
    }


    public String sequenceSuffix() {
        return config.getString(
                "sql."
                        + config.getString("sql." + dbName + ".database.type") + ".sequence.name.suffix", "");
    }

    public int maxSequenceNameLength() {
        // -1 means no limit on sequence name length.
        return config.getInt("sql." + config.getString("sql." + dbName + ".database.type") + ".sequence.name.maxLength", -1);
    }


    /**
     * The field is always cleared in finally, so a failed free is not retried and the driver never
     * reuses that connection.
     */
    public synchronized void freeConnection() {
        try {
            if (dbConnection != null) {
                // Locking the connection keeps a concurrent user of the same Connection from
                // running while it is being freed.
                synchronized (dbConnection) {
                    if (!dbConnection.isClosed()) {
                        log.debug("Freeing SQLDriver dbConnection " + dbConnection.hashCode());
                        SQLConnectionManager.free(dbConnection);
                    }
                }
            }
        } catch (Exception e) {
            log.warn("Exception freeing the SQLDriver dbConnection", e);
        } finally {
            dbConnection = null;
        }
    }

    // allow this driver to be automatically closed
    @Override
    public void finalize() throws Throwable {
        freeConnection();
    }

    public Connection getConnection() {
        return dbConnection;
    }

    /**
     * Connections are created lazily and kept on the driver until freeConnection() or
     * clearState().
     */
    public Connection getOrCreateConnection() throws SQLException {
        if (dbConnection == null) {
            dbConnection = SQLConnectionManager.getConnection(dbName);
        }
        return dbConnection;
    }

    public SQLDriver(String dbName, SQLTable table) throws Exception {
        this.dbName = dbName;
        this.table = table;
        quoteColumnNames = config.getBoolean(
                "sql."
                        + config.getString("sql." + dbName + ".database.type") + ".quoteColumnNames",
                false);
        useColumnLabelInMetadata = config.getBoolean(
                "sql."
                        + config.getString("sql." + dbName + ".database.type")
                        + ".useColumnLabelInMetadata", false);

        useUTCDateTimes = config.getBoolean(
                "sql." + dbName + ".useUTCDateTimes", false);

        initDateFormatters();
    }

    public SQLDriver(String dbName) throws Exception {
        this(dbName, null);
    }

    public String getDBName() {
        return dbName;
    }

    public String getDBType() {
        return getDBType(dbName);
    }

    public boolean useColumnLabelInMetadata() {
        return useColumnLabelInMetadata;
    }

    public static String getDBType(String dbName) {
        return config.getString("sql." + dbName + ".database.type");
    }

    public SQLTable getTable() {
        return table;
    }

    public static SQLDriver instance() throws Exception {
        return instance(Config.getGlobal().getString("sql.defaultDatabase"));
    }

    public static SQLDriver instance(String dbName, SQLTable table) throws Exception {
        SQLDriver driver = (SQLDriver)
                Reflection.invokeStaticMethod(implementerClassForDB(dbName), "instance",
                        dbName, table);
        return driver;

    }

    public static SQLDriver instance(String dbName) throws Exception {
        SQLDriver driver = (SQLDriver)
                Reflection.invokeStaticMethod(implementerClassForDB(dbName), "instance", dbName);
        return driver;
    }

    // picks the implementer by the given database type instead of the configured one
    public static SQLDriver instance(String dbName, String dbType) throws Exception {
        SQLDriver driver = (SQLDriver)
                Reflection.invokeStaticMethod(implementerClassForDBType(dbType), "instance", dbName);
        return driver;
    }

    public static SQLDriver instance(String dbName, String dbType, SQLTable table) throws Exception {
        SQLDriver driver = (SQLDriver)
                Reflection.invokeStaticMethod(implementerClassForDBType(dbType), "instance",
                        dbName, table);
        return driver;
    }

    protected static String implementerClassForDB(String dbName) throws Exception {
        String dbType = null;
        // "::hibernate::" is a fixed name that maps straight to its type without a config lookup.
        if ("::hibernate::".equals(dbName)) {
            dbType = "::hibernate::";
        } else {
            dbType = config.getString("sql." + dbName + ".database.type");
        }
        // When the type is not configured, one connection is opened and freed at once, and the
        // config is read again. Opening it may record the database type.
        if (dbType == null) {
            // opening a connection may determine the database type
            SQLConnectionManager.free(SQLConnectionManager.getConnection(dbName));
            dbType = config.getString("sql." + dbName + ".database.type");
        }

        // The lookup keys are the database type names registered in the static block above.
        String implementerClass = implementerForType(dbType);

        if (implementerClass == null) {
            throw new Exception("Unable to find implementer for database: " + dbName +
                    " - declared to be type: " + dbType);
        }
        return implementerClass;
    }

    /**
     * The implementer registered for a database type; names are matched ignoring case ("MySQL",
     * "PostgreSQL" and "HSQLDB" find the lowercase keys).
     */
    private static String implementerForType(String dbType) {
        if (dbType == null) return null;
        String implementerClass = iscImplementerForType.getString(dbType);
        if (implementerClass != null) return implementerClass;
        for (Iterator i = iscImplementerForType.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            if (dbType.equalsIgnoreCase(String.valueOf(key))) return iscImplementerForType.getString(key);
        }
        return null;
    }

    protected static String implementerClassForDBType(String dbType) throws Exception {
        String implementerClass = implementerForType(dbType);
        if (implementerClass == null) {
            throw new Exception("Unable to find implementer for database type: " + dbType);
        }
        return implementerClass;
    }

    public static List getTransformedResults(String query, DSRequest req) throws Exception {
        return getTransformedResults(query, null, req);
    }

    public static List getTransformedResults(String query, String dbName,
                                             DSRequest req) throws Exception {
        return getTransformedResults(query, null, dbName, null, req);
    }

    protected static List getTransformedResults(String query, Connection conn,
                                                String dbName, SQLDriver driver,
                                                DSRequest req) throws Exception {
        return getTransformedResults(query, conn, dbName, driver, null, req, null);
    }

    protected static List getTransformedResults(String query, Connection conn,
                                                String dbName, SQLDriver driver, List dataSources,
                                                DSRequest req, DSResponse resp) throws Exception {
        return getTransformedResults(query, conn, dbName, driver, dataSources, null, req, resp);
    }

    protected static List getTransformedResults(String query, Connection conn,
                                                String dbName, SQLDriver driver, List dataSources, Map opConfig,
                                                DSRequest req, DSResponse result) throws Exception {
        return getTransformedResults(query, null, conn, dbName, driver, dataSources, opConfig, req, result);
    }

    /**
     * Runs a query whose "?" placeholders take the given parameters, in order (none when params is
     * null or empty).
     */
    protected static List getTransformedResults(String query, List params, Connection conn,
                                                String dbName, SQLDriver driver, List dataSources, Map opConfig,
                                                DSRequest req, DSResponse result) throws Exception {
        boolean closeConnection = false;

        boolean userOrAutoTransaction = true;
        Connection userOrAutoConn = null;
        if (req != null) {
            req.recordTimingData(TIMING_LOG_UNPAGED_FETCH,
                    DSRequest.TimingLogType.START);
            req.recordTimingData(TIMING_LOG_GET_CONNECTION,
                    DSRequest.TimingLogType.START);

            RPCManager rpc = req.getRPCManager();

            if (rpc != null) {
                SQLDataSource ds = (SQLDataSource) req.getDataSource();
                userOrAutoConn = ds.getTransactionalConnection(req);
            }
        }

        Connection workingConn;

        // Connection ownership: a transactional connection is used as-is. Otherwise the code
        // prefers the passed connection, then the driver's connection, then a new one from the
        // pool.
        if (userOrAutoConn == null) {
            if (dbName == null) {
                dbName = config.getString("sql.defaultDatabase");
            }

            if (conn == null) {
                if (driver != null && driver.dbConnection != null) {
                    conn = driver.dbConnection;
                    closeConnection = false;
                }
                if (conn == null) {
                    conn = SQLConnectionManager.getConnection(dbName);
                    closeConnection = true;
                }
                // A new connection is handed to the driver so the driver frees it later. This is
                // why closeConnection goes back to false.
                if (driver != null) {
                    if (driver.dbConnection == null) {
                        driver.dbConnection = conn;
                        closeConnection = false;
                    }
                }
            } else if (driver != null) {
                // A different connection passed in replaces the driver's own, and the old one is
                // returned to the pool first so it is not leaked.
                if (driver.dbConnection != null && driver.dbConnection != conn) {
                    SQLConnectionManager.free(driver.dbConnection);
                }
                driver.dbConnection = conn;
            }
            userOrAutoTransaction = false;
            workingConn = conn;
        } else {
            workingConn = userOrAutoConn;
        }

        if (req != null) {
            req.recordTimingData(TIMING_LOG_GET_CONNECTION,
                    DSRequest.TimingLogType.END);
        }
        Statement stmt = null;

        ResultSet rs = null;

        // A connection borrowed here has no owner to free it while a response streams from it, so
        // such a query is read in full instead.
        boolean streaming = !closeConnection && req != null && req.shouldStreamResults();

        // A batch size of 0 means no fetch size is set on the statement.
        int batchSize = req == null ? 0 : (int) req.getBatchSize();


        try {
            log.debug("About to execute SQL query in '" + dbName + "'" + " using connection '" + workingConn.hashCode() + "'");
            log.info("Executing SQL query on '" + dbName + "'", query);

            // Without a driver, a plain statement is used, with no fetch size or streaming flags.
            boolean parameterized = params != null && !params.isEmpty();
            if (parameterized) {
                stmt = driver == null ?
                        workingConn.prepareStatement(query) :
                        driver.createFetchPreparedStatement(workingConn, query, streaming, batchSize);
            } else {
                stmt = driver == null ?
                        workingConn.createStatement() :
                        driver.createFetchStatement(workingConn, streaming, batchSize);
            }

            long start = System.currentTimeMillis();
            if (req != null)
                req.recordTimingData(TIMING_LOG_QUERY, DSRequest.TimingLogType.START);


            if (parameterized) {
                bindParameters((PreparedStatement) stmt, params);
                rs = ((PreparedStatement) stmt).executeQuery();
            } else {
                rs = stmt.executeQuery(query);
            }
            if (req != null)
                req.recordTimingData(TIMING_LOG_QUERY, DSRequest.TimingLogType.END);

            // While streaming, rows are not read here. The open ResultSet is handed to the
            // response's streaming context, and the caller gets null instead of a list.
            if (streaming) {
                log.debug("Streaming the response");
                // result must be non-null whenever the request asks for streaming.
                result.setData(new StreamingResponseIterator(result));

                Map sContext = new HashMap();
                sContext.put("resultSet", rs);
                sContext.put("brokenCursorAPIs", SQLTransform.hasBrokenCursorAPIs(driver));
                sContext.put("dataSources", dataSources);
                sContext.put("opConfig", opConfig);
                sContext.put("dsRequest", req);
                result.setStreamingContext(sContext);

                result.setStartRow(req.getStartRow());
                // End row is set equal to start row because the real count is not known until
                // streaming finishes.
                result.setEndRow(req.getStartRow());

                // Advance the cursor to the first row so the response knows whether
                // there is any record to stream.
                result._setHasNextRecord(rs.next());

                // the result set and statement stay open for streaming
                return null;
            }

            start = System.currentTimeMillis();
            if (req != null)
                req.recordTimingData(TIMING_LOG_SQLTRANSFORM,
                        DSRequest.TimingLogType.START);
            List data =
                    SQLTransform.toListOfMapsOrBeans(rs, SQLTransform.hasBrokenCursorAPIs(dbName),
                            dataSources, opConfig, req);
            if (req != null)
                req.recordTimingData(TIMING_LOG_SQLTRANSFORM,
                        DSRequest.TimingLogType.END);

            return data;
        } catch (SQLException se) {
            // if this didn't execute in a transaction, attempt to reset db connection and try again
            if (!userOrAutoTransaction) {
                // the retry reads all rows, so its statement and result set are closed in finally
                streaming = false;
                log.info("Execute of select: " + query + " on db: " + dbName
                        + " threw exception: " + se.toString() + " - assuming stale connection and "
                        + "retrying query.");
                // The second argument frees the connection as broken instead of returning it for
                // reuse.
                SQLConnectionManager.free(conn, true);
                conn = SQLConnectionManager.getNewConnection(dbName);

                // The driver adopts the replacement connection, so freeConnection() later releases
                // it.
                if (driver != null) {
                    driver.dbConnection = conn;
                }

                if (params != null && !params.isEmpty()) {
                    stmt = conn.prepareStatement(query);
                    bindParameters((PreparedStatement) stmt, params);
                    rs = ((PreparedStatement) stmt).executeQuery();
                } else {
                    stmt = driver == null ?
                            conn.createStatement() :
                            driver.createFetchStatement(conn, streaming, batchSize);

                    rs = stmt.executeQuery(query);
                }

                return SQLTransform.toListOfMapsOrBeans(rs,
                        SQLTransform.hasBrokenCursorAPIs(dbName), dataSources, opConfig, req);
            } else {
                throw se;
            }
        } finally {
            // Streaming skips closing the ResultSet and Statement because the response still reads
            // from them.
            if (!streaming) { // when streaming, these stay open
                try {
                    rs.close();
                } catch (Exception e) {
                }
                try {
                    stmt.close();
                } catch (Exception e) {
                }
                if (req != null) {
                    req.recordTimingData(TIMING_LOG_UNPAGED_FETCH,
                            DSRequest.TimingLogType.END);
                }
                // a connection borrowed here for a driverless query goes back to the pool
                if (closeConnection) {
                    SQLConnectionManager.free(conn);
                }
            }
        }
    }

    /**
     * Binds the parameters of a statement in order: streams as binary streams, StringBuffers as
     * character streams, nulls as SQL NULL, everything else as objects.
     */
    public static void bindParameters(PreparedStatement stmt, List params) throws SQLException {
        int pos = 1;
        for (Iterator i = params.iterator(); i.hasNext(); pos++) {
            Object item = i.next();
            if (item instanceof InputStream) {
                stmt.setBinaryStream(pos, (InputStream) item);
            } else if (item instanceof StringBuffer) {
                stmt.setCharacterStream(pos, new StringReader(item.toString()), ((StringBuffer) item).length());
            } else if (item == null) {
                stmt.setNull(pos, java.sql.Types.NULL);
            } else {
                stmt.setObject(pos, item);
            }
        }
    }

    public static Object getScalarResult(String query, DSRequest req) throws Exception {
        return getScalarResult(query, null, req);
    }

    public static Object getScalarResult(String query, String dbName, DSRequest req) throws Exception {
        return getScalarResult(query, null, dbName, null, req);
    }

    public static Object getScalarResult(String query, Connection conn, String dbName,
                                         SQLDriver driver, DSRequest req) throws Exception {
        return getScalarResult(query, null, conn, dbName, driver, req);
    }

    public static Object getScalarResult(String query, List params, Connection conn, String dbName,
                                         SQLDriver driver, DSRequest req) throws Exception {
        List list = getTransformedResults(query, params, conn, dbName, driver, null, null, req, null);
        // An empty result gives null. Otherwise the value is taken from the first row.
        if (list == null || list.size() == 0) return null;
        else {
            Map map = (Map) list.get(0);
            return map.get(DataTools.getSingle(map));
        }
    }

    public static int update(String update, DSRequest req) throws Exception {
        return update(update, null, req);
    }

    public static int update(String update, String dbName, DSRequest req) throws Exception {
        return update(update, null, dbName, req);
    }

    public static int update(String update, List data, String dbName, DSRequest req) throws Exception {
        // No connection is passed, so the called method takes one from the pool only when no
        // transaction is joined, and its finally block frees it.
        return update(update, data, null,
                dbName, null, req);
    }

    protected static int update(String update, List data, Connection conn,
                                String dbName, SQLDriver driver, DSRequest req) throws Exception {
        if (dbName == null) {
            dbName = config.getString("sql.defaultDatabase");
        }

        boolean userOrAutoTransaction = true;
        Connection userOrAutoConn = null;
        if (req != null) {
            // assume "join transaction" for update requests
            RPCManager rpc = req.getRPCManager();

            if (rpc != null) {
                SQLDataSource ds = (SQLDataSource) req.getDataSource();
                userOrAutoConn = ds.getTransactionalConnection(req);
            } else {
                log.info("DSRequest has no RPCManager set when testing if we should join " +
                        "a transaction - transaction will not be joined");
            }
        }
        Connection workingConn;

        if (userOrAutoConn == null) {
            if (conn == null) {
                if (driver != null && driver.dbConnection != null) {
                    conn = driver.dbConnection;
                }
                if (conn == null) {
                    conn = SQLConnectionManager.getConnection(dbName);
                }
                if (driver != null) {
                    driver.dbConnection = conn;
                }
            } else if (driver != null) {
                if (driver.dbConnection != null && driver.dbConnection != conn) {
                    SQLConnectionManager.free(driver.dbConnection);
                }
                driver.dbConnection = conn;
            }
            userOrAutoTransaction = false;
            workingConn = conn;
        } else {
            workingConn = userOrAutoConn;
        }

        log.debug("About to execute SQL update in '" + dbName + "'"
                + " using connection'" + workingConn.hashCode() + "'");
        log.info("Executing SQL update on '" + dbName + "'", update);
        try {

            int rowsAffected = doUpdate(update, data, workingConn, req, driver);
            return rowsAffected;
        } catch (SQLException se) {
            // As with queries, the update is retried on a new connection only when no transaction
            // is involved.
            if (!userOrAutoTransaction) {
                log.info("Execute of update: " + update + " on db: " + dbName
                        + " threw exception: " + se.toString() + " - assuming stale connection and "
                        + "retrying update.");
                SQLConnectionManager.free(conn, true);
                conn = SQLConnectionManager.getNewConnection(dbName);
                if (driver != null) {
                    driver.dbConnection = conn;
                }
                return doUpdate(update, data, conn, req, driver);
            } else {
                log.debug("FAILED to execute SQL update in '" + dbName + "'"
                        + " using connection'" + workingConn.hashCode() + "'");
                throw se;
            }
        } finally {
            // The connection is freed here only when nothing else owns it. A transaction's
            // connection belongs to the transaction, and a driver frees its own in
            // freeConnection().
            if (!userOrAutoTransaction && driver == null) {
                SQLConnectionManager.free(conn);
            }
        }
    }


    public static int doUpdate(String update, List data, Connection conn,
                               DSRequest req) throws SQLException {
        return doUpdate(update, data, conn, req, null);
    }

    /**
     * runs an update statement against the given connection, handling java.sql.PreparedStatement
     * interfaces as necessary.
     *
     * @param update
     * @param data
     * @param conn
     * @param req
     * @param driver
     * @return number of affected rows
     * @throws SQLException
     */
    public static int doUpdate(String update, List data, Connection conn,
                               DSRequest req, SQLDriver driver) throws SQLException {

        if (driver != null) {
            try {
                // The sequence mode is recorded before the statement is prepared.
                // getPreparedStatement() and saveGeneratedKeys() both rely on it. Without a
                // request it is NONE.
                driver.setLastSequenceMode(req != null ? ((SQLDataSource) req.getDataSource()).getSequenceMode() : SQLDataSource.SequenceMode.NONE);
            } catch (Exception e) {
                throw new SQLException("Exception getting sequenceMode: " + e.getMessage());
            }
        }

        PreparedStatement stmt = driver != null
                ? driver.getPreparedStatement(conn, update, driver.getLastSequenceMode())
                : conn.prepareStatement(update);
        try {
            // Every operation binds its data, so the data must hold exactly one entry per "?".
            if (data != null) {
                int pos = 1;
                // Every list entry takes the next parameter index. The list order must match the
                // order of the "?" placeholders.
                for (Iterator iterator = data.iterator(); iterator.hasNext(); ) {
                    Object item = iterator.next();
                    if (item instanceof InputStream) {
                        InputStream is = (InputStream) item;
                        try {
                            // The two-argument setBinaryStream is looked up by reflection because
                            // older JDBC drivers lack it. If it cannot be used, the stream is read
                            // into memory so its exact length can be passed.
                            Method m = Reflection.findMethod("java.sql.PreparedStatement", "setBinaryStream",
                                    new Class[]{Integer.TYPE, Class.forName("java.io.InputStream")});
                            m.invoke(stmt, new Object[]{pos, is});
                        } catch (Exception e) {
                            if (!(item instanceof ByteArrayInputStream)) {
                                is = new ByteArrayInputStream(IOUtil.toByteArray(is));
                            }
                            stmt.setBinaryStream(pos, is, is.available());
                        }
                    } else if (item instanceof StringBuffer) {
                        StringBuffer sb = (StringBuffer) item;
                        stmt.setCharacterStream(pos, new StringReader(sb.toString()), sb.length());
                    } else if (item == null && (driver == null || driver.shouldParameterizeNullValues())) {
                        stmt.setString(pos, (String) null);
                    } else if (item != null) {
                        stmt.setObject(pos, item);
                    }
                    pos++;
                }
            }

            return stmt.executeUpdate();
        } catch (IOException ioe) {
            log.warn("Exception thrown whilst processing InputStream", ioe);
            // -1 signals that a binary parameter could not be read. It is not a row count.
            return -1;
        } finally {
            try {
                // Generated keys are read in finally, before the statement is closed, because
                // getGeneratedKeys() needs the open statement.
                if (driver != null && req != null && DataSource.isAdd(req.getOperationType())) {
                    driver.saveGeneratedKeys(stmt, req);
                }
            } catch (Exception e) {
                log.warn("Exception thrown during saveGeneratedKeys()", e);
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e) {
                }
            }
        }
    }

    protected PreparedStatement getPreparedStatement(Connection conn, String update, SQLDataSource.SequenceMode sequenceMode) throws SQLException {
        // Keys are requested from the driver only in JDBC_DRIVER mode and only when the driver's
        // metadata reports support for them.
        if (sequenceMode == SQLDataSource.SequenceMode.JDBC_DRIVER) {
            if (supportsGetGeneratedKeys(conn)) {
                return conn.prepareStatement(update, Statement.RETURN_GENERATED_KEYS);
            } else {
                return conn.prepareStatement(update);
            }

        } else {
            return conn.prepareStatement(update);
        }
    }

    /*
    * Executes exactly one statement, outside of any transaction handling.
    */
    public static boolean execute(String sql, Connection conn,
                                  String dbName, SQLDriver driver) throws Exception {

        if (dbName == null) {
            dbName = config.getString("sql.defaultDatabase");
        }

        // Without a connection, one is taken from the pool. A driver adopts it. Otherwise it is
        // freed in finally.
        if (conn == null) {
            conn = SQLConnectionManager.getConnection(dbName);

            if (driver != null) {
                driver.dbConnection = conn;
            }
        }

        Statement stmt = null;

        try {
            log.info("Executing SQL on '" + dbName + "'", sql);

            stmt = conn.createStatement();

            return stmt.execute(sql);
        } catch (SQLException se) {
            log.info("Execute of sql: " + sql + " on db: " + dbName
                    + " threw exception: " + se.toString() + " - assuming stale connection and "
                    + "retrying update.");
            SQLConnectionManager.free(conn, true);
            conn = SQLConnectionManager.getNewConnection(dbName);

            if (driver != null) {
                driver.dbConnection = conn;
            }

            stmt = conn.createStatement();

            return stmt.execute(sql);
        } finally {
            try {
                stmt.close();
            } catch (Exception e) {
            }

            if (driver == null) {
                SQLConnectionManager.free(conn);
            }
        }
    }

    public boolean execute(String sql) throws Exception {
        return execute(sql, dbConnection, dbName, this);
    }

    public int executeUpdate(String update, DSRequest req) throws Exception {
        return update(update, null, dbConnection, dbName, this, req);
    }

    public int executeUpdate(String update, List data, DSRequest req) throws Exception {
        return update(update, data, dbConnection, dbName, this, req);
    }

    public List executeQuery(String query, DSRequest req) throws Exception {
        return executeQuery(query, null, req, null);
    }

    public List executeQuery(String query, List dataSources, DSRequest req) throws Exception {
        return executeQuery(query, dataSources, null, req, null);
    }

    public List executeQuery(String query, List dataSources, DSRequest req, DSResponse resp) throws Exception {
        return executeQuery(query, dataSources, null, req, resp);
    }

    public List executeQuery(String query, List dataSources, Map opConfig, DSRequest req, DSResponse resp) throws Exception {
        return getTransformedResults(query, dbConnection, dbName, this, dataSources, opConfig, req, resp);
    }

    public Object executeScalar(String query, DSRequest req) throws Exception {
        return getScalarResult(query, dbConnection, dbName, this, req);
    }

    /**
     * Runs a query whose "?" placeholders take the given parameters, in order.
     */
    public List executeQuery(String query, List params, List dataSources, Map opConfig, DSRequest req,
                             DSResponse resp) throws Exception {
        return getTransformedResults(query, params, dbConnection, dbName, this, dataSources, opConfig, req, resp);
    }

    public Object executeScalar(String query, List params, DSRequest req) throws Exception {
        return getScalarResult(query, params, dbConnection, dbName, this, req);
    }

    public boolean supportsSQLLimit() {
        return false;
    }

    public boolean limitRequiresSQLOrderClause() {
        return false;
    }

    public String limitQuery(String query, long startRow, long totalRows,
                             List outputColumns, DSRequest req)
            throws Exception {
        return limitQuery(query, startRow, totalRows, outputColumns);
    }

    /**
     * Returns the query modified so it returns only the requested range of rows.
     *
     * @param query         the SQL query
     * @param startRow      0-based first row to return
     * @param totalRows     maximum number of rows to return
     * @param outputColumns columns to return
     * @return the limited query
     * @throws Exception thrown if limits are not supported
     */
    public String limitQuery(String query, long startRow, long totalRows,
                             List outputColumns) throws Exception {
        return limitQuery(query, startRow, totalRows, outputColumns, null, null, null);
    }

    public String limitQuery(String query, long startRow, long totalRows, List outputColumns,
                             String orderClause, DSRequest req, List dataSources) throws Exception {
        return limitQuery(query, startRow, totalRows, outputColumns, orderClause, req, dataSources,
                null);
    }

    /**
     * Returns the query modified so it returns only the requested range of rows.  This default
     * implementation does not support limiting and always throws.
     *
     * @param query         SQL query
     * @param startRow      0-based first row to return
     * @param totalRows     maximum number of rows to return
     * @param outputColumns columns to return
     * @param orderClause   optional order clause
     * @param req           the current DSRequest object
     * @param dataSources   the list of DSes involved in the query
     * @param context       the clause context
     * @return the limited query
     * @throws Exception thrown if limits are not supported
     */
    public String limitQuery(String query, long startRow, long totalRows, List outputColumns,
                             String orderClause, DSRequest req, List dataSources, Map context) throws Exception {
        throw new Exception("limitQuery not supported by '" + getDBType() + "'.  " +
                "Implementation: " + getClass().getCanonicalName());
    }

    protected boolean useDistinctForGroupBy = true;

    /**
     * Builds a query returning the number of rows the fetch would return; used for totalRows
     * in server-side paging.
     *
     * @param select     the select list, used when counting over a grouped subquery
     * @param tables     the table clause
     * @param ansiJoin   the ANSI join clause
     * @param where      the where clause
     * @param joinWhere  the join conditions when no ANSI join clause is emitted
     * @param group      the group by clause
     * @param groupWhere the where clause applied to the grouped results
     * @param context    the clause context
     * @return the SQL query string producing the row count
     */
    public String getRowCountQueryString(String select, String tables,
                                         String ansiJoin, String where, String joinWhere,
                                         String group, String groupWhere, Map context) {

        boolean _useDistinctForGroupBy = useDistinctForGroupBy;

        // The $default... strings are clause placeholders that mean "no clause given", so they are
        // compared instead of checked for empty.
        boolean hasGroup = !group.equals("$defaultGroupClause") && !group.equals("$defaultGroupWithAliasClause");

        boolean hasCustomGroup = hasGroup;

        // A summary request is counted over groups even without an explicit group clause.
        if (!hasGroup && context != null && context.containsKey("dsRequest")) {
            // a summary request is counted as a grouped query
            DSRequest req = (DSRequest) context.get("dsRequest");
            hasGroup = req.isSummary();
        }

        boolean hasGroupWhere = !groupWhere.equals("$defaultGroupWhereClause");
        if (hasGroupWhere) {
            // DISTINCT over the group columns cannot apply a having-style condition, so a subquery
            // with GROUP BY is used instead.
            _useDistinctForGroupBy = false; // can't do DISTINCT with groupWhere
        }

        String qry = "SELECT COUNT(*) FROM ";
        if (hasGroup) {
            // Grouped counts wrap the query. For example, select "a", table "t" and group "x" give
            // SELECT COUNT(*) FROM (SELECT a FROM t GROUP BY x) work. The DISTINCT form gives
            // SELECT COUNT(*) FROM (SELECT distinct x FROM t ) work.
            if (hasCustomGroup || !_useDistinctForGroupBy) {
                qry += "(SELECT " + select + " FROM ";
            } else {
                qry += "(SELECT distinct " + group + " FROM ";
            }
        }
        qry += tables;
        // add ansi-joins if we have any
        boolean emittedJoinClause = false;
        // context is read whenever ansiJoin is the default placeholder, so it must not be null in
        // that case.
        if (!"$defaultAnsiJoinClause".equals(ansiJoin) || context.get("defaultAnsiJoinClause") != null) {
            qry += ansiJoin;
            emittedJoinClause = true;
        }
        boolean emittedWhere = false;
        if (!where.equals("$defaultWhereClause")
                || (context.get("defaultWhereClause") != null
                && !SQLWhereClause.isDefaultPositiveClause(context.get("defaultWhereClause")))) {
            qry += (" WHERE " + where);
            emittedWhere = true;
        }
        // Join conditions are added to the WHERE only when no ANSI join clause was written, since
        // that clause already holds them.
        if (!emittedJoinClause
                && (!"$defaultJoinWhereClause".equals(joinWhere)
                || context.get("defaultJoinWhereClause") != null && !"".equals(context.get("defaultJoinWhereClause")))) {
            if (!emittedWhere) {
                qry += (" WHERE " + joinWhere);
            } else {
                qry += (" AND " + joinWhere);
            }
        }

        if (hasGroup) {
            if (hasCustomGroup || !_useDistinctForGroupBy) {
                qry += (" GROUP BY " + group + ") work");
                if (hasGroupWhere) {
                    qry += (" WHERE " + groupWhere);
                }
            } else {
                qry += (" ) work");
            }
        }
        return qry;
    }

    public abstract boolean supportsNativeReplace();

    /**
     * @return ORDER BY clause for the given sort specification
     */
    public String sortBy(Object order, Map remapTable, Map valueMaps) {

        if (order == null) return "";

        List sort_list;
        if (order instanceof String)
            sort_list = DataTools.makeList(order);
        else
            sort_list = (List) order;

        if (sort_list.size() == 0) return "";

        if (remapTable == null) {
            remapTable = EMPTY_REMAP;
        }

        String sort_order = " ORDER BY ";
        Iterator iterator = sort_list.iterator();
        while (iterator.hasNext()) {
            String column = (String) iterator.next();
            boolean desc = false;
            // A leading "-" marks descending order. For example, "-name" becomes name DESC.
            if (column.startsWith("-")) {
                column = column.substring(1);
                desc = true;
            }

            // valueMaps must not be null. It is looked up by the field name before any remapping.
            Map valueMap = (Map) valueMaps.get(column);

            String remap = (String) remapTable.get(column);
            if (remap != null) column = remap;
            column = escapeColumnName(column);

            sort_order += getExpressionForSortBy(column, valueMap, null) + (desc ? " DESC" : "");
            if (iterator.hasNext()) {
                sort_order += ", ";
            }
        }
        return sort_order;
    }

    protected abstract String getExpressionForSortBy(String column, Map remapTable,
                                                     DSRequest req);

    protected String getExpressionForSortBy(String expression, Map remapTable,
                                            String prefix, DSRequest req) {
        String out = getExpressionForSortBy(expression, remapTable, req);

        // A non-blank prefix wraps the expression. For example, prefix "UPPER" gives UPPER(expr).
        if (prefix != null && !"".equals(prefix.trim())) {
            return prefix + "(" + out + ")";
        } else {
            return out;
        }
    }


    public abstract Map fetchLastPrimaryKeys(Map initialData, List pk_columns,
                                             SQLDataSource ds, DSRequest req) throws Exception;

    protected Map jdbcPKs = new HashMap();

    public Map getJdbcPKs() {
        return jdbcPKs;
    }

    /**
     * After an add, reads generated primary key values via <code>Statement.getGeneratedKeys()</code>,
     * when the last sequenceMode is JDBC_DRIVER and the driver supports generated keys.
     * <p/>
     * A generated ROWID is resolved with a follow-up select of the new record.  Keys found for a
     * single sequence column are stored in <code>jdbcPKs</code> (see {@link #getJdbcPKs()}), and the
     * request attribute "_jdbcGeneratedKeys" is set.
     */
    public void saveGeneratedKeys(Statement stmt, DSRequest req) throws Exception {
        // Guard conditions
        jdbcPKs.clear();

        if (getLastSequenceMode() != SQLDataSource.SequenceMode.JDBC_DRIVER) {
            log.debug("SequenceMode is not JDBC_DRIVER, skipping search for generated values");
            return;
        }

        if (!supportsGetGeneratedKeys(stmt.getConnection())) {
            log.warn("SequenceMode is JDBC_DRIVER but the driver is not GENERATED_KEYS capable");
            return;
        }

        if (!(req.getDataSource() instanceof SQLDataSource))
            return;

        SQLDataSource ds = (SQLDataSource) req.getDataSource();

        List<String> pkNames = ds.getPrimaryKeys();
        List<String> fieldNames = ds.getFieldNames();

        boolean proceed = false;
        for (Iterator<String> fieldIterator = fieldNames.iterator(); fieldIterator.hasNext(); ) {
            String fieldName = fieldIterator.next();
            DSField field = ds.getField(fieldName);
            // Verify that at least one of the dsFields really is a sequence
            if (field != null &&
                    ("sequence".equals(field.getType())
                            || (pkNames.contains(fieldName) && field.getBoolean("autoGenerated", false)))) {
                proceed = true;
                break;
            }
        }

        if (!proceed) {
            log.debug("DataSource "
                    + ds.getName()
                    + " has no sequence fields and no primaryKeys where 'autoGenerated' is true.  "
                    + "Skipping search for generated values");
            return;
        }

        // lowercased column name -> column name, in primary key order
        Map<String, String> sequences = new LinkedMap();

        // column names and field names of the sequence columns, in primary key order
        List sequenceList = new ArrayList();
        List sequenceFieldList = new ArrayList();
        int count = 0;
        for (Iterator pkIterator = pkNames.iterator(); pkIterator.hasNext(); ) {
            String pk = (String) pkIterator.next();
            DSField pkField = ds.getField(pk);
            if ("sequence".equals(pkField.getType()) || pkField.getBoolean("autoGenerated", false)) {
                // lowercased so that column names returned by the driver in either case match
                sequences.put(ds.getColumnName(pkField.getName()).toLowerCase(), ds.getColumnName(pkField.getName()));
                sequenceList.add(ds.getColumnName(pkField.getName()));
                sequenceFieldList.add(pkField.getName());
                count++;
            }
        }

        if (count > maxAllowedSequenceColumns()) {
            log.warn("DataSource " + ds.getName()
                    + " can have a maximum of " + maxAllowedSequenceColumns() + " sequence fields, but it actually has "
                    + count + ": " + sequenceFieldList + ". Cannot continue.");
            return;
        }

        log.debug("Found " + count + " sequence(s)/autoGenerated PK field(s): " + sequenceFieldList);

        ResultSet rs = stmt.getGeneratedKeys();
        if (rs == null)
            return;
        // With one sequence column, the first generated column is taken as its value, whatever
        // name the driver gives it.
        if (count == 1) {
            if (rs.next()) {
                Object generated = rs.getObject(1);

                if (generated == null) {
                    log.warn("getGeneratedKeys: there was a row in the metadata resultset, but it contained a null value for the generated key");
                    return;
                }

                // a ROWID key needs a lookup query to find the sequence values
                if (generated instanceof RowId || "oracle.sql.ROWID".equals(generated.getClass().getName())) {
                    jdbcPKs = fetchSequenceValues(sequenceFieldList, req, rs.getString(1));
                    jdbcPKs = mapColumnsToFields(jdbcPKs, ds);

                    log.debug("Discovered zero or one generated key via JDBC: " + jdbcPKs);
                    req.setAttribute("_jdbcGeneratedKeys", true);
                } else {
                    // Non-ROWID keys are read as long, so key columns that are not integers are
                    // not supported by this path.
                    long pkValue = rs.getLong(1);
                    jdbcPKs.put(sequenceList.get(0), pkValue);
                    jdbcPKs = mapColumnsToFields(jdbcPKs, ds);

                    log.debug("Discovered zero or one generated key via JDBC: " + jdbcPKs);
                    req.setAttribute("_jdbcGeneratedKeys", true);
                }
                req.setAttribute("_jdbcGeneratedKeys", true);
            } else {
                log.debug("No rows in metadata resultset - driver thinks there were no generated values!");
            }
        } else {
            if (rs.next()) {
                ResultSetMetaData rsmd = rs.getMetaData();
                // A new map is assigned to the jdbcPKs field. The final assignment, after
                // mapping, stores the field-keyed result on the driver.
                jdbcPKs = new HashMap();
                int columnIndex = 0;
                while (columnIndex < rsmd.getColumnCount()) {
                    Object generated = rs.getObject(columnIndex + 1);
                    if (generated != null) {
                        // a ROWID key needs a lookup query to find the sequence values
                        if (generated instanceof RowId || "oracle.sql.ROWID".equals(generated.getClass().getName())) {
                            jdbcPKs = fetchSequenceValues(sequenceFieldList, req, rs.getString(columnIndex + 1));
                            break;
                        } else {
                            // Generated columns are matched by lower-cased name, and columns that
                            // are not sequences are ignored.
                            String colName = rsmd.getColumnName(columnIndex + 1).toLowerCase();
                            if (colName != null && sequences.containsKey(colName)) {
                                jdbcPKs.put(sequences.get(colName), rs.getLong(columnIndex + 1));
                            }
                        }

                    }

                    columnIndex++;
                }


                jdbcPKs = mapColumnsToFields(jdbcPKs, ds);

                log.debug("Discovered zero or more generated key(s) via JDBC: " + jdbcPKs);
                req.setAttribute("_jdbcGeneratedKeys", true);
            } else {
                log.debug("No rows in metadata resultset - driver thinks there were no generated values!");
            }
        }
    }

    private Map mapColumnsToFields(Map columnValues, SQLDataSource ds) {
        Map fieldValues = new LinkedHashMap();
        for (Iterator keyIterator = columnValues.keySet().iterator(); keyIterator.hasNext(); ) {
            String columnName = (String) keyIterator.next();
            // A column with no entry in native2DSFieldMap() ends up under a null key.
            fieldValues.put(ds.native2DSFieldMap().get(columnName), columnValues.get(columnName));
        }
        return fieldValues;
    }

    /**
     * Maximum number of sequence columns handled when reading generated keys; currently unlimited.
     */
    private int maxAllowedSequenceColumns() {
        // Integer.MAX_VALUE means the count check above never rejects a DataSource.
        return Integer.MAX_VALUE;
    }


    /**
     * Selects the record with the given ROWID and returns the values of the given sequence fields.
     * See {@link #saveGeneratedKeys(Statement, DSRequest)}
     *
     * @param sequences names of the sequence fields
     * @param req       DSRequest associated with this request
     * @param rowId     the generated ROWID
     * @return key values
     * @throws Exception in the event of DB failure
     */
    private Map fetchSequenceValues(List sequences, DSRequest req, String rowId) throws Exception {
        // The lookup runs as a sub-request of the add. It carries over the context, RPCManager,
        // client flag, attributes and additionalOutputs, so the fetch SQL is built the same way.
        DSRequest work = new DSRequest(req.getDataSourceName(), "fetch");
        // clone some of the DSRequest properties from the update request
        work.context = req.context;
        work.setRPCManager(req.getRPCManager());
        work.setClientRequest(req.isClientRequest());

        work.setParameter("additionalOutputs", req.getParameter("additionalOutputs"));

        for (Iterator keyIterator = req.getAttributeNames(); keyIterator.hasNext(); ) {
            String key = (String) keyIterator.next();
            work.setAttribute(key, req.getAttribute(key));
        }
        work.setPrimaryDSRequest(req);
        req.addSubRequest(work);

        // keeps the values in sequence field order
        Map values = new LinkedMap();

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        boolean free = false;
        try {
            String sql = SQLDataSource.getSQLClause(SQLClauseType.All, work);

            // replace the default where clause with a ROWID condition
            int index = sql.indexOf("WHERE ('1'='1')");
            if (index != -1) sql = sql.substring(0, index) + "WHERE ROWID = '" + rowId + "'";

            // The transaction's connection is used when there is one, so that the newly inserted
            // row is visible to the lookup.
            conn = (Connection) req.getDataSource().getTransactionObject(req);

            // not in a transaction - use and later free a connection of our own
            if (conn == null) {
                conn = ((SQLDataSource) req.getDataSource()).getConnection();
                free = true;
            }

            stmt = conn.createStatement();

            log.debug("Executing ROWID query: " + sql);
            rs = stmt.executeQuery(sql);
            List data = SQLTransform.toListOfMaps(rs);
            log.debug("ROWID query returned " + data.size() + " rows");

            // Zero or several rows mean the ROWID did not identify the record, so an empty map is
            // returned.
            if (data.size() != 1) {
                log.warn("ROWID query should return a single row, abandoning");
                return values;
            }
            Map record = (Map) data.get(0);
            if (record != null) {
                for (int seqIndex = 0; seqIndex < sequences.size(); seqIndex++) {
                    String key = (String) sequences.get(seqIndex);

                    // First check the unaltered case
                    Object value = record.get(key);

                    // then upper case
                    if (value == null) value = record.get(key.toUpperCase());

                    // then lower case
                    if (value == null) value = record.get(key.toLowerCase());

                    if (value != null) {
                        log.debug("Setting sequence value for field " + key + " to " + value);
                        values.put(key, value);
                    } else {
                        log.debug(
                                "No value for sequence field " + key + " found in record: " + record);
                    }
                }
            }
            return values;
        } finally {
            try {
                if (rs != null) rs.close();
            } catch (Exception e) {
            }
            try {
                if (stmt != null) stmt.close();
            } catch (Exception e) {
            }
            // Only a connection taken here is freed. A transaction's connection is left open.
            if (free && conn != null) SQLConnectionManager.free(conn);
        }
    }

    public void clearState() {
        freeConnection();
        lastSequenceMode = null;
    }

    public String escapeColumnName(Object columnName) {
        return escapeColumnName(columnName, false);
    }

    public String escapeColumnName(Object columnName, boolean forceQuoteColumnName) {
        String col = null;
        if (columnName != null) {
            // Quoting is forced by the caller, by the database type's quoteColumnNames setting, or
            // by the table.
            if (forceQuoteColumnName || quoteColumnNames || (table != null && table.isQuoteColumnNames())) {
                // Embedded double quotes are doubled before quoting. For example, my"col becomes
                // "my""col". A null name returns null.
                col = openQuote() + globalPerl.substitute("s'\"'\"\"'g", columnName.toString()) + closeQuote();
            } else {
                col = columnName.toString();
            }
        }
        return col;
    }

    public abstract String escapeValue(Object value);

    public abstract String escapeValueForFilter(Object value, String style);

    public abstract String formatValue(Object value);

    public String escapeClause() {
        return "";
    }

    public abstract String escapeValueUnquoted(Object value, boolean quoted);

    public String sqlInTransform(Object value, DSField field, SQLDataSource ds) {
        return sqlInTransform(value, field, ds, true);
    }

    public String sqlInTransform(Object value, DSField field, SQLDataSource ds,
                                 boolean addLiteralPrefix) {

        boolean isFloat = false;
        boolean isInteger = false;
        boolean isSequence = false;
        boolean isBoolean = false;
        boolean isTime = false;
        boolean isDate = false;
        boolean isDateTime = false;
        if (field != null) {
            try {
                isFloat = ds.simpleTypeInheritsFrom(field.getType(), "float");
            } catch (Exception e) {
            }
            try {
                isInteger = ds.simpleTypeInheritsFrom(field.getType(), "integer");
            } catch (Exception e) {
            }
            try {
                isSequence = ds.simpleTypeInheritsFrom(field.getType(), "sequence");
            } catch (Exception e) {
            }
            try {
                isBoolean = ds.simpleTypeInheritsFrom(field.getType(), "boolean");
            } catch (Exception e) {
            }
            try {
                isTime = ds.simpleTypeInheritsFrom(field.getType(), "time");
            } catch (Exception e) {
            }
            try {
                isDate = ds.simpleTypeInheritsFrom(field.getType(), "date");
            } catch (Exception e) {
            }
            try {
                isDateTime = ds.simpleTypeInheritsFrom(field.getType(), "datetime");
            } catch (Exception e) {
            }
        }

        // A java.sql.Date is also a java.util.Date. Reading getTime() avoids its date-only
        // toString().
        if (value instanceof Date) { // implies java.sql.date too
            if (field != null) {
                String sqlType = (String) field.get("sqlStorageStrategy");
                // Dates stored as number, integer or text use sqlDateFormat, which defaults to
                // yyyyMMdd. "epoch" gives whole seconds, for example 1500 ms becomes "1".
                // "epochms" gives milliseconds.
                if ("number".equals(sqlType) || "integer".equals(sqlType) || "text".equals(sqlType)) {
                    String sqlFormat = (String) field.get("sqlDateFormat");
                    if (sqlFormat == null) {
                        sqlFormat = "yyyyMMdd";
                    }
                    if ("epoch".equalsIgnoreCase(sqlFormat)) {
                        return Long.toString(((Date) value).getTime() / 1000);
                    }
                    if ("epochms".equalsIgnoreCase(sqlFormat)) {
                        return Long.toString(((Date) value).getTime());
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat(sqlFormat);
                    String formatted = sdf.format(value);
                    return escapeValue(formatted);
                } else if (isDateTime) {
                    long timeStamp = ((Date) value).getTime(); // protect from java.sql.date
                    return escapeValue(formatTimestamp(timeStamp, true, ds));
                } else if (isTime) {
                    return escapeValue(formatTime(((Date) value).getTime()));
                } else if (isDate) {
                    return escapeValue(formatDate(((Date) value).getTime()));
                }
            }
            // Without a field, or without a date, time or datetime type, dates are written as
            // timestamps.
            long timeStamp = ((Date) value).getTime(); // protect from java.sql.date
            return escapeValue(formatTimestamp(timeStamp, true, ds));
        }
        if (isBoolean && field != null) {
            String sqlType = (String) field.get("sqlStorageStrategy");
            // Booleans stored as numbers become 1 or 0 without quotes. Other storage strategies
            // fall through to escapeValue().
            if ("number".equals(sqlType) || "integer".equals(sqlType)) {
                return value.equals(Boolean.TRUE) ? "1" : "0";
            } else if (sqlType != null && sqlType.indexOf("singleChar") == 0) {
                String val = convertSingleCharValue(sqlType, value, field);
                if (val != null) {
                    return val;
                }
            }
        } else if (isFloat || isInteger || isSequence) {

            // A string for a numeric field is re-parsed. For example, "3" for an integer field
            // becomes 3 unquoted. A sequence field given a string, or an unparseable string, is
            // escaped as text.
            if (value instanceof Number) {
                return value.toString();
            }

            // unparseable values fall through to escapeValue()
            try {
                if (isFloat) {
                    return new Double(value.toString()).toString();
                } else if (isInteger){
                    return  new Long(value.toString()).toString();
                }
            } catch (NumberFormatException nfe) {
            }
        }

        return escapeValue(value);
    }

    public String sqlFilterTransform(Object value, DSField field, SQLDataSource ds, String filterStyle) {
        String compare = value.toString();
        if (caseInsensitiveStrategy() == TO_LOWERCASE) {
            compare = compare.toLowerCase();
        } else if (caseInsensitiveStrategy() == TO_UPPERCASE) {
            compare = compare.toUpperCase();
        } //no conversion otherwise
        return escapeValueForFilter(compare, filterStyle);
    }

    protected String formatTimestamp(long milliseconds, boolean convertToUTC, SQLDataSource ds) {
        // A null DataSource counts as using UTC.
        if (convertToUTC && (ds == null || ds.shouldUseUTCDateTimes())) {
            return getUTCDateTimeFormatter().format(new Timestamp(milliseconds));
        } else {
            return getLocalDateTimeFormatter().format(new Timestamp(milliseconds));
        }
    }

    protected String formatDate(long milliseconds) {
        return getLogicalDateFormatter().format(new Timestamp(milliseconds));
    }

    protected String formatTime(long milliseconds) {
        return getLogicalTimeFormatter().format(new Timestamp(milliseconds));
    }

    protected String convertSingleCharValue(String sqlType,
                                            Object columnValue, DSField field) {
        String t = (String) field.get("sqlTrueValue");
        String f = (String) field.get("sqlFalseValue");
        // The built-in singleChar strategies override any sqlTrueValue and sqlFalseValue. For
        // example, singleCharYN writes 'Y' for true.
        if ("singleChar10".equals(sqlType)) {
            t = "1";
            f = "0";
        } else if ("singleCharYN".equals(sqlType)) {
            t = "Y";
            f = "N";
        } else if ("singleCharTF".equals(sqlType)) {
            t = "T";
            f = "F";
        }
        // With neither value configured, null is returned and the caller escapes the value
        // normally. With only one configured, the other side becomes the SQL literal null.
        if (t == null && f == null) {
            return null;
        }
        return columnValue.equals(Boolean.TRUE) ? (t == null ? "null" : ("'" + t + "'"))
                : (f == null ? "null" : "'" + f + "'");
    }

    /**
     * Generate a SQL fragment, specific to this database implementer, that outputs a column.
     *
     * @param name          the name of the column
     * @param remap         the alias for the column
     * @param typeTransform implementation-specific third argument
     * @return the SQL fragment
     * @throws Exception thrown if there is a problem with the input data
     */

    public abstract String sqlOutTransform(String name, String remap, String typeTransform)
            throws Exception;

    public String sqlOutTransform(String name, String remap) throws Exception {
        return sqlOutTransform(name, remap, null);
    }

    public String sqlOutTransform(String name) throws Exception {
        return sqlOutTransform(name, null, null);
    }

    /**
     * Outputs field in SQL Query with aggregation function and alias.
     *
     * @param name       name of field
     * @param remap      alias for field
     * @param tableName  tablename if present
     * @param aggregator aggregator function (max/sum/count etc.)
     * @return Outputs field in SQL Query with aggregation function and alias.
     * @throws Exception
     */

    public String sqlOutTransform(String name, String remap, String tableName, String aggregator)
            throws Exception {
        return sqlOutTransform(name, remap, tableName, aggregator, null);
    }

    public String sqlOutTransform(String name, String remap, String tableName, String aggregator, Map params)
            throws Exception {
        String namePart = escapeColumnName(name);
        if (tableName != null) {
            namePart = (tableName + "." + namePart);
        }
        String result = namePart;
        // With an aggregator, the alias is always added when given, even when it equals the name.
        // For example, sum(qty) AS qty.
        if (aggregator != null && !"".equals(aggregator)) {
            result = (aggregator + "(" + namePart + ")");
            if (remap != null) {
                result += (" AS " + escapeColumnName(remap));
            }
        } else {
            // Without an aggregator, an alias equal to the column name is left out.
            if (remap != null && !remap.equals(name)) {
                result += (" AS " + escapeColumnName(remap));
            }
        }
        return result;
    }

    /**
     * Return the maximum number of elements that can be present in a set of values
     * in a SQL operation. Zero if no limit is defined.
     *
     * @return the maximum number of elements
     */
    public int getMaximumSetSize() {
        // 0 means no limit.
        return 0;
    }

    /**
     * Get the next DB sequence value for the given column.
     *
     * @return the next sequence value
     */
    public abstract String getNextSequenceValue(String columnName,
                                                SQLDataSource ds) throws Exception;

    public Map forceSingleRow(List results) throws Exception {
        if (results == null) {
            throw new Exception("forceSingleRow() got null value");
        } else {
            // Anything other than exactly one row throws, including no rows.
            if (results.size() == 0 || results.size() > 1) {
                throw new Exception("forceSingleRow() got " + results.size() + " results");
            } else {
                return (Map) results.get(0);
            }
        }
    }

    public boolean hasBrokenCursorAPIs() {
        return config.getBoolean("sql." + dbName + ".database.brokenCursorAPIs", false);
    }

    /**
     * Returns the sequence name for a column from the given sequences map.  The value
     * "__default" yields tableName_columnName.
     * <p/>
     * If a SQLDriver is passed, its configured sequence prefix/suffix are applied and the
     * table name is truncated to fit the maximum sequence name length.
     *
     * @param columnName name of the sequence column
     * @param sequences  map of column name to sequence name
     * @param tableName  name of the table
     * @param sqlDriver  optional driver supplying prefix, suffix and maximum length
     * @return sequence name
     */
    public static String getSequenceName(String columnName, Map sequences, String tableName,
                                         SQLDriver sqlDriver) throws Exception {
        // A missing column, map or table name means there is no sequence, so null is returned
        // rather than an exception.
        if (columnName == null || sequences == null || tableName == null) {
            return null;
        }
        String sequenceName = (String) sequences.get(columnName);
        if (sequenceName == null) {
            return null;
        }
        // Only the "__default" marker builds a name. Any other mapped value is returned exactly as
        // configured.
        if (sequenceName.equals("__default")) {
            sequenceName = (tableName + "_" + columnName);
            // fixedLength is the part of the name that cannot be shortened: the column name plus
            // its "_" separator. The prefix and suffix lengths are added to it later.
            int fixedLength = columnName.length() + 1;

            if (sqlDriver != null) {
                String pref = sqlDriver.sequencePrefix();
                String suff = sqlDriver.sequenceSuffix();
                sequenceName = pref + sequenceName + suff;

                fixedLength += pref.length() + suff.length();
                int sequenceLength = sequenceName.length();
                int maxLength = sqlDriver.maxSequenceNameLength();
                // A negative maximum, which is the default -1 from maxSequenceNameLength(), means
                // there is no length limit.
                if ((maxLength >= 0) && (sequenceLength > maxLength)) {

                    // If the fixed parts alone are longer than the limit, cutting the table name
                    // cannot make the name fit.
                    if (fixedLength > maxLength) {
                        throw new Exception("can't create a unique sequence name for column name: '"
                                + columnName + "' - unable to continue");
                    }

                    // Keeps the column, underscore, prefix and suffix whole and cuts only the
                    // table name. For example, table "ORDERS_ARCHIVE", column "ID", prefix "SEQ_",
                    // no suffix and a maximum of 12 give fixedLength 2 + 1 + 4 = 7. The table is
                    // cut to "ORDER", giving "SEQ_ORDER_ID", which is 12 characters.
                    String truncatedTableName = tableName.substring(0, maxLength - fixedLength);
                    sequenceName = pref + truncatedTableName + "_" + columnName + suff;
                }
            }
        }

        return sequenceName;
    }


    protected String getSequenceName(String columnName) throws Exception {
        return getSequenceName(columnName, table.getSequences(), table.getName(), this);
    }

    protected String getSequenceName(String columnName, SQLDataSource dataSource) throws Exception {
        return getSequenceName(columnName, dataSource.getSequences(), table.getName(), this);
    }

    /**
     * Can this field be used in a search?  Binary, blob and clob fields cannot.
     *
     * @param field The field we will be talking to.
     * @return True if it's safe to search on, otherwise false.
     */
    public boolean fieldIsSearchable(DSField field) {
        String fieldType = field.getType();
        return !field.isBinary()
                && !"blob".equals(fieldType)
                && !"clob".equals(fieldType);
    }

    /**
     * Can this field be assigned inline?  Binary, blob and clob fields cannot.
     *
     * @param field The field we will be talking to.
     * @return True if it's safe to pass value inline, otherwise false.
     */
    public boolean fieldAssignableInline(DSField field) {
        String fieldType = field.getType();
        return !field.isBinary()
                && !"blob".equals(fieldType)
                && !"clob".equals(fieldType);
    }

    public Statement createFetchStatement(Connection conn, boolean streaming,
                                          long batchSize) throws SQLException {
        try {
            Statement stmt = null;
            if (streaming) {
                stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                if (canSetFetchSize() && shouldSetFetchSizeForStreaming()) {
                    // Streaming uses a forward-only, read-only cursor, with a fetch size that
                    // defaults to 1 row unless the database type configures one.
                    stmt.setFetchSize(config.getInt("sql." + config.getString("sql." + dbName + ".database.type")
                                    + ".streaming.fetchSize",
                            1));
                }
            } else {
                stmt = conn.createStatement();
                if (canSetFetchSize() && batchSize > 0) {
                    stmt.setFetchSize((int) batchSize);
                }
            }


            return stmt;

        } catch (SQLException e) {
            // Only streaming falls back to a plain statement. A failure without streaming is
            // rethrown.
            if (streaming) {
                log.warn("Unable to create statement with flags: ResultSet.TYPE_FORWARD_ONLY, "
                        + "ResultSet.CONCUR_READ_ONLY.  Backing off to createStatement().");
                return conn.createStatement();
            } else {
                throw e;
            }
        }
    }

    /**
     * The prepared-statement form of createFetchStatement, for queries with parameters.
     */
    public PreparedStatement createFetchPreparedStatement(Connection conn, String query, boolean streaming,
                                                          long batchSize) throws SQLException {
        PreparedStatement stmt;
        if (streaming) {
            try {
                stmt = conn.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            } catch (SQLException e) {
                log.warn("Unable to prepare statement with flags: ResultSet.TYPE_FORWARD_ONLY, "
                        + "ResultSet.CONCUR_READ_ONLY.  Backing off to prepareStatement().");
                return conn.prepareStatement(query);
            }
            if (canSetFetchSize() && shouldSetFetchSizeForStreaming()) {
                stmt.setFetchSize(config.getInt("sql." + config.getString("sql." + dbName + ".database.type")
                        + ".streaming.fetchSize", 1));
            }
        } else {
            stmt = conn.prepareStatement(query);
            if (canSetFetchSize() && batchSize > 0) {
                stmt.setFetchSize((int) batchSize);
            }
        }
        return stmt;
    }

    public Statement createScrollableFetchStatement(Connection conn, long batchSize) throws SQLException {
        try {
            Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            if (canSetFetchSize() && batchSize > 0) {
                stmt.setFetchSize((int) batchSize);
            }

            return stmt;
        } catch (SQLException e) {
            log.warn("Unable to create statement with flags: "
                     + "ResultSet.TYPE_SCROLL_INSENSITIVE, "
                     + "ResultSet.CONCUR_READ_ONLY.  "
                     + "Backing off to createStatement()");
            return conn.createStatement();
        }
    }

    public boolean shouldSetFetchSizeForStreaming() {
        return true;
    }

    /**
     * Can this driver use setFetchSize()?  By default, yes.
     *
     * @return whether the fetch size can be changed
     */
    public boolean canSetFetchSize() {
        return true;
    }

    public Object transformFieldValue(DSField field, Object value) {
        return value;
    }

    /**
     * Should this date field be stored with the SQL DATE type?
     *
     * @param field Field in databse Table
     * @return true / false
     */
    public boolean shouldUseSQLDateType(DSField field) {

        String sqlType = null;
        if (field != null) {
            sqlType = field.getProperty("sqlStorageStrategy");
        }

        // an explicit storage strategy decides
        if (field != null && sqlType != null) {
            return sqlType.equals("nativeDate");
        }

        // otherwise use the configured default date type
        String defaultDateType = Config.getGlobal().getString(
                "sql." + getDBName() + ".defaultDateType");
        if (defaultDateType != null) {
            return defaultDateType.trim().toLowerCase().equals("date");
        } else {
            return false; // Default case
        }
    }

    protected static boolean supportsGetGeneratedKeys(Connection conn) throws SQLException {
        Method support = null;
        try {
            support = DatabaseMetaData.class.getMethod("supportsGetGeneratedKeys", null);
        } catch (NoSuchMethodException e) {
            // ignore, support is null
        }
        if (support != null) {

            try {
                DatabaseMetaData metaData = conn.getMetaData();
                return metaData.supportsGetGeneratedKeys();
            } catch (AbstractMethodError ame) {
                // old driver - return 'false'
                return false;
            }
        }
        return false;
    }

    public InputStream handleInputStream(InputStream in) throws Exception {
        // read bytes immediately, if requested
        if (config.getBoolean(
                "sql." + getDBType() + ".readBinaryDataImmediately", false)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IOUtil.copyStreams(in, out);
            return (new ByteArrayInputStream(out.toByteArray()));
        } else {
            return in;
        }
    }

    public void setConnectionProperties(Connection conn) {

    }

    public String getURLParameters() {
        return "";
    }

    /**
     * Provides a way to completely override the URL parameters that might be provided.
     *
     * @return the URL parameter string, or null for none
     */
    public String getURLParameterString() {
        return null;
    }

    public void addDriverProperties(Map properties) {
    }

    /**
     * Allows a Timestamp value to be adjusted.  The default implementation returns it unchanged.
     *
     * @param timestamp the timestamp
     * @return the adjusted timestamp
     */
    public Timestamp adjustTimestamp(Timestamp timestamp) {
        return timestamp;
    }

    public String getLiteralPrefix(DSField field, BasicDataSource ds) {
        return "";
    }

    public Object modifyTemporalObject(Object value, ResultSet rs, int column) throws SQLException {return value;}

    public int caseInsensitiveStrategy() {
        return TO_LOWERCASE;
    }

    public String caseSensitiveEqualsPredicate() {
        return "=";
    }

    public String caseSensitiveNotEqualPredicate() {
        return "<>";
    }

    public String getDriverNameForURL(Config driverConfig) {
        return driverConfig.getString("driverName");
    }

    public String generateJoinClause(String leftExpression,
                                     String rightExpression,
                                     Relation joinSpec) {

        // join type 1 is an outer join, which this driver does not support
        if(joinSpec.getJoinType() == 1) {
            log.warn("The relation between " + joinSpec.getFromDataSource().getID()
                     + " and " + joinSpec.getToDataSource().getID()
                     + " is defined as an outer join, but outer joins are not yet"
                     + " supported on this database product (" + getDBType() + ")"
                     + "  Falling back to a regular inner join.");
        }

        StringBuilder result = new StringBuilder();
        result.append(rightExpression).append(" = ").append(leftExpression);
        return result.toString();
    }

    /**
     * Must numbers be cast before a LIKE comparison?
     *
     * @return true if this is the case, otherwise false
     */
    public boolean castNumbersBeforeLikeCompare() {
        return false;
    }

    public abstract String getNaturalDatabaseObjectName(String name);

    public String sqlConcat(String... strings) {
        // Pieces are joined with the standard || operator. For example, ("a","b","c") gives a || b
        // || c.
        if (strings == null || strings.length == 0) return "";
        if (strings.length == 1) return strings[0];
        StringBuffer sql = new StringBuffer();
        for (String string : strings) {
            if (sql.length() > 0) {
                sql.append(" || ");
            }
            sql.append(string);
        }
        return sql.toString();
    }

    public boolean aliasRequiredForSubselect() {
        return false;
    }

    public boolean aliasForbiddenForSubselect() {
        return false;
    }

    /**
     * Whether null values in update data are bound as null parameters.
     *
     * @return boolean
     */
    public boolean shouldParameterizeNullValues() {
        return true;
    }

    public boolean tableExists(String tableName) throws Exception {
        return tableExists(tableName, null);
    }

    public boolean tableExists(String tableName, String schema) throws Exception {
        SQLMetaData smd = new SQLMetaData(getOrCreateConnection());
        String testTableName = getNaturalDatabaseObjectName(tableName);
        String testSchema = getNaturalDatabaseObjectName(schema);
        return smd.tableExists(testTableName, testSchema);
    }

    protected String deriveDefaultSchema(String schema) throws Exception {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            // The database is queried only when no schema is given. The schema of the dummy
            // query's first column is used.
            if (schema == null) {
                // take the schema of the dummy query's first column
                String sql = getDummyQuery();
                stmt = getOrCreateConnection().createStatement();
                rs = stmt.executeQuery(sql);
                ResultSetMetaData rsmd = rs.getMetaData();
                schema = rsmd.getSchemaName(1);
            }
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (rs != null) {
                rs.close();
            }
        }
        return schema;
    }

    public abstract String getDummyQuery();

    /*
     * Checks whether the table can be queried by running a query that returns no rows.
     */
    public boolean canQueryTable(String tableName, String schemaName) throws Exception {

        String sql = "SELECT * FROM ";
        if (schemaName != null && !schemaName.equals("")) {
            sql = sql + schemaName + getQualifiedSchemaSeparator();
        }
        // The always-false condition returns no rows, so only whether the table can be queried is
        // tested. Any error counts as the table not existing.
        sql = sql + tableName + " WHERE '0'='1'";
        Connection conn = getOrCreateConnection();
        Statement stmt = conn.createStatement();

        log.debug("Checking for table existence with query: " + sql);
        try {
            stmt.executeQuery(sql);
        } catch (Exception e) {
            log.debug("Test query failed, assuming table does not exist.  Error was: " + e.getMessage());
            return false;
        } finally {
            stmt.close();
        }
        log.debug("Test query succeeded");
        return true;
    }

    // sandboxes and snapshots //////////////////////////////////////////////////

    /** databases configured at run time through configure() */
    private static final java.util.Set configuredDatabases = java.util.Collections.synchronizedSet(new java.util.HashSet());

    /** dbName -> the file of its last snapshot */
    private static final Map snapshotFiles = java.util.Collections.synchronizedMap(new HashMap());

    /**
     * Forgets the databases configured at run time, so that changed settings are read again.
     */
    public static void purgeSqlConfig() {
        synchronized (configuredDatabases) {
            for (Iterator i = configuredDatabases.iterator(); i.hasNext(); ) {
                String dbName = (String) i.next();
                config.clearSubtree("sql." + dbName);
            }
            configuredDatabases.clear();
        }
    }

    /**
     * Whether settings exist for a database (sql.&lt;dbName&gt;.database.type, or set by configure()).
     */
    public static boolean isConfigured(String dbName) {
        return configuredDatabases.contains(dbName)
                || config.getString("sql." + dbName + ".database.type") != null;
    }

    /**
     * Defines a database at run time from the settings under sql.&lt;dbName&gt; given as a subtree
     * (keys such as "database.type", "driver.url").
     */
    public static void configure(String dbName, Config dbConfig) {
        for (Iterator i = dbConfig.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            config.put("sql." + dbName + "." + key, dbConfig.get(key));
        }
        configuredDatabases.add(dbName);
    }

    public static boolean exists(String dbName, String sandboxName) throws Exception {
        SQLDriver driver = instance(dbName);
        try {
            for (Iterator i = driver.listAvailableDatabases(sandboxName).iterator(); i.hasNext(); ) {
                if (sandboxName.equalsIgnoreCase((String) i.next())) return true;
            }
            return false;
        } finally {
            driver.clearState();
        }
    }

    /**
     * Creates an empty sandbox database next to dbName (a schema where the database has no
     * separate databases); schemaName is the schema it is modelled on, if any.
     */
    public static void createSandbox(String dbName, String schemaName, String sandboxName) throws Exception {
        SQLDriver driver = instance(dbName);
        try {
            log.info("Creating sandbox " + sandboxName + " in " + dbName
                     + (schemaName != null ? " (base schema " + schemaName + ")" : ""));
            driver.execute(driver.getCreateSandboxStatement(sandboxName));
        } finally {
            driver.clearState();
        }
    }

    public static void removeSandbox(String dbName, String sandboxName) throws Exception {
        SQLDriver driver = instance(dbName);
        try {
            driver.execute(driver.getRemoveSandboxStatement(sandboxName));
        } finally {
            driver.clearState();
        }
        // the sandbox's settings (see DBSandbox.openSandboxConnection) go with it
        synchronized (configuredDatabases) {
            if (configuredDatabases.remove(sandboxName)) config.clearSubtree("sql." + sandboxName);
        }
    }

    /**
     * Moves a connection opened with the base database's settings into the sandbox: where
     * sandboxes are databases, by making the sandbox the connection's catalog.
     */
    public void enterSandbox(Connection conn, String sandboxName) throws SQLException {
        conn.setCatalog(sandboxName);
    }

    protected String getCreateSandboxStatement(String sandboxName) {
        return "CREATE DATABASE " + escapeColumnName(sandboxName, true);
    }

    protected String getRemoveSandboxStatement(String sandboxName) {
        return "DROP DATABASE " + escapeColumnName(sandboxName, true);
    }

    /**
     * The databases (catalogs and schemas) whose names match a pattern in which "*" stands for any
     * text; the match ignores case.
     */
    public List<String> listAvailableDatabases(String pattern) throws Exception {
        StringBuilder regex = new StringBuilder();
        String[] parts = (pattern == null ? "*" : pattern).split("\\*", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) regex.append(".*");
            regex.append(java.util.regex.Pattern.quote(parts[i]));
        }
        java.util.regex.Pattern matcher = java.util.regex.Pattern.compile(regex.toString(),
                java.util.regex.Pattern.CASE_INSENSITIVE);
        List<String> result = new ArrayList<String>();
        DatabaseMetaData md = getOrCreateConnection().getMetaData();
        ResultSet rs = md.getCatalogs();
        try {
            while (rs.next()) {
                String name = rs.getString(1);
                if (name != null && matcher.matcher(name).matches() && !result.contains(name)) result.add(name);
            }
        } finally {
            rs.close();
        }
        rs = md.getSchemas();
        try {
            while (rs.next()) {
                String name = rs.getString(1);
                if (name != null && matcher.matcher(name).matches() && !result.contains(name)) result.add(name);
            }
        } finally {
            rs.close();
        }
        return result;
    }

    /**
     * A connection of this driver's database that is not pooled, made from the database's
     * current settings (those of a sandbox change as sandboxes come and go); the caller closes it.
     */
    public Connection rawConnection() throws Exception {
        return (Connection) new PoolableSQLConnectionFactory(dbName).makeUnpooledObject();
    }

    /** the tables of the connection's current schema */
    protected List<String> listTables(Connection conn) throws SQLException {
        List<String> tables = new ArrayList<String>();
        ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), currentSchema(conn), "%", new String[]{"TABLE"});
        try {
            while (rs.next()) tables.add(rs.getString("TABLE_NAME"));
        } finally {
            rs.close();
        }
        return tables;
    }

    protected static String currentSchema(Connection conn) {
        try {
            return conn.getSchema();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Writes the database's current schema to a new file and returns its path:
     * restoreFromSnapshot(dbName) puts it back as it was.
     */
    public static String createSnapshot(String dbName) throws Exception {
        File file = File.createTempFile("snapshot_" + dbName.replaceAll("\\W", "_") + "_", ".snapshot");
        file.deleteOnExit();
        SQLDriver driver = instance(dbName);
        try {
            driver.createSnapshot(file);
        } finally {
            driver.clearState();
        }
        snapshotFiles.put(dbName, file.getCanonicalPath());
        return file.getCanonicalPath();
    }

    /**
     * Writes every table of the current schema to the file: its columns (name, type, size,
     * nullability, whether generated), its primary key and its rows.
     */
    public void createSnapshot(File snapshotFile) throws Exception {
        Connection conn = getOrCreateConnection();
        LinkedHashMap<String, Map> dump = new LinkedHashMap<String, Map>();
        for (String tableName : listTables(conn)) {
            Map table = new HashMap();
            table.put("columns", readColumns(conn, tableName));
            List<String> primaryKey = new ArrayList<String>();
            ResultSet keys = conn.getMetaData().getPrimaryKeys(conn.getCatalog(), currentSchema(conn), tableName);
            try {
                Map<Integer, String> bySeq = new java.util.TreeMap<Integer, String>();
                while (keys.next()) bySeq.put(keys.getInt("KEY_SEQ"), keys.getString("COLUMN_NAME"));
                primaryKey.addAll(bySeq.values());
            } finally {
                keys.close();
            }
            table.put("primaryKey", primaryKey);
            Statement stmt = conn.createStatement();
            try {
                ResultSet rs = stmt.executeQuery("SELECT * FROM " + escapeColumnName(tableName, true));
                table.put("rows", new ArrayList(SQLTransform.toListOfMaps(rs)));
            } finally {
                stmt.close();
            }
            dump.put(tableName, table);
        }
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(snapshotFile));
        try {
            out.writeObject(dump);
        } finally {
            out.close();
        }
    }

    /** the columns of a table: name, type, size, digits, nullable, autoIncrement */
    protected List<Map> readColumns(Connection conn, String tableName) throws SQLException {
        List<Map> columns = new ArrayList<Map>();
        ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(), currentSchema(conn), tableName, "%");
        try {
            while (rs.next()) {
                Map column = new HashMap();
                column.put("name", rs.getString("COLUMN_NAME"));
                column.put("type", rs.getString("TYPE_NAME"));
                column.put("sqlType", rs.getInt("DATA_TYPE"));
                column.put("size", rs.getInt("COLUMN_SIZE"));
                column.put("digits", rs.getInt("DECIMAL_DIGITS"));
                column.put("nullable", "YES".equals(rs.getString("IS_NULLABLE")));
                column.put("autoIncrement", "YES".equals(rs.getString("IS_AUTOINCREMENT")));
                columns.add(column);
            }
        } finally {
            rs.close();
        }
        return columns;
    }

    /**
     * Puts the database back as its last snapshot recorded it.
     */
    public static void restoreFromSnapshot(String dbName) throws Exception {
        String file = (String) snapshotFiles.get(dbName);
        if (file == null) throw new Exception("No snapshot has been taken of database " + dbName);
        SQLDriver driver = instance(dbName);
        try {
            driver.restoreFromSnapshot(new File(file));
        } finally {
            driver.clearState();
        }
    }

    /**
     * Puts every table back as the snapshot file recorded it, and drops the tables made since.
     */
    public void restoreFromSnapshot(File snapshotFile) throws Exception {
        restoreTablesFromSnapshot(snapshotFile, null);
    }

    /**
     * Puts the given tables (every table when null) back as the snapshot file recorded them, in
     * one transaction: tables made since the snapshot are dropped, a table whose columns changed
     * (or that was dropped) is made again from the recorded columns, and each table's rows are
     * replaced by the recorded ones (referenced tables filled first), its generated-key counters
     * following the restored keys.
     */
    public void restoreTablesFromSnapshot(File snapshotFile, java.util.Collection<String> tables) throws Exception {
        Map<String, Map> dump;
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(snapshotFile));
        try {
            dump = (Map<String, Map>) in.readObject();
        } finally {
            in.close();
        }
        Connection conn = getOrCreateConnection();
        List<String> present = listTables(conn);
        java.util.Set<String> targets = new java.util.LinkedHashSet<String>();
        if (tables == null) {
            targets.addAll(dump.keySet());
            targets.addAll(present);
        } else {
            targets.addAll(tables);
        }
        List<String> restore = new ArrayList<String>();
        for (String t : targets) if (dump.containsKey(t)) restore.add(t);
        restore = referencedFirst(conn, restore);

        boolean autoCommit = conn.getAutoCommit();
        conn.setAutoCommit(false);
        Statement stmt = conn.createStatement();
        try {
            // tables made since the snapshot
            for (String t : targets) {
                if (!dump.containsKey(t) && present.contains(t)) {
                    stmt.execute("DROP TABLE " + escapeColumnName(t, true));
                }
            }
            // empty the tables, or make them again where their columns changed (referencing first)
            java.util.Set<String> recreate = new java.util.HashSet<String>();
            for (int i = restore.size() - 1; i >= 0; i--) {
                String t = restore.get(i);
                List<Map> recorded = (List<Map>) dump.get(t).get("columns");
                if (present.contains(t) && sameColumns(recorded, readColumns(conn, t))) {
                    stmt.executeUpdate("DELETE FROM " + escapeColumnName(t, true));
                } else {
                    if (present.contains(t)) stmt.execute("DROP TABLE " + escapeColumnName(t, true));
                    recreate.add(t);
                }
            }
            for (String t : restore) {
                if (recreate.contains(t)) stmt.execute(createTableStatement(t, dump.get(t)));
            }
            for (String t : restore) {
                insertRows(conn, t, (List<Map>) dump.get(t).get("rows"));
                for (Map column : (List<Map>) dump.get(t).get("columns")) {
                    if (Boolean.TRUE.equals(column.get("autoIncrement"))) {
                        restartSequence(conn, escapeColumnName(t, true), escapeColumnName(column.get("name"), true), null, false);
                    }
                }
            }
            conn.commit();
        } catch (Exception e) {
            conn.rollback();
            throw e;
        } finally {
            stmt.close();
            conn.setAutoCommit(autoCommit);
        }
    }

    private boolean sameColumns(List<Map> recorded, List<Map> now) {
        if (recorded.size() != now.size()) return false;
        for (int i = 0; i < recorded.size(); i++) {
            Map a = recorded.get(i), b = now.get(i);
            if (!String.valueOf(a.get("name")).equals(b.get("name"))
                    || !String.valueOf(a.get("type")).equals(b.get("type"))
                    || !String.valueOf(a.get("size")).equals(String.valueOf(b.get("size")))) return false;
        }
        return true;
    }

    /** CREATE TABLE from a table's recorded columns and primary key */
    protected String createTableStatement(String tableName, Map recorded) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + escapeColumnName(tableName, true) + " (");
        List<Map> columns = (List<Map>) recorded.get("columns");
        for (int i = 0; i < columns.size(); i++) {
            Map column = columns.get(i);
            String type = (String) column.get("type");
            int sqlType = ((Number) column.get("sqlType")).intValue();
            int size = ((Number) column.get("size")).intValue();
            if (i > 0) sql.append(", ");
            sql.append(escapeColumnName(column.get("name"), true)).append(' ').append(type);
            if (sqlType == java.sql.Types.VARCHAR || sqlType == java.sql.Types.CHAR
                    || sqlType == java.sql.Types.NVARCHAR || sqlType == java.sql.Types.NCHAR
                    || sqlType == java.sql.Types.VARBINARY || sqlType == java.sql.Types.BINARY) {
                sql.append('(').append(size).append(')');
            } else if (sqlType == java.sql.Types.DECIMAL || sqlType == java.sql.Types.NUMERIC) {
                sql.append('(').append(size).append(',').append(column.get("digits")).append(')');
            }
            if (Boolean.TRUE.equals(column.get("autoIncrement"))) sql.append(" GENERATED BY DEFAULT AS IDENTITY");
            if (!Boolean.TRUE.equals(column.get("nullable"))) sql.append(" NOT NULL");
        }
        List<String> primaryKey = (List<String>) recorded.get("primaryKey");
        if (primaryKey != null && !primaryKey.isEmpty()) {
            sql.append(", PRIMARY KEY (");
            for (int i = 0; i < primaryKey.size(); i++) sql.append(i > 0 ? ", " : "").append(escapeColumnName(primaryKey.get(i), true));
            sql.append(')');
        }
        return sql.append(')').toString();
    }

    private void insertRows(Connection conn, String tableName, List<Map> rows) throws SQLException {
        String quoted = escapeColumnName(tableName, true);
        for (Map row : rows) {
            StringBuilder cols = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            List values = new ArrayList();
            for (Iterator c = row.keySet().iterator(); c.hasNext(); ) {
                Object column = c.next();
                if (cols.length() > 0) { cols.append(", "); marks.append(", "); }
                cols.append(escapeColumnName(column, true));
                marks.append("?");
                values.add(row.get(column));
            }
            PreparedStatement ps = conn.prepareStatement("INSERT INTO " + quoted + " (" + cols + ") VALUES (" + marks + ")");
            try {
                bindParameters(ps, values);
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        }
    }

    /**
     * The tables ordered so that a table comes after the tables (of the list) its foreign keys
     * reference.
     */
    protected List<String> referencedFirst(Connection conn, List<String> tables) throws SQLException {
        Map<String, java.util.Set<String>> parents = new HashMap<String, java.util.Set<String>>();
        for (String t : tables) {
            java.util.Set<String> refs = new java.util.HashSet<String>();
            ResultSet rs = conn.getMetaData().getImportedKeys(conn.getCatalog(), currentSchema(conn), t);
            try {
                while (rs.next()) {
                    String parent = rs.getString("PKTABLE_NAME");
                    if (!t.equals(parent) && tables.contains(parent)) refs.add(parent);
                }
            } catch (SQLException e) {
                // a table that no longer exists references nothing
            } finally {
                rs.close();
            }
            parents.put(t, refs);
        }
        List<String> ordered = new ArrayList<String>();
        java.util.Set<String> visiting = new java.util.HashSet<String>();
        for (String t : tables) visitReferenced(t, parents, ordered, visiting);
        return ordered;
    }

    private void visitReferenced(String t, Map<String, java.util.Set<String>> parents, List<String> ordered,
                                 java.util.Set<String> visiting) {
        if (ordered.contains(t) || !visiting.add(t)) return;
        for (String parent : parents.get(t)) visitReferenced(parent, parents, ordered, visiting);
        ordered.add(t);
    }

    /**
     * One entry per column of the current schema ("table.column" to its type and nullability), to
     * compare schemas.
     */
    public Map<String, String> getSchemaFingerprintRows() throws Exception {
        Map<String, String> rows = new java.util.TreeMap<String, String>();
        Connection conn = getOrCreateConnection();
        for (String tableName : listTables(conn)) {
            for (Map column : readColumns(conn, tableName)) {
                rows.put(tableName + "." + column.get("name"),
                        column.get("type") + "(" + column.get("size") + ")"
                                + (Boolean.TRUE.equals(column.get("nullable")) ? " null" : " not null"));
            }
        }
        return rows;
    }

    /**
     * One entry per table of the current schema (table name to its row count and a checksum of
     * its rows), to tell which tables changed.
     */
    public Map<String, String> getTableStateRows() throws Exception {
        Map<String, String> rows = new java.util.TreeMap<String, String>();
        Connection conn = getOrCreateConnection();
        for (String tableName : listTables(conn)) {
            Statement stmt = conn.createStatement();
            try {
                ResultSet rs = stmt.executeQuery("SELECT * FROM " + escapeColumnName(tableName, true));
                int columns = rs.getMetaData().getColumnCount();
                long count = 0, checksum = 0;
                while (rs.next()) {
                    StringBuilder row = new StringBuilder();
                    for (int c = 1; c <= columns; c++) row.append(rs.getString(c)).append('\u0001');
                    java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                    crc.update(row.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    // order of the rows does not matter: the rows' checksums are summed
                    checksum += crc.getValue() * 31 + row.length();
                    count++;
                }
                rows.put(tableName, count + ":" + Long.toHexString(checksum));
            } finally {
                stmt.close();
            }
        }
        return rows;
    }

    // outside dump and load tools (pg_dump/psql, mysqldump/mysql) //////////////

    /**
     * The connection settings of this driver's database for a command-line client: host, port,
     * database, user and password, from sql.&lt;dbName&gt;.driver.url ("jdbc:x://host:port/db")
     * or driver.serverName, portNumber and databaseName; user and password from driver.user and
     * driver.password.
     */
    protected Map<String, String> getClientSettings() {
        Config driverConfig = config.getSubtree("sql." + dbName + ".driver");
        if (driverConfig == null) driverConfig = new Config();
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("host", driverConfig.getString("serverName"));
        settings.put("port", driverConfig.getString("portNumber"));
        settings.put("database", driverConfig.getString("databaseName"));
        String url = driverConfig.getString("url");
        if (url != null) {
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("jdbc:[^:]+://([^:/?;]+)(?::(\\d+))?/([^?;]*).*").matcher(url);
            if (m.matches()) {
                settings.put("host", m.group(1));
                if (m.group(2) != null) settings.put("port", m.group(2));
                settings.put("database", m.group(3));
            }
        }
        settings.put("user", driverConfig.getString("user"));
        settings.put("password", driverConfig.getString("password"));
        return settings;
    }

    /**
     * Runs a command-line tool (with the given environment additions, and the file, when not null,
     * as its input) and returns what it wrote; a non-zero exit throws with what it wrote to its
     * error stream.
     */
    protected static String runTool(List<String> command, Map<String, String> env, File input) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command);
        if (env != null) builder.environment().putAll(env);
        if (input != null) builder.redirectInput(input);
        File err = File.createTempFile("tool", ".err");
        builder.redirectError(err);
        try {
            Process process = builder.start();
            String out = new String(IOUtil.toByteArray(process.getInputStream()), java.nio.charset.StandardCharsets.UTF_8);
            int exit = process.waitFor();
            if (exit != 0) {
                String error = new String(java.nio.file.Files.readAllBytes(err.toPath()), java.nio.charset.StandardCharsets.UTF_8);
                throw new Exception(command.get(0) + " failed (exit " + exit + "): " + error.trim());
            }
            return out;
        } finally {
            err.delete();
        }
    }

    // table creation (SQLDataSource.createStorage) ///////////////////////////

    /**
     * The column type of a field of the given base type ("text", "integer", "float", "decimal",
     * "boolean", "date", "time", "datetime", "binary"), honouring the field's length,
     * sqlStorageStrategy and precision settings. Sequence fields are typed by
     * getSequenceColumnType.
     */
    public String getColumnType(DSField field, String baseType) {
        String storage = (String) field.get("sqlStorageStrategy");
        if ("boolean".equals(baseType)) {
            if ("number".equals(storage) || "integer".equals(storage)) return getIntegerType();
            if (storage != null && storage.startsWith("singleChar")) return "CHAR(1)";
            if (field.get("sqlTrueValue") != null || field.get("sqlFalseValue") != null) {
                int length = Math.max(String.valueOf(field.get("sqlTrueValue")).length(),
                                      String.valueOf(field.get("sqlFalseValue")).length());
                return getTextColumnType(length);
            }
            return getBooleanType();
        }
        if ("date".equals(baseType) || "time".equals(baseType) || "datetime".equals(baseType)) {
            if ("number".equals(storage) || "integer".equals(storage)) return getBigIntegerType();
            if ("text".equals(storage)) return getTextColumnType(30);
            if ("date".equals(baseType)) return getDateType();
            if ("time".equals(baseType)) return getTimeType();
            return getDateTimeType();
        }
        if ("integer".equals(baseType) || "sequence".equals(baseType)) return getIntegerType();
        if ("float".equals(baseType)) return getFloatType();
        if ("decimal".equals(baseType)) {
            Object precision = field.get("decimalPrecision");
            Object scale = field.get("decimalPad");
            return getDecimalType(precision == null ? 18 : Integer.parseInt(precision.toString()),
                                  scale == null ? 4 : Integer.parseInt(scale.toString()));
        }
        if ("binary".equals(baseType) || "blob".equals(baseType) || "imageFile".equals(baseType)) {
            return getBinaryType();
        }
        if ("clob".equals(baseType)) return getLargeTextType();
        Long length = field.getLength();
        return getTextColumnType(length == null || length.longValue() <= 0 ? 255 : length.longValue());
    }

    /** text up to getMaxVarcharLength() characters is VARCHAR, longer text the large text type */
    public String getTextColumnType(long length) {
        if (length > getMaxVarcharLength()) return getLargeTextType();
        return "VARCHAR(" + length + ")";
    }

    protected long getMaxVarcharLength() {
        return 4000;
    }

    protected String getLargeTextType() {
        return "CLOB";
    }

    protected String getIntegerType() {
        return "INTEGER";
    }

    protected String getBigIntegerType() {
        return "BIGINT";
    }

    public String getFloatType() {
        return "DOUBLE PRECISION";
    }

    protected String getDecimalType(int precision, int scale) {
        return "DECIMAL(" + precision + "," + scale + ")";
    }

    protected String getBooleanType() {
        return "BOOLEAN";
    }

    protected String getDateType() {
        return "DATE";
    }

    protected String getTimeType() {
        return "TIME";
    }

    protected String getDateTimeType() {
        return "TIMESTAMP";
    }

    protected String getBinaryType() {
        return "BLOB";
    }

    /**
     * The column definition of a sequence field. sequenceName is the sequence the driver takes
     * its values from (getSequenceName); namedSequence tells whether the DataSource named it
     * (otherwise the database generates the values itself, e.g. as an identity column).
     */
    public String getSequenceColumnType(String sequenceName, boolean namedSequence) {
        return "INTEGER GENERATED BY DEFAULT AS IDENTITY (START WITH 1)";
    }

    /**
     * The statement creating the sequence a sequence field takes its values from, or null when
     * the column generates its own values.
     */
    public String getCreateSequenceStatement(String sequenceName, boolean namedSequence) {
        return null;
    }

    /** the statement dropping that sequence, or null when there is none to drop */
    public String getDropSequenceStatement(String sequenceName, boolean namedSequence) {
        return null;
    }

    /**
     * Makes the next generated value of a sequence column follow the largest value in the
     * table (after rows were loaded with their own keys, or the table was emptied). Databases
     * whose counters follow by themselves need nothing.
     */
    public void restartSequence(Connection conn, String tableSQL, String columnSQL, String sequenceName,
                                boolean namedSequence) throws Exception {
    }

    /** the largest value of the column plus one (1 for an empty table) */
    protected long nextValueAfterMax(Connection conn, String tableSQL, String columnSQL) throws SQLException {
        Statement stmt = conn.createStatement();
        try {
            ResultSet rs = stmt.executeQuery("SELECT MAX(" + columnSQL + ") FROM " + tableSQL);
            long max = rs.next() ? rs.getLong(1) : 0;
            rs.close();
            return max + 1;
        } finally {
            stmt.close();
        }
    }
}
