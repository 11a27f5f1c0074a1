package com.belvenix.sql;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.log.Logger;
import com.belvenix.util.LocaleMessage;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FirebirdDriver extends SQLDriver {

    private static Logger log = new Logger(FirebirdDriver.class.getName());

    // simple constructor
    public FirebirdDriver(String dbName, SQLTable table) throws Exception {
        super(dbName, table);
        init(dbName);
    }

    /**
     * Constructor for FirebirdDriver.class.
     * This constructor is for admin SQL Drivers and those used other than for
     * tables within a database
     */
     public FirebirdDriver(String dbName) throws Exception {
         super(dbName, null);
         init(dbName);
     }

    /**
     * Returns a new FirebirdDriver.
     *
     * @param dbName The name of the database this driver will be connected to, used
     * in configuration settings.
     *
     * @param table The table for which this driver will be manipulating data
     *
     * @return a new FirebirdDriver
     */
    public static SQLDriver instance(String dbName, SQLTable table) throws Exception {
        return new FirebirdDriver(dbName, table);
    }

    /**
     * Returns a new FirebirdDriver.
     *
     * @param dbName The name of the database this driver will be connected to, used
     * in configuration settings.
     *
     * @return a new FirebirdDriver
     */
    public static SQLDriver instance(String dbName) throws Exception {
        return new FirebirdDriver(dbName);
    }

    // additional services
    public void init(String dbName) throws Exception {
    }

    public boolean supportsNativeReplace() {
        return false;
    }
    
    /**
    * Firebird supports limiting via "FIRST" (batch size) and "SKIP" (start row)
    * inserted directly after the word "SELECT"; see {@link #limitQuery}.
    */
    public boolean supportsSQLLimit() { 
        return true; 
    }

    public boolean limitRequiresSQLOrderClause() {
        return false;
    }

    public String limitQuery(String query, long startRow, long batchSize, List outputColumns) { // convert SELECT X to SELECT FIRST x SKIP y X
        String token = "SELECT ";
        int insertPoint = query.indexOf(token); // nb assumes upcased SELECT; this is not a complete parser.
        if (insertPoint == -1) return query;
        insertPoint = insertPoint + token.length();
        return  query.substring(0, insertPoint) +
                "FIRST "    + batchSize +
                " SKIP "    + startRow +
                " " + query.substring(insertPoint);
    }

    public Map fetchLastPrimaryKeys(Map primaryKeysPresent,
                                    List sequencesNotPresent,
                                    SQLDataSource ds,
                                    DSRequest req) throws Exception {
        if (dbConnection == null && req == null) {
            throw new Exception("No existing db connection exists for last row fetch");
        }

        Statement sqlStatement = null;
        Map primaryKeys = primaryKeysPresent;

        Iterator e = sequencesNotPresent.iterator();
        while (e.hasNext()) {
            String sequenceName = (String) e.next();
            String sequence = getCurrentSequenceValue(sequenceName, ds);
            if (sequence == null) continue;
            Object obj = getScalarResult("SELECT "+sequence+" FROM RDB$DATABASE", dbConnection, dbName, this, req);
            BigDecimal value = new BigDecimal(obj.toString());
            
            primaryKeys.put(sequenceName, value.toString());
        }
        return primaryKeys;
    }

    public String getCurrentSequenceValue(String columnName, SQLDataSource dataSource) throws Exception {
        String sequenceName = getSequenceName(columnName, dataSource);
        if (sequenceName == null) return null;
        return "GEN_ID("+sequenceName+", 0)";
    }

    public String getNextSequenceValue(String columnName, SQLDataSource dataSource)  throws Exception {
        String sequenceName = getSequenceName(columnName, dataSource);
        if (sequenceName == null) return null;
        return "NEXT VALUE FOR "+sequenceName;
    }

    public String formatValue(Object value) {
        return value.toString();
    }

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

    public String escapeClause() {
        return " {ESCAPE '\\'}";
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
            expr+=" WHEN '"+escapeValueUnquoted(actualValue, false)+"' THEN "+displayValue;
        }
        expr+=" ELSE "+column+" END";
        return expr;
    }
    
    public int caseInsensitiveStrategy() {
        return 2;
    }
    
    public InputStream handleInputStream(InputStream in) throws Exception {
        return super.handleInputStream(in);
    }

    public String getDriverNameForURL(Config driverConfig) {
        return "firebirdsql";
    }
        
    public String getNaturalDatabaseObjectName(String objectName) {
        // Firebird stores unquoted object names in upper case
        return objectName == null ? null : objectName.toUpperCase(); 
    }
    
    public String getDummyQuery() {
        return "SELECT 1 FROM RDB$DATABASE";
    }
}
