/*
 * Adapts the shared SQL driver base to Informix: paging with SELECT SKIP/FIRST, quoting and LIKE
 * escaping of literal values, CASE expressions for sorting by value maps, lowercase object names
 * and the JDBC URL driver name. Keys of inserted rows come from JDBC generated keys when the
 * connection supports them. Otherwise they come from the statement's getSerial8 or getSerial
 * method, found by reflection, and are passed to the data source with setLastPrimaryKeys.
 * getPreparedStatement asks for generated keys under the same check that saveGeneratedKeys uses,
 * so both take the same path for a given connection.
 */
package com.belvenix.sql;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.log.Logger;
import com.belvenix.util.LocaleMessage;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InformixDriver extends SQLDriver {

	private static Logger log = new Logger(InformixDriver.class.getName());

	/**
	 * Factory methods that stand in for the constructors; each builds a new driver, and the
	 * one-argument form has no table.
	 */
	static public SQLDriver instance(String dbName, SQLTable table) throws Exception {
		return new InformixDriver(dbName, table);
	}

	static public SQLDriver instance(String dbName) throws Exception {
        return new InformixDriver(dbName);                                   
	}

	public InformixDriver(String dbName, SQLTable table) throws Exception {
	    super(dbName, table);
		init(dbName);
	}

	/**
	 * Both constructors call this after the base constructor has run; it does nothing here.
	 */
	public void init(String dbName) throws Exception {
		
	}

    public InformixDriver(String dbName) throws Exception {
        super(dbName, null);
		init(dbName);
    }
	
	public boolean supportsSQLLimit												 () {
  		return true;
	}

    /**
     * Only a query whose first six characters spell SELECT, in any case, is rewritten; any other
     * query comes back unchanged, and the query needs at least six characters for the substring.
     * For "select a from t" with startRow 20 and batchSize 10, the result is "SELECT SKIP 20 FIRST
     * 10 a from t". outputColumns is not used.
     */
    public String limitQuery(String query, long startRow, long batchSize, List outputColumns) {
        String selectToken = query.substring(0, "SELECT".length());
        if (!"SELECT".equalsIgnoreCase(selectToken)) return query;

		return "SELECT SKIP " + startRow + " FIRST " + batchSize + query.substring("SELECT".length());
	}

    /**
     * No key is read back from the database here. When every key is present the given map comes
     * back as it is, and a missing serial key ends in an exception.
     */
    public Map fetchLastPrimaryKeys(Map primaryKeysPresent, List sequencesNotPresent, SQLDataSource ds, DSRequest req) throws Exception {

		log.debug("fetchLastRow data - primaryKeysPresent: " + primaryKeysPresent.toString() + 
			"sequencesNotPresent: " + sequencesNotPresent.toString());

        if (sequencesNotPresent.size() > 1) 
           throw new Exception("Informix can't handle more than one SERIAL primaryKey");

		if (dbConnection == null && req == null)
 		   throw new Exception("no connection exists for last row fetch");

		Statement sqlStatement = null;

		Map primaryKeys = primaryKeysPresent;

		if (!sequencesNotPresent.isEmpty()) {
		    String sequenceName = (String) sequencesNotPresent.get(0);

		    throw new Exception("Sequence value missing for field "+sequenceName);
		}
		return primaryKeys;
	}
    
    /**
     * Acts only when the data source has exactly one primary key of type sequence; with none or
     * several it returns without storing keys.
     */
    public void saveGeneratedKeys(Statement s, DSRequest req) throws Exception {
        SQLDataSource ds = (SQLDataSource)req.getDataSource();
        
        List pkNames = ds.getPrimaryKeys();
        
        String pkName = null;
        int count = 0;
        for (Iterator i = pkNames.iterator(); i.hasNext();) {
            DSField pk = ds.getField((String)i.next());
            if ("sequence".equals(pk.getType())) {
                count++;
                pkName = pk.getName();
            }
        }
        if (count != 1) return;
        
        // When the connection reports generated-key support, the base class reads the keys;
        // getPreparedStatement made the statement with RETURN_GENERATED_KEYS under the same check.
        if (supportsGetGeneratedKeys(s.getConnection())) {
            super.saveGeneratedKeys(s, req);
        } else {
            
            Method method = null;
            try {
                method = Reflection.findMethod(s, "getSerial8");
            } catch (NoSuchMethodException e) {
                // Do nothing - method will remain null and further processing is pointless.     
            }
            
            if (method == null) {
                log.warn("Unable to retrieve last inserted PK value - Statement of class " + 
                    s.getClass().getName() + " does not implement a getSerial() method");
                return;
            }
            
            Object obj = method.invoke(s);
            
            // A null or zero from getSerial8 falls back to getSerial. If getSerial cannot be
            // found, obj keeps the getSerial8 result and the checks below reject it.
            if (obj == null || Long.parseLong(obj.toString()) == 0) {
                method = null;
                try {
                    method = Reflection.findMethod(s, "getSerial");
                } catch (NoSuchMethodException e) {
                    // Do nothing - method will remain null and further processing is pointless.     
                }
                if (method != null) {
                    obj = method.invoke(s);
                }
            }
            
            if (obj == null) {
                log.warn("Unable to retrieve last inserted PK value - " +
                        "both getSerial8() and getSerial() returned null");
                return;
            }
            
            if (!(obj instanceof Integer) && !(obj instanceof Long)) {
                log.warn("Unable to retrieve last inserted PK value - " +
                        "either getSerial8() or getSerial() returned a " + 
                        obj.getClass().getName() + ", expected an Integer or a Long");
                return;
            }
            
            // Integer and Long values both go through their text, so an Integer 42 from getSerial
            // becomes the long 42.
            long value = Long.parseLong(obj.toString());
            if (value == 0) {
                log.warn("Unable to retrieve last inserted PK value - " +
                        "either getSerial8() or getSerial() returned 0, which is a special value " +
                        "meaning 'there was a problem'");
                return;
            }
            
            // The map holds only the one sequence key, for example {id=42}, and is passed to the
            // data source as its last primary keys.
            Map primaryKeys = new HashMap();
            primaryKeys.put(pkName, value);
            ds.setLastPrimaryKeys(primaryKeys);
        }
    }
    
    protected PreparedStatement getPreparedStatement(Connection conn, String update)
    throws SQLException {
        
        if (supportsGetGeneratedKeys(conn)) return conn.prepareStatement(update, Statement.RETURN_GENERATED_KEYS);
        else return conn.prepareStatement(update);
    }

	public boolean supportsNativeReplace() {
		return false;
	}
	
	public String sqlOutTransform (String columnName, String remapName, String tableName) throws Exception {
	
		// With columnName "name", remapName "fullName" and tableName "t", the result is t.<escaped
		// name> AS fullName; a remap name equal to the column name adds no alias.
		String output = escapeColumnName(columnName);
		if (tableName != null)
            	output = tableName + "." + output;
        if (remapName != null && !columnName.equals(remapName))
            output += " AS " + remapName;
		return output;
	}

	public String escapeValue(Object value) {
		if (value == null) return null;
		// A null value stays null instead of becoming a quoted literal; O'Brien becomes
		// 'O''Brien'.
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
			escaped = globalPerl.substitute("s'%'\\\\%'go", escaped);
			escaped = globalPerl.substitute("s'_'\\\\_'go", escaped);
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
		// Informix assigns the next serial number when 0 is inserted into a SERIAL column, so a
		// literal 0 is written for the sequence field.
		return "0";
	}

    /**
     * Builds an expression such as CASE status WHEN 'A' THEN 'Active' ELSE status END, so rows
     * sort by display value; the WHEN branches follow the map's iteration order. A null display
     * value makes escapeValue return null, and string concatenation writes that as the keyword
     * null. LocaleMessage values are resolved in the request's locale, or in the JVM default
     * locale when there is no request.
     */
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
            expr += " WHEN '" + escapeValueUnquoted(actualValue, false) + "' THEN " + displayValue;
        }
        expr += " ELSE " + column + " END"; 
        return expr;
    }

    public String getURLParameterString() {
    	// The parameter is added only when UTC date-times are configured; otherwise there is no
    	// URL parameter and no driver property.
    	return useUTCDateTimes ? "serverTimezone=UTC" : null;
    }

    public void addDriverProperties(Map properties) {
    	if (useUTCDateTimes) properties.put("serverTimezone", "UTC");
    }

    public String getDriverNameForURL(Config driverConfig) {
		return "informix-sqli";
	}

	public boolean fieldAssignableInline(DSField field) {
		// A text field of length 40000 is refused, while one of length 32738 or with no length set
		// is accepted; other types follow only the base rule.
		if (!super.fieldAssignableInline(field)) return false;
		// text fields are not assignable inline either if they are too long
		return (!"text".equals(field.getType()) || field.getLength() == null || field.getLength() < 32739);
	}

	public boolean castNumbersBeforeLikeCompare() {
		return true;
	}

	public Object transformFieldValue(DSField field, Object obj) {
		// byte[] values of non-binary fields are returned as strings
		if (obj instanceof byte[] && !field.isBinary()) {
			// The bytes are decoded with the platform's default charset.
			obj = new String((byte[])obj);
		}
		return obj;
	}

	public String getNaturalDatabaseObjectName(String objectName) {
		// Names are lowercased, so "Orders" is looked up as "orders".
		return (objectName == null) ? null : objectName.toLowerCase();
	}

	public String getDummyQuery() {
		// Counts the rows of the systables catalog table, which every Informix database has.
		return "SELECT COUNT(*) FROM systables";
	}
}
