package com.belvenix.sql;

import com.belvenix.datasource.DSRequest;
import com.belvenix.log.Logger;
import com.belvenix.util.LocaleMessage;

import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
        String sequenceName = getSequenceName(columnName);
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
            expr += " WHEN '"+actualValue+"' THEN " +displayValue;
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
}
