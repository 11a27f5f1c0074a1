/*
 * Adapts the shared SQL driver base to MySQL: backquoted identifiers, LIMIT paging, escaping of
 * literals, LAST_INSERT_ID for a single auto-increment key, column types for table creation and
 * resetting AUTO_INCREMENT. Full snapshots run the mysqldump and mysql client tools with settings
 * from getClientSettings, and the password goes through MYSQL_PWD. A partial restore instead
 * parses the dump with readDump and replays the chosen tables' statements through the driver's
 * JDBC connection. Tool runs are synchronized on the class, so runs started from this class never
 * overlap.
 */
package com.belvenix.sql;

import com.belvenix.datasource.DSRequest;
import com.belvenix.log.Logger;
import com.belvenix.util.LocaleMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MysqlDriver extends SQLDriver {

	private static Logger log = new Logger(MysqlDriver.class.getName());

	static public SQLDriver instance(String dbName, SQLTable table) throws Exception {
		return new MysqlDriver(dbName, table);
	}

	static public SQLDriver instance(String dbName) throws Exception {
        return new MysqlDriver(dbName);                                   
	}

	public MysqlDriver(String dbName, SQLTable table) throws Exception {
	    super(dbName, table);
		init(dbName);
	}

	/**
	 * Both constructors call this after the base constructor has run; it does nothing here.
	 */
	public void init(String dbName) throws Exception {
		
	}

    public MysqlDriver(String dbName) throws Exception {
        super(dbName, null);
		init(dbName);
    }

    /** Identifiers are quoted with backquotes */
    public String openQuote() {
        return "`";
    }

    /** Identifiers are quoted with backquotes */
    public String closeQuote() {
		return "`";
    }
	
	public boolean supportsSQLLimit												 () {
  		return true;
	}

    public String limitQuery(String query, long startRow, long batchSize, List outputColumns) {
		// startRow comes first as the offset: startRow 20 with batchSize 10 appends " LIMIT 20,
		// 10", which returns rows 21 to 30. outputColumns is not used.
		return query + " LIMIT " + startRow + ", " + batchSize;
	}

    public Map fetchLastPrimaryKeys(Map primaryKeysPresent, List sequencesNotPresent, SQLDataSource ds, DSRequest req) throws Exception {

		log.debug("fetchLastRow data - primaryKeysPresent: " + primaryKeysPresent.toString() + 
			"sequencesNotPresent: " + sequencesNotPresent.toString());

        if (sequencesNotPresent.size() > 1) 
           throw new Exception("mysql can't handle more than one auto_increment primary_key");

		if (dbConnection == null && req == null)
 		   throw new Exception("no connection exists for last row fetch");

		Statement sqlStatement = null;

		// primaryKeys is the caller's own map, so a key read below is also added to
		// primaryKeysPresent.
		Map primaryKeys = primaryKeysPresent;

		if (!sequencesNotPresent.isEmpty()) {
		    String sequenceName = (String) sequencesNotPresent.get(0);

		    /* In mysql, "select last_insert_id" returns the last value allocated to an 
		       autoincrement, so this query needs to be done immediately after the add on the
		       same connection (ie within the transaction).  Multiple different autoincrements 
		       are not supported. */

		    Object obj = getScalarResult("SELECT LAST_INSERT_ID()", dbConnection, dbName, this, req);

		    // Its text is parsed as a Long and stored under the sequence field's name; no value
		    // leaves the key out.
		    if (obj != null) primaryKeys.put(sequenceName, new Long(obj.toString()));
		}
		// When no key is missing, the given map comes back unchanged.
		return primaryKeys;
	}

	public boolean supportsNativeReplace () {
		return true;
	}
	
	public String sqlOutTransform (String columnName, String remapName, String tableName) throws Exception {
	
		// With tableName "t" and a remapName that differs from the column, the result is
		// t.<escaped column> AS remapName; a remap name equal to the column adds no alias.
		String output = escapeColumnName(columnName);
		if (tableName != null)
            output = tableName + "." + output;
        if (remapName != null && !columnName.equals(remapName))
            output += " AS " + remapName;
		return output;
	}

	public String escapeValue(Object value) {
		if (value == null) return null;
		// A null value stays null; O'Brien becomes 'O''Brien'.
		return "'"+escapeValueUnquoted(value, false)+"'";
	}

    public String escapeValueForFilter(Object value) {
	    return escapeValueForFilter(value, null);
	}

    public String escapeValueForFilter(Object value, String filterStyle) {
        if (value == null) return null;
		// Any style other than startsWith, including the default substring, gets a leading %, so
		// "ab" becomes '%ab%', while startsWith gives 'ab%'.
		if (filterStyle == null) filterStyle = "substring";

		String rtn = "'";
		if (!"startsWith".equals(filterStyle)) rtn += "%";

		return rtn+escapeValueUnquoted(value, true)+"%'";
	}

	public String escapeValueUnquoted(Object value, boolean escapeForFilter) {
		if (value == null) return null;
		// Single quotes are doubled first, so O'Brien becomes O''Brien, and the backslash and
		// wildcard escapes follow.
		String escaped = globalPerl.substitute("s/'/''/go", value.toString());
		// escape backslashes; for LIKE filters also escape the % and _ wildcards
		if (!escapeForFilter) {
			escaped = globalPerl.substitute("s'\\\\'\\\\\\\\'go", escaped);
		} else {
			escaped = globalPerl.substitute("s'\\\\'\\\\\\\\\\\\\\\\'go", escaped);
			escaped = globalPerl.substitute("s'%'\\%'g", escaped);
			escaped = globalPerl.substitute("s'_'\\_'g", escaped);
		}
		return escaped;
	}

	public String formatValue(Object value) {
		if (value == null) return null;
		// Dates are written with the inherited UTC formatter; every other value is written with
		// toString.
		if (value instanceof Date) return utcDateTimeFormatter.format((Date)value);
        return value.toString();
	}

	public String getNextSequenceValue(String columnName, SQLDataSource ds) throws Exception {
		// MySQL generates the next AUTO_INCREMENT value when NULL is inserted into such a column,
		// so the keyword null is written for the sequence field.
		return "null";
	}

    protected String getExpressionForSortBy(String column, Map valueMap, DSRequest request) {
        if (valueMap == null || valueMap.size() == 0) return column; 
        // Builds an expression such as CASE status WHEN 'A' THEN 'Active' ELSE status END, so rows
        // sort by display value. A null display value is written as the keyword null, and
        // LocaleMessage values use the request's locale or the JVM default.
        String expr = "CASE " + column;
        for (Iterator e = valueMap.keySet().iterator(); e.hasNext(); ) {
            String actualValue = (String) e.next();
            String displayValue;
            if (valueMap.get(actualValue) instanceof LocaleMessage) {
                Locale locale = (request != null) ? request.context.getLocale() : Locale.getDefault();
                displayValue = ((LocaleMessage)valueMap.get(actualValue)).getMessage(locale);
            } else {
                displayValue = (valueMap.get(actualValue) == null) ? null : valueMap.get(actualValue).toString();
            } 
            displayValue = escapeValue(displayValue);
            expr += " WHEN '" + escapeValueUnquoted(actualValue, false) + "' THEN " + displayValue;
        }
        expr += " ELSE " + column + " END"; 
        return expr;
    }

    public String getURLParameterString() {
    	return useUTCDateTimes ? "serverTimezone=UTC" : null;
	}

    public void addDriverProperties(Map properties) {
    	if (useUTCDateTimes) properties.put("serverTimezone", "UTC");
    }

	public java.sql.Timestamp adjustTimestamp(java.sql.Timestamp timestamp) {
		// Shifts the instant by the offset of the JVM default zone at that moment: in a zone two
		// hours ahead of UTC, 7,200,000 ms are added. A new Timestamp is returned, and the one
		// passed in is not changed.
		long millis = timestamp.getTime();
		TimeZone tz = TimeZone.getDefault();
		int offset = tz.getOffset(millis);
		timestamp = new Timestamp(millis + offset);
		return timestamp;
	}

	public int caseInsensitiveStrategy() {
		return 0;
	}

	public String caseSensitiveEqualsPredicate() {
		// BINARY makes the comparison byte by byte, so letter case counts.
		return " LIKE BINARY ";
	}

	public String caseSensitiveNotEqualPredicate() {
		return " NOT LIKE BINARY ";
	}

	public String getNaturalDatabaseObjectName(String objectName) {
		// Names are used as given, with no change of case.
		return objectName;
	}

	public String sqlConcat(String... strings) {
		// ("a", "b", "c") gives CONCAT(a, b, c). A single string comes back without CONCAT and no
		// strings give an empty string; the arguments are SQL expressions inserted as they are.
		if (strings == null || strings.length == 0) return "";
		if (strings.length == 1) return strings[0];
		StringBuffer sql = new StringBuffer("CONCAT(");
		for (String s : strings) {
			if (sql.length() > "CONCAT(".length()) sql.append(", ");
			sql.append(s);
		}
		sql.append(")");
		return sql.toString();
	}

    public boolean aliasRequiredForSubselect() {
    	return true;
	}

	public boolean tableExists(String tableName, String schema) throws Exception {
	    // Looks the table up in the given schema, with no catalog, on the driver's current
	    // connection.
	    return new SQLMetaData(dbConnection).tableExists(tableName, null, schema);
	}

    public String getDummyQuery() {
    	return "SELECT 1 FROM dual";
	}

	public int maxAllowedSequenceColumns() {
		// Matches fetchLastPrimaryKeys, which throws when more than one auto-increment key has no
		// value.
		return 1;
	}

    // table creation: AUTO_INCREMENT keys, MySQL's text and binary types

    public String getTextColumnType(long length) {
        // the row size limit leaves room for only a few long VARCHARs
        if (length <= 1000) return "VARCHAR(" + length + ")";
        // The limits are checked in order: 500 gives VARCHAR(500), 2000 gives TEXT, 100000 gives
        // MEDIUMTEXT and anything above 16777215 gives LONGTEXT; 65535 and 16777215 are the byte
        // limits of TEXT and MEDIUMTEXT.
        if (length <= 65535) return "TEXT";
        if (length <= 16777215) return "MEDIUMTEXT";
        return "LONGTEXT";
    }

    protected String getLargeTextType() {
        return "LONGTEXT";
    }

    public String getFloatType() {
        return "DOUBLE";
    }

    protected String getDateTimeType() {
        // Three fractional digits keep milliseconds.
        return "DATETIME(3)";
    }

    protected String getBinaryType() {
        return "LONGBLOB";
    }

    public String getSequenceColumnType(String sequenceName, boolean namedSequence) {
        // The sequence name and namedSequence are ignored, because the AUTO_INCREMENT column
        // numbers new rows itself.
        return "INTEGER NOT NULL AUTO_INCREMENT";
    }

    public void restartSequence(Connection conn, String tableSQL, String columnSQL, String sequenceName,
                                boolean namedSequence) throws Exception {
        // The table's AUTO_INCREMENT is set to the value nextValueAfterMax derives from the
        // column's current values, and the statement is closed even when the ALTER fails.
        long next = nextValueAfterMax(conn, tableSQL, columnSQL);
        Statement stmt = conn.createStatement();
        try {
            stmt.execute("ALTER TABLE " + tableSQL + " AUTO_INCREMENT = " + next);
        } finally {
            stmt.close();
        }
    }

    // snapshots: mysqldump of the database, loaded back with the mysql client

    private Map<String, String> clientEnv() {
        // The password goes into the environment instead of the argument list; with no password
        // setting, the variable is not set.
        Map<String, String> env = new HashMap<String, String>();
        String password = getClientSettings().get("password");
        if (password != null) env.put("MYSQL_PWD", password);
        return env;
    }

    private List<String> clientArgs(String tool) {
        Map<String, String> settings = getClientSettings();
        List<String> args = new ArrayList<String>();
        args.add(tool);
        String host = settings.get("host");
        // the client would take "localhost" for its socket
        if ("localhost".equals(host)) host = "127.0.0.1";
        if (host != null) args.add("--host=" + host);
        if (settings.get("port") != null) args.add("--port=" + settings.get("port"));
        if (settings.get("user") != null) args.add("--user=" + settings.get("user"));
        return args;
    }

    private String databaseName() throws Exception {
        // Prefers the catalog of the driver's connection, opening one if needed, and falls back to
        // the configured database setting.
        String catalog = getOrCreateConnection().getCatalog();
        return catalog != null ? catalog : getClientSettings().get("database");
    }

    /**
     * A mysqldump of the database: each table's structure (dropped and created again when loaded)
     * and rows.
     */
    public void createSnapshot(File snapshotFile) throws Exception {
        List<String> args = clientArgs("mysqldump");
        // --single-transaction reads a consistent view without locking tables, and
        // --skip-dump-date leaves out the completion time, so dumps of unchanged data come out the
        // same.
        args.add("--single-transaction");
        args.add("--skip-lock-tables");
        args.add("--no-tablespaces");
        args.add("--skip-dump-date");
        args.add("--result-file=" + snapshotFile.getCanonicalPath());
        args.add(databaseName());
        synchronized (MysqlDriver.class) {
            runTool(args, clientEnv(), null);
        }
    }

    /**
     * Drops the tables made since the dump, then loads the whole dump with the mysql client.
     */
    public void restoreFromSnapshot(File snapshotFile) throws Exception {
        Set<String> dumped = new HashSet<String>();
        // The dump is read here only to learn which tables it holds; its statements are thrown
        // away.
        readDump(snapshotFile, null, dumped);
        Connection conn = getOrCreateConnection();
        Statement st = conn.createStatement();
        try {
            // With foreign key checks off, tables can be dropped in any order even when other
            // tables reference them. The checks are turned back on in the finally block, and a
            // failure there is ignored.
            st.execute("SET FOREIGN_KEY_CHECKS=0");
            for (String t : listTables(conn)) {
                if (!dumped.contains(t)) st.execute("DROP TABLE IF EXISTS `" + t.replace("`", "``") + "`");
            }
        } finally {
            try {
                st.execute("SET FOREIGN_KEY_CHECKS=1");
            } catch (Exception ignore) {
            }
            st.close();
        }
        List<String> args = clientArgs("mysql");
        args.add(databaseName());
        // The driver's connection is released before the client loads the dump, which drops and
        // recreates each dumped table.
        freeConnection();
        synchronized (MysqlDriver.class) {
            runTool(args, clientEnv(), snapshotFile);
        }
    }

    /**
     * The statements of a mysqldump file: those of the header and, when wanted is not null, only
     * of the sections of those tables (all sections otherwise). The tables the dump holds are
     * added to seen.
     */
    private List<String> readDump(File snapshotFile, Set<String> wanted, Set<String> seen) throws Exception {
        List<String> statements = new ArrayList<String>();
        // REVISIT: this parsing doesn't handle statement contents with semicolons at a line end
        Pattern section = Pattern.compile("^-- (Table structure|Dumping data) for table `([^`]*)`");
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(snapshotFile), StandardCharsets.UTF_8));
        try {
            String line;
            boolean inHeader = true;
            boolean include = true;
            StringBuilder stmt = new StringBuilder();
            while ((line = in.readLine()) != null) {
                Matcher m = section.matcher(line);
                if (m.find()) {
                    inHeader = false;
                    seen.add(m.group(2));
                    include = wanted == null || wanted.contains(m.group(2));
                    continue;
                }
                if (line.startsWith("--") || line.trim().isEmpty() || line.startsWith("/*M!999999")) continue;
                // Lines before the first section marker form the header. Its database-level
                // statements are skipped, so the statements run against the current connection's
                // database.
                if (inHeader && (line.contains("DROP DATABASE") || line.startsWith("CREATE DATABASE") || line.startsWith("USE "))) continue;
                // the session settings restored after the last section are kept
                boolean footer = !inHeader && line.startsWith("/*!40") && line.contains("@OLD_");
                // Outside the header, a line belongs to the current section and is kept only if
                // that table is wanted; the footer lines that restore session settings are the
                // exception and are always kept.
                if (!(inHeader || include || footer)) continue;
                if (line.startsWith("LOCK TABLES") || line.startsWith("UNLOCK TABLES")) continue;
                stmt.append(line).append('\n');
                // A statement ends at a line that ends in a semicolon, and that semicolon is cut
                // off: "INSERT INTO `t` VALUES (1)," followed by "(2);" gives one statement
                // spanning both lines.
                if (line.endsWith(";")) {
                    String sql = stmt.toString().trim();
                    statements.add(sql.substring(0, sql.length() - 1));
                    stmt.setLength(0);
                }
            }
        } finally {
            in.close();
        }
        return statements;
    }

    /**
     * Replays the dump's sections of the given tables (structure and rows) through JDBC, and
     * drops given tables the dump does not hold; foreign key checks are off meanwhile.
     */
    public void restoreTablesFromSnapshot(File snapshotFile, Collection<String> tables) throws Exception {
        // A wanted table that the dump does not hold is in wanted but not in seen, and is dropped
        // below.
        Set<String> wanted = new HashSet<String>(tables);
        Set<String> seen = new HashSet<String>();
        List<String> statements = readDump(snapshotFile, wanted, seen);

        Connection conn = getOrCreateConnection();
        boolean autoCommit = conn.getAutoCommit();
        Statement st = conn.createStatement();
        try {
            // With auto-commit off, the replay is committed once at the end. On failure a rollback
            // is tried, a rollback failure is ignored, and the original exception is rethrown.
            conn.setAutoCommit(false);
            // Both checks are off for the session during the replay, so tables and rows load in
            // dump order whatever their references or unique keys.
            st.execute("SET FOREIGN_KEY_CHECKS=0, UNIQUE_CHECKS=0");
            for (String t : wanted) {
                if (!seen.contains(t)) st.execute("DROP TABLE IF EXISTS `" + t.replace("`", "``") + "`");
            }
            for (String sql : statements) st.execute(sql);
            conn.commit();
        } catch (Exception e) {
            try {
                conn.rollback();
            } catch (Exception ignore) {
            }
            throw e;
        } finally {
            try {
                st.execute("SET FOREIGN_KEY_CHECKS=1, UNIQUE_CHECKS=1");
            } catch (Exception ignore) {
            }
            try {
                // The auto-commit mode the connection had before is restored, and failures while
                // restoring settings are ignored, so they do not replace the outcome of the
                // replay.
                conn.setAutoCommit(autoCommit);
            } catch (Exception ignore) {
            }
            st.close();
        }
    }
}
