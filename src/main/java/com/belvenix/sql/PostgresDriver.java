package com.belvenix.sql;

import com.belvenix.datasource.DSRequest;
import com.belvenix.log.Logger;
import com.belvenix.util.LocaleMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PostgresDriver extends SQLDriver {
	private static Logger log = new Logger(PostgresDriver.class.getName());

    public static SQLDriver instance (String dbName, SQLTable table) throws Exception {
        return new PostgresDriver(dbName, table);
    }

    public static SQLDriver instance (String dbName) throws Exception {
        return new PostgresDriver(dbName);
    }

    public PostgresDriver (String dbName, SQLTable table) throws Exception {
		super(dbName, table);
		init(dbName);
	}
	public PostgresDriver (String dbName) throws Exception {
		super(dbName, null);
		init(dbName);
	}
	public void init(String dbName) throws Exception {
	}

    public boolean supportsNativeReplace() { return false; }

	public boolean supportsSQLLimit() { return true; }
    public String limitQuery(String query, long startRow, long batchSize, List outputColumns) {
        return query + " OFFSET " + startRow + " LIMIT " + batchSize;
    }

	public Map fetchLastPrimaryKeys (Map primaryKeysPresent, List sequencesNotPresent, 
									SQLDataSource ds, DSRequest req) throws Exception {
		if (dbConnection == null && req == null) {
			throw new Exception("no existing db connection exists for last row fetch");
		}
		Statement sqlStatement = null;

        Map primaryKeys = primaryKeysPresent;

		// fetch the current value of every sequence column that just had an insert
		Iterator i = sequencesNotPresent.iterator();
		while (i.hasNext()) {
			String sequenceName = (String)i.next();

			String sequence = getCurrentSequenceValue(ds.getColumnName(sequenceName), ds);
			if (sequence == null) continue;

			Object obj = getScalarResult("SELECT " + sequence, dbConnection, dbName, this, req);
			primaryKeys.put(sequenceName, obj);
		}

		return primaryKeys;
	}

	public String formatValue(Object value) {
		return value.toString();
	}

	public String sqlOutTransform(String columnName, String remapName, String tableName) throws Exception {
	// SELECT out_table."column" AS "SQLName", ... FROM out_table ...
		String output = escapeColumnName(columnName);
		if (remapName != null && !columnName.equals(remapName)) {// AS construct
			output += " AS " + escapeColumnName(remapName);
		}
		if (tableName != null) {
			output = tableName + "." + output;
		}
		
		return output;
	}

	public String escapeValue(Object value) {
	// '<value>'
		if (value == null) return null;
		return "'" + escapeValueUnquoted(value.toString(), false) + "'";
	}

	public String escapeValueForFilter(Object value, String filterStyle) {
		if (value == null) return null;

		String rtn = "'";
		if (!"startsWith".equals(filterStyle)) rtn += "%";
		return rtn + escapeValueUnquoted(value, true) + "%'";	
	}

	public String escapeValueUnquoted(Object value, boolean escapeForFilter) {
	    if (value == null) return null;

		String escaped = globalPerl.substitute("s/'/''/g",value.toString());  //escape single quotes
	    // when this config option is enabled (servers whose string literals treat the backslash
	    // as an escape), backslashes are escaped an extra time
        if (config.getBoolean("sql.postgresql.escapeBackslashes",false))
			escaped = globalPerl.substitute("s'\\\\'\\\\\\\\'g",escaped); // escape backslashes so they come out literally

		// string literals keep backslashes as they are (standard_conforming_strings); in LIKE
		// patterns the backslash is the escape character
		if (escapeForFilter) {
			// escape backslashes and the LIKE wildcards % and _
			escaped = globalPerl.substitute("s'\\\\'\\\\\\\\'go",escaped);
			escaped = globalPerl.substitute("s'%'\\%'g",escaped);
			escaped = globalPerl.substitute("s'_'\\_'g",escaped);
		}

		return escaped;
	}

    public String getNextSequenceValue (String columnName, SQLDataSource ds) throws Exception {
        String sequenceName = getSequenceName(columnName, ds);
		if (sequenceName == null) return null;
        String schema = "";
        if (ds != null) {
             schema = (String) ds.getConfig().get("schema");
             if (schema == null) schema = "";
             else schema += ".";
        }
		return "nextval('" + schema + sequenceName + "')";
    }
    public String getCurrentSequenceValue (String columnName, SQLDataSource ds) throws Exception {
        String sequenceName = ds != null ? getSequenceName(columnName, ds) : getSequenceName(columnName);
        if (sequenceName == null) return null;
        String schema = "";
        if (ds != null) {
             schema = (String) ds.getConfig().get("schema");
             if (schema == null) schema = "";
             else schema += ".";
        }
        return "currval('" + schema + sequenceName + "')";
    }

    /**
     * Return an expression for use in a SQL SORT BY clause, which causes sorting by the displayed value for
     * a column.  This is implemented by using a CASE clause to convert each possible value of the column to
     * the displayValue (regardless of which rows are actually in the resultset), falling back on the column
     * converted to text.
     * <p>
     * For example, given a valueMap of "a:Apple, b: Banana", the expression looks like:
     * <code>
     * CASE column WHEN 'a' THEN 'Apple' WHEN 'b' THEN 'Banana' ELSE CAST (column AS TEXT) END
     * </code>
     *
     * @param column qualified column name for which to generate the display value
     * @param valueMap map of actualValue -> displayValue
     * @param request
     * @return expression for a SortBy expression
     */
     protected String getExpressionForSortBy (String column, Map valueMap, DSRequest request) {
        if (valueMap == null || valueMap.size() == 0) return column;
        String expr = "CASE "+column;

        for (Iterator e = valueMap.keySet().iterator(); e.hasNext();) {
            String actualValue = (String)e.next();
            String displayValue;
            
            // support displayFields that are LocaleMessages
            if (valueMap.get(actualValue) instanceof LocaleMessage) {
            	Locale locale = (request != null ? request.context.getLocale() : Locale.getDefault());
            	displayValue = ((LocaleMessage) valueMap.get(actualValue)).getMessage(locale);
            } else {
            	displayValue = (valueMap.get(actualValue) == null ? null : valueMap.get(actualValue).toString());
            }
            displayValue = escapeValue(displayValue);
            expr += " WHEN '"+escapeValueUnquoted(actualValue, false)+"' THEN " +displayValue;
        }
        expr += " ELSE CAST (" + column + " AS TEXT) END";
        return expr;
    }

	/**
	 * Whether this database driver / jdbc pair honors a setFetchSize call.
	 * @return false
	 */
    public boolean canSetFetchSize () { return false; }

    /**
     * Whether numeric data must be cast explicitly before a LIKE compare.
     * @return true
     */
    public boolean castNumbersBeforeLikeCompare() { return true; }

    /**
     * PostgreSQL folds unquoted identifiers to lowercase, so the natural name of an object is its
     * lowercase form.
     * @param objectName
     * @return objectName in lowercase
     */ 
    public String getNaturalDatabaseObjectName (String objectName) {
        return objectName == null ? null : objectName.toLowerCase();
    }

    /**
     * PostgreSQL requires an alias for a subselect.
     * @return boolean - subselect needs alias.
     */
    public boolean aliasRequiredForSubselect () { return true; }

    /**
     * Null values are not passed as parameters.
     * @return false
     */
    public boolean shouldParameterizeNullValues () { return false; }

    public String getDummyQuery() { return "SELECT 1"; }

    // table creation: sequence fields take nextval of a sequence of their own

    protected String getLargeTextType() {
        return "TEXT";
    }

    protected String getBinaryType() {
        return "BYTEA";
    }

    public String getSequenceColumnType(String sequenceName, boolean namedSequence) {
        return "INTEGER DEFAULT nextval('" + sequenceName + "') NOT NULL";
    }

    public String getCreateSequenceStatement(String sequenceName, boolean namedSequence) {
        return "CREATE SEQUENCE IF NOT EXISTS " + sequenceName;
    }

    public String getDropSequenceStatement(String sequenceName, boolean namedSequence) {
        return "DROP SEQUENCE IF EXISTS " + sequenceName;
    }

    public void restartSequence(Connection conn, String tableSQL, String columnSQL, String sequenceName,
                                boolean namedSequence) throws Exception {
        long next = nextValueAfterMax(conn, tableSQL, columnSQL);
        PreparedStatement stmt = conn.prepareStatement("SELECT setval(?, ?, false)");
        try {
            stmt.setString(1, sequenceName);
            stmt.setLong(2, next);
            stmt.executeQuery().close();
        } finally {
            stmt.close();
        }
    }

    // snapshots: pg_dump of the current schema, loaded back with psql

    private Map<String, String> clientEnv() {
        Map<String, String> env = new HashMap<String, String>();
        String password = getClientSettings().get("password");
        if (password != null) env.put("PGPASSWORD", password);
        return env;
    }

    private List<String> clientArgs(String tool) {
        Map<String, String> settings = getClientSettings();
        List<String> args = new ArrayList<String>();
        args.add(tool);
        if (settings.get("host") != null) { args.add("-h"); args.add(settings.get("host")); }
        if (settings.get("port") != null) { args.add("-p"); args.add(settings.get("port")); }
        if (settings.get("user") != null) { args.add("-U"); args.add(settings.get("user")); }
        args.add("-d");
        args.add(settings.get("database"));
        return args;
    }

    private String schemaName() throws Exception {
        String schema = getOrCreateConnection().getSchema();
        return schema == null ? "public" : schema;
    }

    /**
     * A plain pg_dump of the current schema (tables, sequences, rows), dropping and recreating
     * what it holds when loaded.
     */
    public void createSnapshot(File snapshotFile) throws Exception {
        List<String> args = clientArgs("pg_dump");
        args.add("--no-owner");
        args.add("--no-privileges");
        args.add("--clean");
        args.add("--if-exists");
        args.add("-n");
        args.add(schemaName());
        args.add("-f");
        args.add(snapshotFile.getCanonicalPath());
        synchronized (PostgresDriver.class) {
            runTool(args, clientEnv(), null);
        }
    }

    /**
     * Drops the tables made since the dump, then loads the whole dump with psql in one
     * transaction.
     */
    public void restoreFromSnapshot(File snapshotFile) throws Exception {
        Dump dump = new Dump(snapshotFile);
        StringBuilder script = new StringBuilder("BEGIN;\n");
        for (String t : listTables(getOrCreateConnection())) {
            if (!dump.tables.contains(t)) script.append("DROP TABLE IF EXISTS ").append(quote(t)).append(" CASCADE;\n");
        }
        script.append("\\i ").append(snapshotFile.getCanonicalPath()).append("\nCOMMIT;\n");
        runScript(script.toString());
    }

    /**
     * Puts back the rows of the given tables from the dump (referenced tables filled first) and
     * every sequence's value, drops given tables the dump does not hold, in one transaction. A
     * table whose columns changed makes the load fail, and the caller restores everything.
     */
    public void restoreTablesFromSnapshot(File snapshotFile, java.util.Collection<String> tables) throws Exception {
        Dump dump = new Dump(snapshotFile);
        Connection conn = getOrCreateConnection();
        List<String> restore = new ArrayList<String>();
        StringBuilder script = new StringBuilder("BEGIN;\n");
        for (String t : tables) {
            if (dump.tables.contains(t)) restore.add(t);
            else script.append("DROP TABLE IF EXISTS ").append(quote(t)).append(" CASCADE;\n");
        }
        restore = referencedFirst(conn, restore);
        // a table whose columns changed needs its structure back too: the whole dump is loaded
        for (String t : restore) {
            List<String> now = new ArrayList<String>();
            for (Iterator c = readColumns(conn, t).iterator(); c.hasNext();) now.add((String) ((Map) c.next()).get("name"));
            if (!now.equals(dump.columns.get(t))) {
                restoreFromSnapshot(snapshotFile);
                return;
            }
        }
        for (int i = restore.size() - 1; i >= 0; i--) {
            script.append("DELETE FROM ").append(quote(restore.get(i))).append(";\n");
        }
        for (String t : restore) {
            String copy = dump.copies.get(t);
            if (copy != null) script.append(copy);
        }
        for (String setval : dump.setvals) script.append(setval).append('\n');
        script.append("COMMIT;\n");
        runScript(script.toString());
    }

    private String quote(String table) throws Exception {
        return "\"" + schemaName().replace("\"", "\"\"") + "\".\"" + table.replace("\"", "\"\"") + "\"";
    }

    private void runScript(String script) throws Exception {
        File file = File.createTempFile("restore", ".sql");
        try {
            Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
            List<String> args = clientArgs("psql");
            args.add("-q");
            args.add("-v");
            args.add("ON_ERROR_STOP=1");
            args.add("-f");
            args.add(file.getCanonicalPath());
            // the pooled connections must not hold locks the load waits for
            freeConnection();
            synchronized (PostgresDriver.class) {
                runTool(args, clientEnv(), null);
            }
        } finally {
            file.delete();
        }
    }

    /** what a plain pg_dump holds: its tables, each table's COPY block, the sequence values */
    private static class Dump {
        Set<String> tables = new HashSet<String>();
        Map<String, String> copies = new HashMap<String, String>();
        Map<String, List<String>> columns = new HashMap<String, List<String>>();
        List<String> setvals = new ArrayList<String>();

        Dump(File file) throws Exception {
            Pattern create = Pattern.compile("^CREATE TABLE (?:[^ .]+\\.)?(\"(?:[^\"]|\"\")+\"|[^ (]+) \\(.*");
            Pattern copy = Pattern.compile("^COPY (?:[^ .]+\\.)?(\"(?:[^\"]|\"\")+\"|[^ (]+) \\((.*)\\) FROM stdin;$");
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    Matcher m = create.matcher(line);
                    if (m.matches()) {
                        tables.add(unquote(m.group(1)));
                        continue;
                    }
                    m = copy.matcher(line);
                    if (m.matches()) {
                        StringBuilder block = new StringBuilder(line).append('\n');
                        String data;
                        while ((data = in.readLine()) != null) {
                            block.append(data).append('\n');
                            if (data.equals("\\.")) break;
                        }
                        copies.put(unquote(m.group(1)), block.toString());
                        List<String> names = new ArrayList<String>();
                        for (String name : m.group(2).split(", ")) names.add(unquote(name));
                        columns.put(unquote(m.group(1)), names);
                        continue;
                    }
                    if (line.startsWith("SELECT pg_catalog.setval(")) setvals.add(line);
                }
            } finally {
                in.close();
            }
        }

        private static String unquote(String name) {
            if (name.startsWith("\"")) return name.substring(1, name.length() - 1).replace("\"\"", "\"");
            return name;
        }
    }

    // sandboxes: a schema each, which the sandbox's connections search first

    protected String getCreateSandboxStatement(String sandboxName) {
        return "CREATE SCHEMA " + escapeColumnName(sandboxName, true);
    }

    protected String getRemoveSandboxStatement(String sandboxName) {
        return "DROP SCHEMA " + escapeColumnName(sandboxName, true) + " CASCADE";
    }

    public void enterSandbox(Connection conn, String sandboxName) throws SQLException {
        conn.setSchema(sandboxName);
    }
}
