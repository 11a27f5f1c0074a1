package com.belvenix.sql;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.log.Logger;
import com.belvenix.util.IOUtil;
import com.belvenix.util.LocaleMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Generic SQL Driver which can <b>possibly</b> be configured to work with any
 * SQL database<p>
 * It may possibly need trimming according to the special SQL syntax quirks
 * of the target RDBMS
 */
public class GenericSQLDriver extends SQLDriver {
   
    private static Logger log = new Logger(GenericSQLDriver.class.getName());

    // simple constructor
    public GenericSQLDriver(String dbName, SQLTable table) throws Exception {
        super (dbName, table);
        init(dbName);
    }
    
    /**
     * Constructor for GenericSQLDriver.class.
     * This constructor is for admin SQL Drivers and those used other than for
     * tables within a database
     */
     public GenericSQLDriver(String dbName) throws Exception {
         super(dbName, null);
         init(dbName);
     }

    /**
     * Returns a new GenericSQLDriver.<p>
     * @param dbName The name of the database this driver will be connected to,
     * used in configuration settings<p>
     * @param table The table for which this driver will be manipulating data<p>
     * @return a new GenericSQLDriver
     */
    public static SQLDriver instance(String dbName, SQLTable table) throws Exception {
        return new GenericSQLDriver(dbName, table);
    }

    /**
     * Returns a new GenericSQLDriver.<p>
     * @param dbName The name of the database this driver will be connected to,
     * used in configuration settings<p>
     * @return a new GenericSQLDriver
     */
    public static SQLDriver instance(String dbName) throws Exception {
        return new GenericSQLDriver(dbName);
    }

    // additional services
    public void init(String dbName) throws Exception {
    }

    public boolean supportsNativeReplace() {
        return false;
    }
    
    public boolean supportsSQLLimit() {
        // we don't know the SQL dialect
        return false;
    }

    public Map fetchLastPrimaryKeys(Map primaryKeysPresent, 
                                    List sequencesNotPresent,
                                    SQLDataSource ds,
                                    DSRequest req) throws Exception {

        if (sequencesNotPresent.size() > 0) {
            throw new Exception("GenericSQLDriver does not support sequences");
        }

        return primaryKeysPresent;
    }


    public String formatValue(Object value) {
        return value.toString();
    }

    
    public String sqlInTransform(Object value, DSField field, SQLDataSource ds) {
        // dates without an explicit storage strategy are rendered via TO_DATE
        if (value instanceof Date && 
            (field == null || field.get("sqlStorageStrategy") == null)) {
            long timeStamp = ((Date) value).getTime();

            // datetime fields are converted to UTC
            boolean convertToUTC = field != null && "datetime".equals(field.getType());
            String dateTime = formatTimestamp(timeStamp, convertToUTC, ds);

            // drop everything from the last "." on (fractional seconds)
            int periodIndex;
            if ((periodIndex = dateTime.lastIndexOf(".")) != -1) {
                dateTime = dateTime.substring(0, periodIndex);
            }

            String format = config.getString("sql.defaultDateTimeFormat");
            return "TO_DATE("+escapeValue(dateTime)+",'"+format+"')"; 
        } else {
            // do the default
            return super.sqlInTransform(value, field, ds);
        }
    }

    public String sqlOutTransform(String columnName, 
                                  String remapName, 
                                  String tableName) throws Exception {

        String output = escapeColumnName(columnName);
        
        // first alias the column
        if (remapName != null && !columnName.equals(remapName)) {
            output = output + " AS " + escapeColumnName(remapName);
        }

        // project in a table name - if requested
        if (tableName != null) {
            output = tableName + "." + output;
        }
        
        return output;
    }

    public String escapeValue(Object value) {
        // null should be handled as such
        if (value == null) 
            return null;

        return "'"+escapeValueUnquoted(value.toString(), false)+"'";
    }

    public String escapeValueForFilter(Object value, String filterStyle) {
        // null should be handled as such
        if (value == null) 
            return null;

        String rtn = "'";
        if (!"startsWith".equals(filterStyle)) rtn += "%";
        
        return rtn+escapeValueUnquoted(value, true)+"%'";
    }

    public String escapeValueUnquoted(Object value, boolean escapeForFilter) {
        // null should be handled as such
        if (value == null) 
            return null;

        String escaped = globalPerl.substitute("s/'/''/g", value.toString());
        
        if (escapeForFilter) {
            // backslash handling precedes the %, _ escaping
            escaped = globalPerl.substitute("s'\\\\'\\\\'g", escaped);
            escaped = globalPerl.substitute("s'%'\\%'g", escaped);
            escaped = globalPerl.substitute("s'_'\\_'g", escaped);
        }
        
        return escaped;
    }
    
    public  String getNextSequenceValue(String columnName, SQLDataSource ds) 
                                       throws Exception {
        throw new Exception("GenericSQLDriver does not support sequences");
    }
    
    public String getCurrentSequenceValue(String columnName) throws Exception {
        throw new Exception("GenericSQLDriver does not support sequences");
    }
    
    protected String getExpressionForSortBy(String column, Map valueMap, DSRequest request) {
        if (valueMap == null || valueMap.size() == 0) return column;

        // when useCaseForSortBy is disabled, sort by the plain column
        if (!config.getBoolean("sql."+dbName+".useCaseForSortBy", true)) return column;

        // ok, we need to create a CASE WHEN valueMap expression
        String expr = "CASE "+column;
        Iterator e = valueMap.keySet().iterator();
        while(e.hasNext()) {
            String actualValue = (String) e.next();
            String displayValue;
            if (valueMap.get(actualValue) instanceof LocaleMessage) {
                Locale locale = request != null ? request.context.getLocale() : Locale.getDefault();
                displayValue = ((LocaleMessage) valueMap.get(actualValue)).getMessage(locale);
            } else {
                displayValue = valueMap.get(actualValue) == null ? null : valueMap.get(actualValue).toString();
            }
            displayValue = escapeValue(displayValue);
            expr += " WHEN '" + escapeValueUnquoted(actualValue, false) + "' THEN " + displayValue;
        }
        expr += " ELSE " + column + " END";
        return expr;
    }
    
    public InputStream handleInputStream(InputStream in) throws Exception {
        if (config.getBoolean("sql.generic.read.inputstreams.early", false))  {
            // read all of 'in' into memory before streaming it out
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            IOUtil.copyStreams(in, os);
            return new ByteArrayInputStream(os.toByteArray());
        } else {
            return in;
        }
    }
    
    public String getNaturalDatabaseObjectName(String objectName) {
        // no known rules for this database
        return objectName;
    }
    
    public String getDummyQuery() {
        return "SELECT 1 FROM dual";
    }
}
