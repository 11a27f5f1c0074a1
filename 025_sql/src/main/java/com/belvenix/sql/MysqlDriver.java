package com.belvenix.sql;

import com.belvenix.datasource.DSRequest;
import com.belvenix.log.Logger;
import com.belvenix.util.LocaleMessage;

import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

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
		// MySQL's LIMIT takes the offset first, then the count. For example, startRow 20 and
		// batchSize 10 append " LIMIT 20, 10".
		return query + " LIMIT " + startRow + ", " + batchSize;
	}

    public Map fetchLastPrimaryKeys(Map primaryKeysPresent, List sequencesNotPresent, SQLDataSource ds, DSRequest req) throws Exception {

		log.debug("fetchLastRow data - primaryKeysPresent: " + primaryKeysPresent.toString() + 
			"sequencesNotPresent: " + sequencesNotPresent.toString());

        // Only one auto_increment value can be read back per insert, which matches
        // maxAllowedSequenceColumns.
        if (sequencesNotPresent.size() > 1) 
           throw new Exception("mysql can't handle more than one auto_increment primary_key");

		if (dbConnection == null && req == null)
 		   throw new Exception("no connection exists for last row fetch");

		Statement sqlStatement = null;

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
		return primaryKeys;
	}

	public boolean supportsNativeReplace () {
		return true;
	}
	
	public String sqlOutTransform (String columnName, String remapName, String tableName) throws Exception {
	
		String output = escapeColumnName(columnName);
		if (tableName != null)
            output = tableName + "." + output;
        if (remapName != null && !columnName.equals(remapName))
            output += " AS " + remapName;
		return output;
	}

	public String escapeValue(Object value) {
		if (value == null) return null;
		return "'"+escapeValueUnquoted(value, false)+"'";
	}

    public String escapeValueForFilter(Object value) {
	    return escapeValueForFilter(value, null);
	}

    public String escapeValueForFilter(Object value, String filterStyle) {
        if (value == null) return null;
		if (filterStyle == null) filterStyle = "substring";

		String rtn = "'";
		if (!"startsWith".equals(filterStyle)) rtn += "%";

		return rtn+escapeValueUnquoted(value, true)+"%'";
	}

	public String escapeValueUnquoted(Object value, boolean escapeForFilter) {
		if (value == null) return null;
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
		if (value instanceof Date) return utcDateTimeFormatter.format((Date)value);
        return value.toString();
	}

	public String getNextSequenceValue(String columnName, SQLDataSource ds) throws Exception {
		// Inserting NULL into an auto_increment column makes MySQL assign the next value.
		return "null";
	}

    protected String getExpressionForSortBy(String column, Map valueMap, DSRequest request) {
        if (valueMap == null || valueMap.size() == 0) return column; 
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
            expr += " WHEN '" + actualValue + "' THEN " + displayValue;
        }
        expr += " ELSE " + column + " END"; 
        return expr;
    }

    public String getURLParameterString() {
    	// The URL form of the setting added by addDriverProperties; it is used only when
    	// useUTCDateTimes is set.
    	return useUTCDateTimes ? "serverTimezone=UTC" : null;
	}

    public void addDriverProperties(Map properties) {
    	if (useUTCDateTimes) properties.put("serverTimezone", "UTC");
    }

	/**
	 * The time is shifted by the JVM default zone's offset at that instant, daylight saving
	 * included. For example, at UTC+2 this adds 7,200,000 ms, and zones west of UTC subtract.
	 */
	public java.sql.Timestamp adjustTimestamp(java.sql.Timestamp timestamp) {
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
		// BINARY makes the comparison case-sensitive.
		return " LIKE BINARY ";
	}

	public String caseSensitiveNotEqualPredicate() {
		return " NOT LIKE BINARY ";
	}

	public String getNaturalDatabaseObjectName(String objectName) {
		return objectName;
	}

	public String sqlConcat(String... strings) {
		// No arguments yield an empty string, and a single argument is returned without CONCAT.
		// Three arguments a, b and c give CONCAT(a, b, c).
		if (strings == null || strings.length == 0) return "";
		if (strings.length == 1) return strings[0];
		StringBuffer sql = new StringBuffer("CONCAT(");
		for (String s : strings) {
			// The separator goes before every argument except the first. Nothing after the prefix
			// in the buffer means nothing has been appended yet.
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
	    // No catalog is passed, so only the table name and schema narrow the lookup.
	    return new SQLMetaData(dbConnection).tableExists(tableName, null, schema);
	}

    public String getDummyQuery() {
    	// MySQL accepts dual as a table, so the query needs no application table.
    	return "SELECT 1 FROM dual";
	}

	public int maxAllowedSequenceColumns() {
		// This is kept in step with the single-sequence check in fetchLastPrimaryKeys.
		return 1;
	}
}
