/*
 * Adapts the generic SQL driver to MySQL and MariaDB. It supplies backtick quoting, value and LIKE
 * escaping, LIMIT paging, GROUP_CONCAT aggregation, binary-collation predicates for case-sensitive
 * matching, and version checks that tell the two servers apart. Inserts put SQL NULL into the
 * single allowed auto-increment column, and fetchLastPrimaryKeys then reads the generated key back
 * with LAST_INSERT_ID. Sandbox databases are built, probed and dropped by piping SQL through the
 * mysql and mysqldump command-line clients, using options from getCredentialsCLI, while snapshots
 * go through an external db command. Sandbox removal, database listing and snapshot create and
 * restore all lock on the class, so they run one at a time within the JVM; sandbox creation locks
 * only on its name.
 */
package com.belvenix.sql;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;
import com.belvenix.util.ISCSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Driver for MySQL and MariaDB
 */

public class MysqlDriver extends SQLDriver {

    private static Logger log = new Logger(MysqlDriver.class.getName());

    // Formula function names mapped to their MySQL equivalents
    private static final Map<String, String> formulaReplacements;

    /**
     * Built once in the static block from formulaReplacements and returned by getFormulaConfig for
     * every instance.
     */
    private static final FormulaConfig formulaConfig;
    static {
        // Keys are formula text and values are MySQL text. Most keys are bare function names, but
        // the currentDateTime and year keys carry their parentheses, so their values replace the
        // call syntax as well as the name.
        Map<String, String> m = new HashMap<String, String>();
        m.put("ceiling", "ceil");
        m.put("max", "greatest");
        m.put("min", "least");
        m.put("random", "rand");
        m.put("len", "length");
        m.put("currentDateTime()", "now()");
        m.put("year(", "extract(year from ");

        formulaReplacements = Collections.synchronizedMap(m);
        formulaConfig = new FormulaConfig(formulaReplacements);
    }

    /**
     * Read once when the class loads, from the shared config under
     * sql.mysql.optimizeCaseSensitiveCriteria, with false when unset; later config changes are not
     * seen.
     */
    private static boolean optimizeCaseSensitiveCriteria = config.getBoolean("sql.mysql.optimizeCaseSensitiveCriteria", false);

    public MysqlDriver(String dbName, SQLTable table)
            throws Exception {
        super(dbName, table);
    }

    public boolean supportsRegexp() throws Exception {
        return true;
    }

    public String getExpressionForRegexp (String escapedColumnOrExpression, String operator, String regexp) throws Exception {
        // Each backslash that escapes a regex metacharacter or another backslash is rewritten with
        // the shared replacement from SQLDriver before escapeRegexp quotes the whole pattern.
        regexp = regexp.replaceAll("\\\\(?=(\\\\)?)([-\\].$*+?()\\[{}|\\\\^])", SQLDriver.REGEXP_SPECIAL_ESCAPE);
        // Only the "regexp" operator is forced to compare bytes; any other operator falls through
        // to a plain REGEXP that follows the column's own collation.
        if ("regexp".equals(operator)) {
            // MySQL 8 and later gets an explicit binary collation, and MariaDB or older MySQL gets
            // the BINARY prefix; the check runs on every call, so the version lookups are
            // repeated.
            if (!isMariaDB() && getDatabaseMajorVersion() >= 8) {
                return escapedColumnOrExpression + " COLLATE utf8mb4_bin REGEXP "
                        + escapeRegexp(regexp);
            } else {
                return "BINARY " + escapedColumnOrExpression + " REGEXP "
                        + escapeRegexp(regexp);
            }
        } else {
            return escapedColumnOrExpression + " REGEXP "
                    + escapeRegexp(regexp);
        }
    }

    public String openQuote() {
        return "`";
    }

    public String closeQuote() {
        return "`";
    }

    /**
     * Decided only by whether the product version string contains "MariaDB"; a MySQL version
     * string never takes the MariaDB paths below.
     */
    public boolean isMariaDB() throws Exception {
        return getDatabaseProductVersion().indexOf("MariaDB") != -1;
    }

	public boolean supportsMilliseconds() throws Exception {
		// A null here means the answer has not been computed yet for this config, and the first
		// call stores it so later calls skip the version parsing.
		Boolean supportsMilliseconds = (Boolean)_sqlConfig.getBoolean("_supportsMilliseconds");
		if (supportsMilliseconds == null) {
			supportsMilliseconds = Boolean.FALSE;

			// basic test - from mysql 5.6 should work
			if (isMariaDB()) {
				// MariaDB from 5.3 on
				String version = getDatabaseProductVersion();
				// MariaDB's numbers come from the product version string. For example,
				// "10.3.7-MariaDB" splits into "10", "3" and "7-MariaDB", giving major 10 and so
				// support; a non-numeric first or second piece makes parseInt throw.
				String[] _version = version.split("\\.");
				version = version.substring(version.indexOf("-")+1);
				int major = Integer.parseInt(_version[0]);
				int minor = Integer.parseInt(_version[1]);

				// True for major 6 and above, or for 5.3 and later within major 5; for example,
				// 5.2 gives false.
				supportsMilliseconds = (major >= 6) || (major == 5 && minor >=3);
			} else {
				supportsMilliseconds = getDatabaseMajorVersion() >= 6 || (getDatabaseMajorVersion() == 5 && getDatabaseMinorVersion() >= 6);
			}

			// remember the result
			_sqlConfig.put("_supportsMilliseconds", supportsMilliseconds);
		}

		return supportsMilliseconds;
	}

    /**
     * MySQL supports comparing text, integer, and float fields.
     *
     * @param columnType type of column with which we want to compare
     * @param otherColumnType type of other column
     */
    public boolean supportsFieldComparison(String columnType, String otherColumnType) {
        // A null type on either side skips the MySQL-specific check and leaves the answer to the
        // superclass.
        if (columnType != null && otherColumnType != null) {
            if (columnType.equals(otherColumnType)) return true;
            boolean isText = DataSource.simpleTypeInheritsFromBuiltInType(columnType, "text");
            boolean isInteger = DataSource.simpleTypeInheritsFromBuiltInType(columnType, "integer");
            boolean isFloat = DataSource.simpleTypeInheritsFromBuiltInType(columnType, "float");
            boolean isTextOther = DataSource.simpleTypeInheritsFromBuiltInType(otherColumnType, "text");
            boolean isIntegerOther = DataSource.simpleTypeInheritsFromBuiltInType(otherColumnType, "integer");
            boolean isFloatOther = DataSource.simpleTypeInheritsFromBuiltInType(otherColumnType, "float");
            // Any pairing within the text, integer and float families is accepted, so "integer"
            // against "text" gives true here, while "date" against "text" is decided by the
            // superclass.
            if ((isText || isInteger || isFloat) && (isTextOther || isIntegerOther || isFloatOther)) {
                return true;
            }
        }
        return super.supportsFieldComparison(columnType, otherColumnType);
    }

    public boolean supportsSQLLimit() {
        return true;
    }

    public boolean supportsLimitInScalarSubqueries() {
        return true;
    }

    public String limitQuery(String query, long startRow, long batchSize,
            List outputColumns, String baseOrderClause,
            String computedOrderClause, DSRequest req,
            List dataSources, Map context) {

        String q = query;

        // The computed order clause is added only when it has content. && binds tighter than ||,
        // so ORDER BY starts a new clause when the base clause is blank, or when it is the
        // $defaultOrderClause placeholder and the context's defaultOrderClause is blank; otherwise
        // a comma continues the existing clause.
        if (computedOrderClause != null && computedOrderClause.trim().length() > 0) {
            if (baseOrderClause == null || baseOrderClause.trim().length() == 0 ||
                "$defaultOrderClause".equals(baseOrderClause) &&
                (context.get("defaultOrderClause") == null ||
                        ((String)context.get("defaultOrderClause")).trim().length() == 0)) {
                q += " ORDER BY ";
            } else {
                q += ", ";
            }
            q += computedOrderClause;
        }

        // MySQL's two-argument LIMIT is offset then count, so startRow 20 and batchSize 10 give "
        // LIMIT 20, 10", which skips 20 rows and returns up to 10.
        q += " LIMIT " + startRow + ", " + batchSize;

        return q;
    }

    public Map fetchLastPrimaryKeys(Map primaryKeysPresent, List sequencesNotPresent,
							 SQLDataSource ds, DSRequest req) throws Exception {
		
        log.debug("fetchLastRow data - primaryKeysPresent: "
                  + primaryKeysPresent.toString()
                  + "sequencesNotPresent: " + sequencesNotPresent.toString());

        // Matches maxAllowedSequenceColumns: one LAST_INSERT_ID value can fill only one generated
        // column.
        if (sequencesNotPresent.size() > 1) {
            throw new Exception("mysql can't handle more than one auto_increment primary_key");
        }

        Connection connection = getConnection();

        if (connection == null && req == null)
            throw new Exception("no connection exists for last row fetch");

        Statement sqlStatement = null;
        // The same map object the caller passed in is filled and returned, so the caller's map
        // also gains the generated key.
        Map primaryKeys = primaryKeysPresent;

        if (!sequencesNotPresent.isEmpty()) {
            String sequenceName = (String)sequencesNotPresent.get(0);

            // LAST_INSERT_ID is scoped to a connection, so this must run on the connection that
            // did the insert to return that insert's key.
            Object obj = getScalarResult("SELECT LAST_INSERT_ID()", connection, dbName, this, req);

			// A non-null value from the sequence transform is stored as it is; otherwise the raw
			// result is parsed as a Long, which throws if its text is not numeric.
			Object transformed = getTransformedSequenceValue(obj, sequenceName, ds, req);
			if (transformed != null) {
				primaryKeys.put(sequenceName, transformed);
			} else {
				Long sequenceValue = Long.valueOf(obj.toString());
				primaryKeys.put(sequenceName, sequenceValue);
			}
        }

        return primaryKeys;
    }

    public boolean supportsNativeReplace() {
        return true;
    }

    public String sqlOutTransform(String columnName, String remapName, String tableName) throws Exception {
        // For example, column first_name with remap firstName and table t gives t.<escaped
        // first_name> AS firstName; the alias is omitted when the two names match.
        String output = escapeColumnName(columnName);
        if (tableName != null) {
            output = tableName + "." + output;
        }
        if (remapName != null && !columnName.equals(remapName)) {
            output = output + " AS " + remapName;
        }
        return output;
    }

    public boolean supportsNativeConcat() {
        return true;
    }

    public String sqlOutTransformFunction(String expression, String functionName, Map functionParams) {
        // Both names become a single GROUP_CONCAT, and CONCAT_DISTINCT only adds DISTINCT. Each
        // value is wrapped in joinPrefix and joinSuffix, joined with joinString, and ordered by
        // orderBy or, by default, by the expression itself.
        if ("CONCAT".equalsIgnoreCase(functionName) || "CONCAT_DISTINCT".equalsIgnoreCase(functionName)) {
            // Defaults, overridden by functionParams
            String prefix = "", suffix = "", delimiter = ", ", orderBy = expression;

            boolean distinct = "CONCAT_DISTINCT".equalsIgnoreCase(functionName);

            if (functionParams != null) {
                if (functionParams.get("joinPrefix") != null) {
                    prefix = (String)functionParams.get("joinPrefix");
                }
                if (functionParams.get("joinSuffix") != null) {
                    suffix = (String)functionParams.get("joinSuffix");
                }
                if (functionParams.get("joinString") != null) {
                    delimiter= (String)functionParams.get("joinString");
                }
                if (functionParams.get("orderBy") != null) {
                    orderBy = (String)functionParams.get("orderBy");
                }
            }

            // With expression name and no params the result is GROUP_CONCAT(CONCAT('', name, '')
            // ORDER BY name SEPARATOR ', ').
            return "GROUP_CONCAT(" + (distinct ? "DISTINCT " : "") + "CONCAT('" + prefix + "', " + expression + ", '" + suffix + "') ORDER BY " + orderBy + " SEPARATOR '" + delimiter + "')";
        } else {
            // Other functions are handled by the superclass
            return super.sqlOutTransformFunction(expression, functionName, functionParams);
        }
    }
    
	protected FormulaConfig getFormulaConfig() {
		return formulaConfig;
	}

    public String escapeValue(Object value) {
        if (value == null) return null;
        return "'" + escapeValueUnquoted(value, false) + "'";
    }

    public String escapeValueForFilter(Object value) {
        return escapeValueForFilter(value, null);
    }

    public String escapeValueUnquoted(Object value, boolean escapeForFilter) {
        if (value == null) return null;
        // Single quotes are doubled in every mode, so a'b becomes a''b inside the quotes added by
        // escapeValue.
        String escaped = value.toString().replace("'", "''");
        if (!escapeForFilter) {
            // A plain literal doubles each backslash, because MySQL reads backslash as an escape
            // in string literals; a\c becomes a\\c.
            escaped = escaped.replace("\\", "\\\\");
        } else {
            // In a LIKE pattern the literal parser and LIKE each consume one level of backslash
            // escaping, so one backslash becomes four. Backslashes are handled before % and _ so
            // the escapes added for those are not doubled again; 50%_x becomes 50\%\_x.
            escaped = escaped.replace("\\", "\\\\\\\\");
            escaped = escaped.replace("%", "\\%");
            escaped = escaped.replace("_", "\\_");
        }
        return escaped;
    }

    public String formatValue(Object value) {
        if (value == null) return null;
        if (value instanceof Date) {
            return utcDateTimeFormatter.format((Date)value);
        } else {
            return value.toString();
        }
    }

    /**
     * Returns SQL text rather than a Java null, so the insert supplies NULL and MySQL assigns the
     * next AUTO_INCREMENT value, which fetchLastPrimaryKeys later reads back.
     */
    public String getNextSequenceValue(String columnName, SQLDataSource ds) throws Exception {
        // auto-increment functionality in SQL insert statement
        return "null";
    }

	/**
	 * Without a value map the raw column is sorted. With one, the sort uses either a rank
	 * expression or the display strings, depending on shouldUseCrossDBSort.
	 */
	protected String getExpressionForSortBy(String column, Map valueMap, DSRequest request) {
		if (valueMap == null || valueMap.size() == 0) {
			return column;
		}
		if (shouldUseCrossDBSort()) {
			return buildSortedRankExpression(column, valueMap, request);
		} else {
			// Use display-string expression
			return buildDisplayStringSortExpression(column, valueMap, request, column);
		}
	}

    /**
     * Shifts the timestamp read from the result set by the default time zone's offset.
     */
    public Timestamp getUTCTimestamp(ResultSet rs, int index) throws SQLException {
        Timestamp timestamp = rs.getTimestamp(index);
        if (timestamp == null) return null;
        long millis = timestamp.getTime();
        TimeZone tz = TimeZone.getDefault();
        // The offset is taken at the timestamp's own instant, so daylight saving is applied. In a
        // zone at UTC+2 the offset is 7,200,000 ms and the result is two hours later than the
        // stored value.
        int offset = tz.getOffset(millis);
        return new Timestamp(millis + offset);
    }

    @Override
    public String caseSensitiveEqualsPredicate() {
        // LIKE BINARY compares bytes, so case differences count; the surrounding spaces let it be
        // placed directly between operands.
        return " LIKE BINARY ";
    }

    @Override
    public String caseInsensitiveEqualsPredicate() {
        // A plain = follows the column collation, which gives case-insensitive equality only when
        // that collation ignores case.
        return "=";
    }

	@Override
	public int caseInsensitiveStrategyForRelativeComparisons() {
		return 0;
	}
	
    @Override
    public String caseSensitiveNotEqualPredicate() {
        return " NOT LIKE BINARY ";
    }

    @Override
    public String caseSensitiveLikePredicate() {
        return "LIKE BINARY";
    }

    @Override
    public String caseSensitiveFieldPrefixForRelativeComparisons() {
        // With the suffix below, a field is wrapped as CAST(field AS BINARY), so <, > and similar
        // comparisons order by bytes and respect case.
        return "CAST(";
    }

    @Override
    public String caseSensitiveFieldSuffixForRelativeComparisons() {
        return " AS BINARY)";
    }

    @Override
    protected boolean defaultLikeIsCaseSensitive() {
        return false;
    }

    @Override
    protected int defaultAliasLengthLimit() {
        return 256;
    }

    @Override
    public boolean optimizeCaseSensitiveCriteria() {
        return optimizeCaseSensitiveCriteria;
    }

	public String getNaturalDatabaseObjectName(String objectName) {
		return objectName;
	}
	
	public String sqlConcat(String... strings) {
		if ((strings == null) || (strings.length == 0)) {
			return "";
		}

		if (strings.length == 1) {
			return strings[0];
		}

		// A comma goes in only once the buffer holds more than the opening "CONCAT(", so three
		// parts give CONCAT(a, b, c); a single part is returned unwrapped above.
		StringBuffer sql = new StringBuffer("CONCAT(");
		for (String s : strings) {
			if (sql.length() > "CONCAT(".length()) {
				sql.append(", ");
			}
			sql.append(s);
		}
		sql.append(")");

		return sql.toString();
	}

	@Override
	public String sqlCast(String result, DSField field) {
		String type = field.getType();
		// MySQL's CAST takes SIGNED rather than an integer type name, so every integer-derived
		// type is cast that way; other types go to the superclass.
		if (type != null && DataSource.simpleTypeInheritsFromBuiltInType(type, "integer")) {
			return "CAST(" + result + " AS SIGNED)";
		}
		return super.sqlCast(result, field);
	}

	@Override
	public boolean aliasRequiredForSubselect() {
		return true;
	}

	public boolean tableExists(String tableName, String schema) throws Exception {
        // try-with-resources closes the metadata object even when the lookup throws; the schema is
        // passed in both name positions.
        try (SQLMetaData md = new SQLMetaData(getOrCreateConnection())) {
            return md.tableExists(tableName, schema, schema);
        }
	}

    public String getDummyQuery() {
        return "SELECT 1 FROM dual";
    }
	
	public int maxAllowedSequenceColumns() {
		return 1;
	}

    /* Default User==root, password=null */
    protected String getCredentialsCLI() {
        // Sandbox config overrides driver config for user and password, with root and no password
        // as the fallbacks; server and port come only from the driver config.
        String user = sandboxConfig.getString("user", driverConfig.getString("user","root"));
        String password = sandboxConfig.getString("password", driverConfig.getString("password", null));
        String serverName = driverConfig.getString("serverName", null);
        String portNumber = driverConfig.getString("portNumber", null);

        // Map localhost to the loopback address
        if ("localhost".equals(serverName))
            serverName = "127.0.0.1";

        return "-u" + user
               + (password == null ? "" : " -p'" + password + "'")
               + (portNumber == null ? "" : " -P'" + portNumber + "'")
               + (serverName == null ? "" : " -h'" + serverName + "'");
    }

    public void createSandbox(String sandboxName)
            throws Exception {    
        String credentialsCLI = getCredentialsCLI();
        // Locking on the interned name makes concurrent calls for the same sandbox wait, so only
        // the first builds it and the rest see it exist; calls for different names run in
        // parallel.
        synchronized (sandboxName.intern()){
            // An existing sandbox is reused; otherwise it is created as a copy of the default schema.
            if (exists(sandboxName)) {
                log.debug("Sandboxed db " + sandboxName + " already exists, not rebuilding");
                return;
            } else {
                // The steps are chained with &&, so a failed drop or create stops the chain. The
                // dump of the default schema omits its CREATE DATABASE and DROP TABLE statements
                // because the target database has just been created empty.
                String cmd = "echo 'drop database if exists " + sandboxName + "' | mysql " + credentialsCLI
                        + " && echo 'create database " + sandboxName + "' | mysql " + credentialsCLI
                        + " && mysqldump " + credentialsCLI + " " + defaultSchemaName
                        + " --no-create-db --skip-add-locks --skip-add-drop-table"
                        + " |mysql " + credentialsCLI + " " + sandboxName;
                // waitFor blocks until the shell pipeline ends, and only a non-zero exit status is
                // treated as failure, with its error text as the message.
                ISCSystem iscSystem = ISCSystem.execute(cmd).waitFor();
                int exitValue = iscSystem.exitValue();
                if (exitValue != 0) {
                    throw new Exception(iscSystem.getFormattedErrorString());
                }
            }
        }
    }
    
    public void removeSandbox(String sandboxName)
            throws Exception {
        String credentialsCLI = getCredentialsCLI();
        String cmd = "echo 'drop database if exists " + sandboxName + "' | mysql " + credentialsCLI;
        // Uses the class-wide lock rather than the per-name lock from createSandbox, so a removal
        // does not wait on a creation of the same name.
        synchronized (MysqlDriver.class){
            ISCSystem iscSystem = ISCSystem.execute(cmd).waitFor();
            int exitValue = iscSystem.exitValue();
            if (exitValue != 0) {
                throw new Exception(iscSystem.getFormattedErrorString());
            }
        }
    }

    public boolean exists(String sandboxName)
            throws Exception {
        // A sandbox counts as existing only when lastModified finds at least one table in it; a
        // database with no tables reads as absent.
        return this.lastModified(sandboxName) != -1L;
    }
    
    public long lastModified(String sandboxName)
            throws Exception {
        String credentialsCLI = getCredentialsCLI();
        // -N drops the column header, so stdout holds only the value: epoch seconds of the newest
        // table's creation, or NULL when the schema has no tables or does not exist.
        String cmd = "echo 'select UNIX_TIMESTAMP(max(create_time)) from information_schema.tables where table_schema=\"" + sandboxName + "\"'"
                + " | mysql -N " + credentialsCLI;
        ISCSystem iscSystem = ISCSystem.execute(cmd).waitFor();
        int exitValue = iscSystem.exitValue();
        if (exitValue != 0) {
            throw new Exception(iscSystem.getFormattedErrorString());
        } else {
            String lastModifiedString = iscSystem.getStdout().trim();
            // NULL maps to -1, which exists uses as "absent"; any other text must parse as a long,
            // or valueOf throws.
            if (lastModifiedString.equals("NULL")){
                return -1;
            } else {
                return Long.valueOf(lastModifiedString);
            }
        }
    }

    public List<String> listAvailableDatabases(String pattern) throws Exception {
        // The whitelist is checked before the pattern is placed inside a shell command and a
        // quoted SQL literal.
        if (!pattern.matches("[A-Za-z0-9_$*?]+"))
            throw new Exception("Globbing pattern is limited to alphanumerics, '*', and '?'");
        // The order of these replacements matters: * becomes %, existing underscores are escaped
        // as \_, and only then does ? become the single-character wildcard _. So app_* becomes
        // app\_% and db? becomes db_.
        pattern = pattern.replaceAll("\\*", "%")
                         .replaceAll("_", "\\\\_")
                         .replaceAll("\\?", "_");
        // -Ns prints bare names with no header, one per line, which the tokenizer below splits on
        // whitespace.
        String cmd = "echo \"show databases like '" + pattern + "'\" | mysql -Ns " + getCredentialsCLI();
        String out;
        synchronized (MysqlDriver.class) {
            ISCSystem iscSystem = ISCSystem.execute(cmd).waitFor();
            int exitValue = iscSystem.exitValue();
            if (exitValue != 0)
                throw new Exception(iscSystem.getFormattedErrorString());
            out = iscSystem.getStdout();
        }

        List<String> matches = new ArrayList<String>();
        StringTokenizer tokenizer = new StringTokenizer(out);
        while (tokenizer.hasMoreTokens()) {
            matches.add((String)tokenizer.nextElement());
        }

        return matches;
    }

    public String getTextColumnDefinitionForLength(long length) throws Exception {
        // Thresholds follow MySQL's size limits: varchar for up to 255, TEXT up to 65,535,
        // MEDIUMTEXT up to 16,777,215, then LONGTEXT. A length of 1000 gives text.
        if (length <= 255) {
            return "varchar(" + length + ")";
        } else if (length <= 65535) {
            return "text";
        } else if (length <= 16777215) {
            return "mediumtext";
        } else {
            return "longtext";
        }
    }

	@Override
	public String getFloatType() {
		return "double";
	}

	public void resetIdentitySequence(Connection conn, String tableName, String tableNameSQL, String columnName) throws Exception {
		Statement stmt = conn.createStatement();
		try {
			// The statement is closed in finally even if the ALTER fails; only tableNameSQL is
			// used to build it.
			stmt.executeUpdate("ALTER TABLE " + tableNameSQL + " AUTO_INCREMENT = 1");
		} finally {
			stmt.close();
		}
	}


	@Override
	public void createSnapshot(File snapshotFile) throws Exception {
		// The snapshot file is marked for deletion when the JVM exits, so it does not outlive the
		// process.
		snapshotFile.deleteOnExit();
		String snapshotFileName = snapshotFile.getCanonicalPath();

		// serialize snapshot operations
		synchronized (MysqlDriver.class) {
			// Worker connection names are mapped back to their canonical database name before the
			// db command runs, so a worker snapshots the same database as its parent.
			String resolvedDbName = isWorkerDbName(dbName) ? canonicalDbName(dbName) : dbName;
			String cmd = "db --name=" + resolvedDbName + " snapshot " + defaultSchemaName + " " + snapshotFileName;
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

		// serialize snapshot operations
		synchronized (MysqlDriver.class) {
			String resolvedDbName = isWorkerDbName(dbName) ? canonicalDbName(dbName) : dbName;
			String cmd = "db --name=" + resolvedDbName + " restore " + defaultSchemaName + " " + snapshotFileName;
			ISCSystem iscSystem = ISCSystem.execute(cmd).waitFor();
			int exitValue = iscSystem.exitValue();
			if (exitValue != 0) {
				throw new Exception(iscSystem.getFormattedErrorString());
			}

		}
	}

	@Override
	public Map<String, String> getSchemaFingerprintRows() throws Exception {
		// A TreeMap keeps rows sorted by table.column, so two fingerprints of the same schema list
		// their rows in the same order and can be compared directly.
		Map<String, String> rows = new TreeMap<String, String>();
		Connection conn = SQLConnectionManager.getConnection(dbName);
		try {
			PreparedStatement ps = conn.prepareStatement("SELECT table_name, column_name, column_type, is_nullable, column_key, extra FROM information_schema.columns WHERE table_schema = ?");
			try {
				ps.setString(1, defaultSchemaName);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					// Columns 5 and 6 are column_key and extra. A row for orders.id might read
					// "int not null key=PRI auto_increment", and an empty key or extra adds
					// nothing.
					String key = rs.getString(5), extra = rs.getString(6); // may be null
					rows.put(rs.getString(1) + "." + rs.getString(2),
							rs.getString(3)  // column_type
									+ ("YES".equals(rs.getString(4)) ? " null" : " not null")
									+ ((key != null && !key.isEmpty()) ? " key=" + key : "")
									+ ((extra != null && !extra.isEmpty()) ? " " + extra : "")
					);
				}
				rs.close();
			} finally {
				ps.close();
			}
		} finally {
			SQLConnectionManager.free(conn);
		}

		return rows;
	}

	@Override
	public Map<String, String> getTableStateRows() throws Exception {
		Map<String, String> rows = new TreeMap<String, String>();
		Connection conn = SQLConnectionManager.getConnection(dbName);
		try {
			// Only base tables are listed, so views never appear among the rows.
			PreparedStatement ps = conn.prepareStatement("SELECT table_name, update_time, create_time, table_rows, auto_increment FROM information_schema.tables WHERE table_schema = ? AND table_type = 'BASE TABLE'");
			try {
				ps.setString(1, defaultSchemaName);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					// The value joins update time, create time, row count and auto_increment with
					// "|"; a SQL NULL becomes the text "null", and a change in any of the four
					// changes the value.
					rows.put(rs.getString(1), rs.getString(2) + "|" + rs.getString(3) + "|" + rs.getString(4) + "|" + rs.getString(5));
				}
				rs.close();
			} finally {
				ps.close();
			}
		} finally {
			SQLConnectionManager.free(conn);
		}
		return rows;
	}

	@Override
	public void restoreTablesFromSnapshot(File snapshotFile, Collection<String> tables) throws Exception {
		// Filter the dump down to the statements for the wanted tables.
		Set<String> wanted = new HashSet<String>(tables);  // tables to restore
		Set<String> seen = new HashSet<String>();  // tables found in dump
		List<String> statements = new ArrayList<String>();

		// REVISIT: this parsing doesn't handle statement contents with semicolons, e.g. data with a semicolon inside a text string.
		Pattern section = Pattern.compile("^-- (Table structure|Dumping data) for table `([^`]*)`");
		// The file is read as UTF-8 line by line in mysqldump layout. Lines before the first table
		// header form the header, and each "Table structure" or "Dumping data" header switches
		// inclusion on or off for the lines that follow.
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(snapshotFile), StandardCharsets.UTF_8));
		try {
			String line;
			boolean inHeader = true;
			boolean include = true;
			StringBuilder stmt = new StringBuilder();
			while ((line = in.readLine()) != null) {
				// A section header is never part of a statement; it only sets include and records
				// wanted tables that actually appear in the dump.
				Matcher m = section.matcher(line);
				if (m.find()) {
					inHeader = false;
					include = wanted.contains(m.group(2));
					if (include) seen.add(m.group(2));
					continue;
				}
				if (line.startsWith("--") || line.trim().isEmpty() || line.startsWith("/*M!999999")) {
					continue;
				}
				// Header statements that would drop, create or switch databases are skipped, so
				// the restore runs against the current connection's database.
				if (inHeader && (line.contains("DROP DATABASE") || line.startsWith("CREATE DATABASE") || line.startsWith("USE "))) {
					continue;
				}
				// Session setting restore lines after the header are kept even within excluded tables' sections.
				boolean footer = !inHeader && line.startsWith("/*!40") && line.contains("@OLD_");
				if (!(inHeader || include || footer)) {
					continue;
				}
				// LOCK TABLES is dropped because MySQL implicitly commits the open transaction
				// when it runs, which would defeat the rollback below.
				if (line.startsWith("LOCK TABLES") || line.startsWith("UNLOCK TABLES")) {
					continue;
				}
				stmt.append(line).append('\n');
				// Lines build up until one ends with ";", so a multi-line CREATE TABLE becomes a
				// single entry.
				if (line.endsWith(";")) {
					// Store the statement without its trailing semicolon.
					String sql = stmt.toString().trim();
					statements.add(sql.substring(0, sql.length() - 1));
					stmt.setLength(0);
				}
			}
		} finally {
			in.close();
		}

		// Execute the statements within a transaction, in case there is a schema problem with the dump or with the current schema.
		Connection conn = SQLConnectionManager.getConnection(dbName);
		try {
			Connection raw = conn;
			// When the pooled connection is a proxy whose handler is a WrappedConnection, the
			// underlying connection is used, so autocommit, commit and rollback act on the driver
			// connection directly.
			if (Proxy.isProxyClass(conn.getClass())) {
				InvocationHandler h = Proxy.getInvocationHandler(conn);
				if (h instanceof WrappedConnection) {
					raw = (Connection) ((WrappedConnection) h).getWrappedInstance();
				}
			}
			// The original autocommit setting is saved so the finally block can put the connection
			// back as it was before it returns to the pool.
			boolean autoCommit = raw.getAutoCommit();
			Statement st = raw.createStatement();
			try {
				raw.setAutoCommit(false);  // Do not allow schema change to be auto-committed, in case anything fails.
				// Key and uniqueness checks are turned off so tables can be dropped and reloaded
				// in dump order, whatever the references between them.
				st.execute("SET FOREIGN_KEY_CHECKS=0, UNIQUE_CHECKS=0");

				// Drop the requested tables for which we didn't see a schema in the dump file.
				for (String t : wanted) {
					// A wanted table with no section in the dump did not exist when the snapshot
					// was taken, so dropping it makes the current state match the snapshot.
					if (!seen.contains(t)) {
						st.execute("DROP TABLE IF EXISTS `" + t + "`");
					}
				}

				for (String sql : statements) {
					st.execute(sql);
				}

				raw.commit();
			} catch (Exception e) {
				try {
					raw.rollback();
				} catch (Exception ignore) {
				}
				// The original exception is rethrown after the rollback attempt; a failure in the
				// rollback itself is swallowed so it cannot hide the first error.
				throw e;
			} finally {
				try {
					// Checks are switched back on and autocommit is restored even after a failure,
					// with their own errors ignored, so the connection goes back to the pool in
					// its usual state.
					st.execute("SET FOREIGN_KEY_CHECKS=1, UNIQUE_CHECKS=1");
				} catch (Exception ignore) {

				}
				try {
					raw.setAutoCommit(autoCommit);
				} catch (Exception ignore) {

				}
				st.close();
			}
		} finally {
			SQLConnectionManager.free(conn);
		}
	}

	/**
	 * The decision belongs to SQLConnectionManager's registry of worker names, not to the shape of
	 * the name.
	 */
	private static boolean isWorkerDbName(String dbName) {
		return SQLConnectionManager.isRegisteredWorkerDbName(dbName);
	}

	/**
	 * Only a trailing _W followed by digits is removed: main_W3 becomes main, while main_Wx and
	 * main_W3_x are left unchanged.
	 */
	private static String canonicalDbName(String workerDbName) {
		// Strip off _W<number> suffix.
		return workerDbName.replaceFirst("_W\\d+$", "");
	}
}
