package com.belvenix.sql;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;
import com.belvenix.util.ISCSystem;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostgresDriver extends SQLDriver {

    private static Logger log = new Logger(PostgresDriver.class.getName());

    // Reflects the server's "standard_conforming_strings" setting as reported by the metadata;
    // null when the setting is not known.
    Boolean standard_conforming_strings = null;

    public PostgresDriver(String dbName, SQLTable sqlTable) throws Exception {
        super(dbName, sqlTable);
        // The setting is only recorded when the metadata reports it. Any value other than "on"
        // counts as FALSE.
        if (metaData.getString("standard_conforming_strings") != null) {
            standard_conforming_strings = "on".equals(metaData.getString("standard_conforming_strings")) ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    public boolean supportsNativeReplace() {
        return false;
    }

    public boolean supportsRegexp() throws Exception {
        return getDatabaseMajorVersion() > 9 ||
                (getDatabaseMajorVersion() == 9 && getDatabaseMinorVersion() >= 3);
    }

    public String getExpressionForRegexp(String escapedColumnOrExpression,  String operator, String regexp) throws Exception {
        return escapedColumnOrExpression + " ~" + (("iregexp".equals(operator)) ? "*" : "") + " " + escapeRegexp(regexp);
    }

    public int caseSensitiveStrategyForRelativeComparisons() {
        return -1;
    }

    public String caseSensitiveFieldPrefixForRelativeComparisons() {
        return "CAST(";
    }

    public String caseSensitiveFieldSuffixForRelativeComparisons() {
        return " AS bytea)";
    }

    public boolean supportsSQLLimit() {
        return true;
    }

    /**
     * Appends the computed order clause (if any) to the query, followed by OFFSET and LIMIT.
     */
    public String limitQuery(String query, long startRow, long batchSize, List outputColumns, String baseOrderClause,
                                String computedOrderClause, DSRequest req, List dataSources, Map context) {
        String q = query;
        // A blank computed order clause adds nothing. OFFSET and LIMIT are still always appended.
        if (computedOrderClause != null && computedOrderClause.trim().length() > 0) {
            // "$defaultOrderClause" is only treated as a real ORDER BY when the context supplies a
            // non-blank defaultOrderClause. Otherwise this code opens a new ORDER BY clause rather
            // than appending ", ".
            if (baseOrderClause != null && baseOrderClause.trim().length() != 0  // got a non-blank order clause
                && (!"$defaultOrderClause".equals(baseOrderClause)               // and it's either not $defaultOrderClause
                    || (context.get("defaultOrderClause") != null                // or $defaultOrderClause is defined in context...
                        && ((String) context.get("defaultOrderClause")).trim().length() != 0))) // ... non-blank
            {
                // actual order clause exists
                q += ", ";   // so we can just stick our order clause onto it
            } else {
                q += " ORDER BY "; // we need to create whole clause
            }
            q += computedOrderClause;
        }
        // PostgreSQL accepts OFFSET before LIMIT. For example, startRow 50 with batchSize 25 gives
        // " OFFSET 50 LIMIT 25", which returns rows 51 through 75.
        q += " OFFSET " + startRow + " LIMIT " + batchSize;
        return q;
    }

    public Map fetchLastPrimaryKeys(Map primaryKeysPresent,
                                    List sequencesNotPresent,
                                    SQLDataSource ds, DSRequest req) throws Exception {
        Connection connection = this.getConnection();

        // A null connection is tolerated when a request is present. In that case the request is
        // passed to getScalarResult along with the null connection.
        if (connection == null && req == null) {
            throw new Exception("no existing db connection exists for last row fetch");
        }

        Statement sqlStatement = null;
        String sequence;
        Object obj;
        Object transformed;
        // This is the caller's map, not a copy. The fetched keys are added to it, and the same map
        // is returned.
        Map primaryKeys = primaryKeysPresent;

        for (Iterator e = sequencesNotPresent.iterator(); e.hasNext(); ) {
            String sequenceName = (String) e.next();
            // the key is a DataSource field name; map it to its native column to find the sequence
            sequence = getCurrentSequenceValue((String) ds.getCorrectDs2NativeFieldMap().get(sequenceName), ds);

            if (sequence != null) {
                obj = getScalarResult("SELECT " + sequence, connection, this.dbName, this, req);
                if (obj != null) {
                    transformed = getTransformedSequenceValue(obj, sequenceName, ds, req);

                    if (transformed != null) {
                        primaryKeys.put(sequenceName, transformed);
                    } else {

                        // When no transform applies, the sequence value is parsed as a Long. A
                        // non-numeric result would throw NumberFormatException here.
                        Long sequenceValue = Long.valueOf(obj.toString());

                        primaryKeys.put(sequenceName, sequenceValue);

                    }
                }
            }
        }

        return primaryKeys;
    }

    /**
     * Returns the value's string form via toString(); a null value is not handled.
     *
     * @param value a Java object
     * @return the value as a string
     */
    public String formatValue(Object value) {
        return value.toString();
    }

    /**
     * Hook method for processing field output expressions.
     * <p/>
     * By default, will return columnName (with "." prefix if tableName is present).
     *
     * @param columnName SQL column name
     * @param tableName  optional table name, if you are in a "join" situation, for example
     * @return a field output expression, suitable for use in a "select".
     */
    public String sqlOutTransform(String columnName, String appearAs, String tableName) throws Exception {
        return sqlOutTransform(columnName, appearAs, tableName, null, null, null);
    }

    /**
     * Hook method for processing field output expressions.
     * <p/>
     * By default, will return columnName (with "." prefix if tableName is present).
     *
     * @param columnName SQL column name
     * @param tableName  optional table name, if you are in a "join" situation, for example
     * @param functionName See <code>OutputField</code> definition
     * @param functionParams Parameters to pass to supported functions
     * @param unionDSFType Optional, if present, used as the cast target type when columnName is null
     * @return a field output expression, suitable for use in a "select".  This could be something like
     *         <pre>
     *         count(distinct(tableName.columnName))
     *         </pre>
     */
    public String sqlOutTransform(String columnName, String appearAs, String tableName, String functionName, Map functionParams, String unionDSFType) throws Exception {
        String output = null;
        // Casting only happens when there is no column name but a union type is given. Otherwise
        // the plain escaped column name is used.
        if (columnName == null && unionDSFType != null) {
            output = escapeAndCastColumnName(columnName, unionDSFType, appearAs);
        }
        if (output == null) {
            output = escapeColumnName(columnName);
        }
        if (tableName != null) {
            output = tableName + "." + output;
        }

        if (functionName != null && !"".equals(functionName)) {
            output = sqlOutTransformFunction(output, functionName, functionParams);
            if (appearAs != null) {
                output = output + " AS " + escapeColumnName(appearAs);
            }
        } else {
            // skip the AS alias when it matches the column name
            if (appearAs != null && (!appearAs.equals(columnName))) {
                output = output + " AS " + this.escapeColumnName(appearAs);
            }
        }
        return output;
    }

    // Pattern used by {@link #transformFormula(String)} to detect
    // ROUND(x, precision) and rewrite it as
    // ROUND(CAST(x AS NUMERIC), precision)
    private static final Pattern ROUND2_PATTERN = Pattern.compile(
            "(?i)\\bROUND\\s*\\((.+?)\\s*,\\s*(-?\\d+)\\s*\\)");

    // Pattern used by {@link #transformFormula(String)} to detect
    // LOG(x) and rewrite it as LN(x)
    private static final Pattern LOG1_PATTERN = Pattern.compile(
            "(?i)\\bLOG\\s*\\(([^,()]+)\\)");

    private static final Map<String, String> formulaReplacements;
    static {
        Map<String,String> m = new HashMap<String,String>();
        m.put("ceil", "ceiling");
        m.put("max", "greatest");
        m.put("min", "least");
        m.put("pow", "power");
        m.put("rand", "random");
        m.put("substring", "substr");
        m.put("len", "length");
        m.put("currentDateTime", "now");
        // The keys ending in "(" swap in a function call that keeps the original argument. For
        // example, year(d) becomes extract(year from d).
        m.put("year(", "extract(year from ");
        m.put("month(", "extract(month from ");
        m.put("day(", "extract(day from ");
        m.put("hour(", "extract(hour from ");
        m.put("minute(", "extract(minute from ");
        m.put("second(", "extract(second from ");
        formulaReplacements = Collections.synchronizedMap(m);
    }

    private static final FormulaConfig formulaConfig = new FormulaConfig(formulaReplacements);

    @Override
    public String transformFormula(String formula) {
        formula = super.transformFormula(formula);

        // rewrite ROUND(x, precision) -> ROUND(CAST(x AS NUMERIC), precision)
        Matcher m = ROUND2_PATTERN.matcher(formula);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // The replacement text contains group text verbatim, quoted so that a $ or backslash
            // in the matched expression is kept literally.
            m.appendReplacement(sb, Matcher.quoteReplacement("ROUND(CAST(" + m.group(1).trim() + " AS NUMERIC), "
                    + m.group(2).trim() + ")"));
        }
        m.appendTail(sb);
        formula = sb.toString();

        // rewrite LOG(x) -> LN(x)
        m = LOG1_PATTERN.matcher(formula);
        sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement("LN(" + m.group(1).trim() + ")"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override
    public boolean supportsNativeConcat() {
        return true;
    }

    @Override
    public String sqlOutTransformFunction(String expression, String functionName, Map functionParams) {
        if ("sum".equalsIgnoreCase(functionName)) {
            // The value is cast to DOUBLE PRECISION before summing, so SUM always returns a
            // floating-point result.
            return "SUM(CAST(" + expression + " AS DOUBLE PRECISION))";
        }

        if (!"CONCAT".equalsIgnoreCase(functionName) && !"CONCAT_DISTINCT".equalsIgnoreCase(functionName)) {
            return super.sqlOutTransformFunction(expression, functionName, functionParams);
        }

        String prefix = "", suffix = "", delimiter = ", ", orderBy = expression;
        boolean distinct = "CONCAT_DISTINCT".equalsIgnoreCase(functionName);

        if (functionParams != null) {
            if (functionParams.get("joinPrefix") != null) prefix = (String) functionParams.get("joinPrefix");
            if (functionParams.get("joinSuffix") != null) suffix = (String) functionParams.get("joinSuffix");
            if (functionParams.get("joinString") != null) delimiter = (String) functionParams.get("joinString");
            if (functionParams.get("orderBy") != null) orderBy = (String) functionParams.get("orderBy");
        }

        // The prefix, suffix and delimiter are placed inside single quotes as given. A quote in
        // any of them ends the literal early.
        String concatExpr = "'" + prefix + "' || CAST(" + expression + " AS TEXT) || '" + suffix + "'";

        return "string_agg(" + (distinct ? "DISTINCT " : "") + concatExpr + ", '" + delimiter + "' " +
                "ORDER BY " + (distinct ? concatExpr : orderBy) + ")";
    }

    protected FormulaConfig getFormulaConfig() {
        return formulaConfig;
    }

	@Override
	public String escapeValue(Object value) {
        if (value == null) return null;
        return "'" + escapeValueUnquoted(value.toString(), false) + "'";
	}

    @Override
    public String escapeValueUnquoted(Object value, boolean escapeForFilter) {
        if (value == null) return null;

        // escape the single quotes in the value
        String escaped = value.toString().replace("'", "''");

        if (escapeForFilter) {
            String backslashEscape;

            // the escape sequences are different depending on server conformity.
            if (standard_conforming_strings == Boolean.TRUE) {
                // standard conforming, double each backslash
                backslashEscape = "\\\\";
            } else {
                // non standard conforming, backslashes are escaped twice
                backslashEscape = "\\\\\\\\";
            }

            // first escape the backslashes
            escaped = escaped.replace("\\", backslashEscape);

            // escape like wildcards
            escaped = escaped.replace("%", "\\%");
            // These escapes rely on backslash being the LIKE escape character. Without them, a
            // literal % or _ in the search value would match any run of characters or any single
            // character.
            escaped = escaped.replace("_", "\\_");
        } else {
            // Without standard_conforming_strings, PostgreSQL reads a backslash in an ordinary
            // literal as an escape, so it is doubled even outside filters. A null (unknown)
            // setting takes this branch as well, as does the filter branch above.
            if (standard_conforming_strings != Boolean.TRUE) {
                // non SCS mode, require escaping backslashes even if input is not for filtering
                escaped = escaped.replace("\\", "\\\\");
            }
        }

        return escaped;
    }

    public String escapeAndCastColumnName(Object columnName, String type, String appearAs) {
        // cast the escaped column to the SQL type matching the given simple type

        String escaped = null;
        // The second argument of escapeColumnName is false here. An unrecognized type returns the
        // escaped name with no cast.
        escaped = this.escapeColumnName(columnName, false);
        if ("integer".equals(type)) {
            escaped = "CAST ( " + escaped + " AS bigint )";
        } else if ("float".equals(type)) {
            escaped = "CAST ( " + escaped + " AS double precision )";
        } else if ("date".equals(type)) {
            escaped = "CAST ( " + escaped + " AS date )";
        } else if ("datetime".equals(type)) {
            escaped = "CAST ( " + escaped + " AS timestamp )";
        } else if ("time".equals(type)) {
            escaped = "CAST ( " + escaped + " AS time )";
        } else {
            escaped = "" + escaped;
        }
        return escaped;
    }

    /**
     * Returns whether a sql sequence object is managing the underlying iscNextVal field. If true, the driver
     * will be called to return the next value from this sequence and only that value will be inserted in a field
     * whose isc type is iscNextVal.
     * @return true if the iscNextVal field will be managed by a sql sequence
     */
    public boolean useActualSequenceObjects(SQLDataSource ds) {
        return true;
    }

    /**
     * Method to return an expression for the next value of a sequence used by the given DataSource.
     * Will produce SQL of the form "nextval('sequence_name')"
     * @param columnName The column whose sequence we will fetch the value of
     * @param ds The datasource which takes the column and sequence.
     * @return Expression for the next value of a sequence
     */
    public String getNextSequenceValue(String columnName, SQLDataSource ds) throws Exception {

        String sequenceName = getSequenceName(columnName, ds);
        if (sequenceName == null) return null;
        String schema = "";
        if (ds != null) {
            schema = ds.getSchemaName();
            // An empty schema name is not null, so it becomes "." and yields nextval('.seq').
            if (schema == null) schema="";
            else schema += ".";
        }
        return "nextval('" + schema + sequenceName + "')";
    }

    public String getCurrentSequenceValue(String columnName, SQLDataSource ds) throws Exception {

        // produces "currval('schema.sequence_name')", schema-qualified when the DataSource has a schema
        String sequenceName = getSequenceName(columnName, ds);
        if (sequenceName == null) return null;
        String schema = "";
        if (ds != null) {
            schema = ds.getSchemaName();
            if (schema == null) schema="";
            else schema += ".";
        }
        return "currval('" + schema + sequenceName + "')";
    }

    /**
     * Returns a version of the given column name suitable for use in the ORDER BY clause of a SQL query
     * to achieve the effect of ordering by the displayed (as opposed to internal) value of the column.
     * @param column Name of the column whose display value should be sorted by.
     * @param valueMap The ValueMap that gives the sort order.
     * @param req The initiating DSRequest.
     * @return An expression for the sort order, or the column name unmodified if there is no valueMap.
     */
    protected String getExpressionForSortBy(String column, Map valueMap, DSRequest req) {
        if (valueMap == null || valueMap.size() == 0) {
            return column;
        } else if (shouldUseCrossDBSort()) {
            return buildSortedRankExpression(column, valueMap, req);
        } else {
            return buildDisplayStringSortExpression(column, valueMap, req, "CAST (" + column + " AS TEXT)");
        }
    }

    public String sqlCast(String result, DSField field) {
        String type = field.getType();
        if (type != null) {
            // cast numeric and datetimes as appropriate for postgres
            if (DataSource.simpleTypeInheritsFromBuiltInType(type, "datetime")) {
                return "CAST(" + result + " AS TIMESTAMP)";
            } else if (DataSource.simpleTypeInheritsFromBuiltInType(type, "float")) {
                // Float-derived types are cast to REAL, which is single precision, matching
                // getFloatType.
                return "CAST(" + result + " AS REAL)";
            } else if (field.get("formula") != null && !field.typeIsDefaulted() &&
                    DataSource.simpleTypeInheritsFromBuiltInType(type, "text")) {
                // explicitly text-typed formula fields are cast to TEXT; non-formula fields are not
                return "CAST(" + result + " AS TEXT)";
            }
        }
        return super.sqlCast(result, field);
    }

    public boolean canSetFetchSize() {
        // setting the fetch size requires Postgres 7.4 or later
        try {
            // If the version check fails, the code assumes fetch size is supported and returns
            // true.
            return getDatabaseMajorVersion() > 7 ||
                    (getDatabaseMajorVersion() == 7 && getDatabaseMinorVersion() >= 4);
        } catch (Exception ex) {
            log.warn("Caught Exception attempting to determine Postgres version", ex);
            return true;
        }
    }

    public boolean castNumbersBeforeLikeCompare() {
        return true;
    }

    public String getNaturalDatabaseObjectName(String objectName) {
        // Postgres stores all unquoted object names in lowercase
        return objectName == null ? null : objectName.toLowerCase();
    }

    public boolean aliasRequiredForSubselect() {
        return true;
    }

    public boolean shouldParameterizeNullValues(boolean multiInsert) {
        return false;
    }

    /**
     * @return "SELECT 1"
     */
    @Override
    public String getDummyQuery() {
        return "SELECT 1";
    }

    @Override
    public void createSnapshot(File snapshotFile) throws Exception {
        // The snapshot file is removed when the JVM exits, so it only lasts for the life of the
        // process.
        snapshotFile.deleteOnExit();
        String snapshotFileName = snapshotFile.getCanonicalPath();
        String cmd = dbEnvPrefix() + "db --name=" + dbName + " snapshot " + defaultSchemaName + " " + snapshotFileName;
        // The lock is on the class, so snapshot and restore commands run one at a time across
        // every driver instance in this JVM.
        synchronized (PostgresDriver.class) {
            ISCSystem iscSystem = ISCSystem.execute(cmd).waitFor();
            int exitValue = iscSystem.exitValue();
            if (exitValue != 0) {
                throw new Exception(iscSystem.getFormattedErrorString());
            }
        }
    }

    @Override
    public void restoreFromSnapshot(File snapshotFile) throws Exception {
        String snapshotFileName = snapshotFile.getCanonicalPath();
        String cmd = dbEnvPrefix() + "db --name=" + dbName + " restore " + defaultSchemaName + " " + snapshotFileName;
        synchronized (PostgresDriver.class) {
            ISCSystem iscSystem = ISCSystem.execute(cmd).waitFor();
            int exitValue = iscSystem.exitValue();
            if (exitValue != 0) {
                throw new Exception(iscSystem.getFormattedErrorString());
            }
        }
    }

    private String dbEnvPrefix() {
        String serverName = Config.getGlobal().getString("sql." + dbName + ".driver.serverName");
        String password = Config.getGlobal().getString("sql." + dbName + ".driver.password");
        StringBuilder prefix = new StringBuilder();
        if (serverName != null) {
            prefix.append("DEV_DB_HOST=").append(serverName).append(" ");
        }
        if (password != null) {
            // The password is placed on the command line as an environment assignment, so it
            // travels as part of the command string.
            prefix.append("PGPASSWORD=").append(password).append(" ");
        }
        return prefix.toString();
    }

    protected boolean defaultLikeIsCaseSensitive() {
        if (Config.getGlobal().getBoolean("sql.postgresql.useILike", false)) {
            return false;
        }
        return super.defaultLikeIsCaseSensitive();
    }

    @Override
    public String caseInsensitiveLikePredicate() {
        if (Config.getGlobal().getBoolean("sql.postgresql.useILike", false)) {
            return "ILIKE";
        }
        return super.caseInsensitiveLikePredicate();
    }

    @Override
    public String caseInsensitiveEqualsPredicate() {
        if (Config.getGlobal().getBoolean("sql.postgresql.useILike", false)) {
            return " ILIKE ";
        }
        return super.caseInsensitiveEqualsPredicate();
    }

    protected int defaultAliasLengthLimit() {
        // PostgreSQL truncates identifiers longer than 63 bytes, so aliases are kept within that
        // limit.
        return 63;
    }

    /**
     * Allow the driver to override the jdbcTypeName returned by {@link SQLTable}.
     * <p/>
     * Postgres uuid columns are reported with the "other" jdbc type; the rsmd type name is "uuid".
     *
     * @return the name of the simple-type to use
     */
    public String getDriverSpecificSQLType(String jdbcTypeName, String rsmdTypeName) {
        if ("other".equals(jdbcTypeName) && "uuid".equals(rsmdTypeName)) {
            return rsmdTypeName;
        }
        return jdbcTypeName;
    }

    /**
     * Get a column definition, given an estimated maximum length for the text data.
     * @param length The estimated maximum length for a column.
     * @return The SQL text for a column definition that allows for text data of this length.
     * @throws Exception If there's no way that this driver can handle a column of this length.
     */
    public String getTextColumnDefinitionForLength(long length) throws Exception {
        // Lengths up to 4000 use varchar(n). Anything larger, up to 1073741823, uses text, which
        // PostgreSQL caps at about 1 GB per value.
        if (length <= 4000) {
            return "varchar(" + length + ")";
        } else if (length <= 1073741823) {
            return "text";
        } else {
            throw new Exception("Column length > 1GB is not supported by Postgres");
        }
    }

    @Override
    public String getFloatType() {
        return "real";
    }

    @Override
    public void resetIdentitySequence(Connection conn, String tableName, String columnName) throws Exception {
        // The sequence name is built from the prefix, table, "_", column and suffix. The caller's
        // names are embedded in the SQL as given.
        String sequenceName = sequencePrefix() + tableName + "_" + columnName + sequenceSuffix();

        // check if the sequence exists at all before attempting to reset it
        Statement stmt = conn.createStatement();
        try {
            // to_regclass returns SQL NULL for a missing relation instead of raising an error, so
            // an absent sequence returns quietly.
            ResultSet rs = stmt.executeQuery("SELECT to_regclass('" + sequenceName + "')");
            try {
                if (!rs.next() || rs.getString(1) == null) {
                    return;
                }
            } finally {
                rs.close();
            }

            Statement resetStmt = conn.createStatement();
            try {
                // set the sequence so that the next value returned is 1
                resetStmt.executeQuery("SELECT setval('" + sequenceName + "', 1, false)");
            } finally {
                resetStmt.close();
            }
        } finally {
            stmt.close();
        }
    }
}
