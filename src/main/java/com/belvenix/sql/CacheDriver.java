package com.belvenix.sql;

import com.belvenix.datasource.DSRequest;
import com.belvenix.log.Logger;
import com.belvenix.util.LocaleMessage;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Cache SQL driver.
 */

public class CacheDriver extends SQLDriver {
   
   private static Logger log = new Logger(CacheDriver.class.getName());
   
   /**
    * Constructor for CacheDriver.class.
    */
    public CacheDriver(String dbName, SQLTable table) throws Exception {
        super(dbName, table);
        init(dbName);
    }

    /**
     * Constructor for CacheDriver.class.
     * This constructor is for admin SQL Drivers and those used other than for
     * tables within a database
     */
     public CacheDriver(String dbName) throws Exception {
         super(dbName, null);
         init(dbName);
     }

    /**
     * Returns a new CacheDriver instance.
     *
     * @param dbName The name of the database this driver will be connected to,
     * used in configuration settings.
     *
     * @param table The table for which this driver will be manipulating data
     *
     * @return a new CacheDriver for the database and table specified
     */
    public static SQLDriver instance(String dbName, SQLTable table) 
        throws Exception {
        return new CacheDriver(dbName, table);
    }

    /**
     * Returns a new CacheDriver instance.
     *
     * @param dbName The name of the database this driver will be connected to,
     * used in configuration settings.
     *
     * @return a new CacheDriver for the database specified
     */
    public static SQLDriver instance(String dbName) throws Exception {
        return new CacheDriver(dbName);
    }

    /**
     * Initialize this instance for <b>dbName</b><p>
     *
     * @param dbName Name of the database this driver will be connected to, used
     * in configuration settings
     */
    public void init(String dbName) throws Exception {
    }
    
    public boolean supportsNativeReplace() {
        return false;
    }

    public Map fetchLastPrimaryKeys(Map primaryKeysPresent, 
                                    List sequencesNotPresent,
                                    SQLDataSource ds,
                                    DSRequest req) throws Exception {
        throw new Exception("Not supported.");                                      
    }
    
    /** {@inheritDoc} */
    public String formatValue(Object value) {
        return value.toString();
    }

    /** {@inheritDoc} */
    public String sqlOutTransform(String columnName, String remapName, String tableName) throws Exception {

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

    /** {@inheritDoc} */
    public String escapeValue(Object value) {
        // null should be handled as such
        if (value == null) 
            return null;

        // an empty string is rendered as ""
        String val = value.toString();
        if (val.equals("")) {
            return "\"\""; 
        }
        
        return "'"+escapeValueUnquoted(value.toString(), false)+"'";
    }

    /** {@inheritDoc} */
    public String escapeValueForFilter(Object value, String filterStyle) {
        // null should be handled as such
        if (value == null) 
            return null;

        String rtn = "'";
        if (!"startsWith".equals(filterStyle)) rtn += "%";
        
        return rtn+escapeValueUnquoted(value, true)+"%'";
    }

    /** {@inheritDoc} */
    public String escapeValueUnquoted(Object value, boolean escapeForFilter) {
        // null should be handled as such
        if (value == null) 
            return null;

        String escaped = globalPerl.substitute("s/'/''/g", value.toString());
        
        if (escapeForFilter) {
            // turn "\" into "\\" - we need this to precede the %, _ escaping
            escaped = globalPerl.substitute("s\'\\\\\'\\\\\\\\\'g", escaped);
            
            // turn "%" into "\%"
            escaped = globalPerl.substitute("s'%'\\\\%'g", escaped);
            
            // turn "_" into "\_"
            escaped = globalPerl.substitute("s'_'\\\\_'g", escaped);
        }
        
        return escaped;
    }
    
    public String getNextSequenceValue(String columnName, SQLDataSource ds) 
                                       throws Exception {
        throw new Exception ("Not Supported");   
    }
    
    public String getCurrentSequenceValue(String columnName) throws Exception {
        throw new Exception ("Not Supported");   
    }
    
    
    protected String getExpressionForSortBy(String column, Map valueMap, DSRequest request) {
        if (valueMap == null || valueMap.size() == 0) return column;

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
            expr+=" WHEN '"+escapeValueUnquoted(actualValue, false)+"' THEN "+displayValue;
        }
        expr+=" END";
        return expr;
    }
    
    public int caseInsensitiveStrategy() {
        return 0;
    }
    
    public String getNaturalDatabaseObjectName(String objectName) {
        // no known rules for this database
        return objectName;
    }
    
    public String getDummyQuery() {
        // no validation query
        return null;
    }

}
