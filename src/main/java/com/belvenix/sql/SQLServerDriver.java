/*
 * Adapts the generic SQL driver to SQL Server. Paged reads wrap the query in two nested subselects
 * that number rows with ROW_NUMBER() and filter on that number. Whether paging is used for a
 * database is decided once, from the product version in JDBC metadata, and kept in a static map
 * shared by all instances. After an insert, the generated key is read back with SCOPE_IDENTITY()
 * or @@IDENTITY. Literals are escaped by doubling single quotes, LIKE wildcards are escaped with
 * backslashes, and ntext text fields get an N prefix.
 */
package com.belvenix.sql;

import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.Relation;
import com.belvenix.log.Logger;
import com.belvenix.util.LocaleMessage;
import com.belvenix.velocity.Velocity;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A class that represents a Microsoft SQL Server driver.
 */

public class SQLServerDriver
    extends SQLDriver
{
    private static Logger log = new Logger(SQLServerDriver.class.getName());

    public SQLServerDriver(String dbName, SQLTable table) throws Exception
    {
        super(dbName, table);
        init(dbName);
    }

    public SQLServerDriver(String dbName) throws Exception
    {
        // The cast makes the null argument match the (String, SQLTable) superclass constructor.
        super(dbName, (SQLTable)null);
        init(dbName);
    }

    public static SQLDriver instance(String dbName, SQLTable table) throws Exception
    {
        return new SQLServerDriver(dbName, table);
    }

    public static SQLDriver instance(String dbName) throws Exception
    {
        return new SQLServerDriver(dbName);
    }

    /**
     * Called by both constructors after the superclass constructor finishes; for this driver it
     * does nothing.
     */
    public void init(String dbName) throws Exception
    {
    }

    public boolean supportsNativeReplace()
    {
        return false;
    }

    /**
     * Per-database cache of whether ROW_NUMBER() paging is used, filled on first call for each
     * dbName and never cleared; access goes through a synchronized method.
     */
    private static Map<String, Boolean> _supportsSQLLimit = new HashMap<String, Boolean>();

    /**
     * Caches one answer per dbName, so the metadata query runs at most once per database.
     */
    private static synchronized boolean _supportsSQLLimit(String dbName) {
        // containsKey is checked rather than a null get, so a cached false counts as answered and
        // is not recomputed.
        if (!_supportsSQLLimit.containsKey(dbName))
        {
            try{
                // limit queries are only used from major version 9 on

                SQLMetaData md = new SQLMetaData(dbName);

                // Worked example: "9.00.1399" is cut at the first dot to "9", has no space, and
                // parses to 9, giving true; "prefix 10.50" becomes "prefix 10", then "10" after
                // the last space.
                String version = md.getMetaData().getDatabaseProductVersion();

                log.debug("SQL Server version is '" + version + "'");

                if(version.indexOf(".") > 0){
                    version = version.substring(0, version.indexOf("."));
                }

                if(version.lastIndexOf(" ") > 0){
                    version = version.substring(version.lastIndexOf(" ") + 1);
                }

                // A version that does not parse as a number throws NumberFormatException, which
                // the catch below turns into false.
                _supportsSQLLimit.put(dbName, Float.parseFloat(version) >= 9);
            }
            catch (Exception e){
                log.info("supportsSQLLimit on db: " + dbName + " threw exception: "+ e.toString());
                // Any failure caches false, and the map is never cleared, so paging stays off for
                // this database from then on.
                _supportsSQLLimit.put(dbName, false);
            }
        }
        return _supportsSQLLimit.get(dbName);
    }


    public boolean supportsSQLLimit() {
        return _supportsSQLLimit(this.dbName);
    }

    /**
     * ROW_NUMBER() OVER needs an ORDER BY, so limitQuery always needs an order clause.
     */
    public boolean limitRequiresSQLOrderClause(){
        return true;
    }

    public String limitQuery(String query, long startRow, long batchSize,
                             List outputColumns, String computedOrderClause,
                             DSRequest req, List dataSources,
                             Map context) throws Exception {

        String convertedOrderClause = null;

        // if not explicitly set, then autogenerate the desired SQL
        if(!"$defaultOrderClause".equals(computedOrderClause)){
            // Only the literal marker "$defaultOrderClause" triggers generation; any other value
            // is used as given.
            convertedOrderClause = computedOrderClause;
        } else {

            SQLOrderClause orderClause = new SQLOrderClause(req, dataSources, true, true);
            
			// Only the first data source supplies the primary keys, the field names and the custom
			// fields for the default ordering.
			DataSource ds = (DataSource) dataSources.get(0);
            if (ds instanceof SQLDataSource) {
                Map opBinding = ds.getOperationBinding(req);
                SQLDataSource source = (SQLDataSource) ds;
                // When no custom value fields are configured for this operation, the plain custom
                // fields are used.
                List customValueFields = source.getCustomValueFields(opBinding);
                if (customValueFields == null)
                    customValueFields = source.getCustomFields(opBinding);
                orderClause.setCustomValueFields(customValueFields);
            }

            List pkList = ds.getPrimaryKeys();
            
            String clauseString = null;

            // with no sortBy on the request, fall back to a default sorter
            if(req.getSortBy() == null || req.getSortBy().length() == 0){
                // default sorter is PK or the first field if no PK is defined
                if(!pkList.isEmpty()){
                    log.debug("Using PK as default sorter: " + orderClause);
                    orderClause.setSortBy(pkList);
                } else {
                    // The loop keeps just the first field name; with no fields at all,
                    // clauseString stays null and the sort list holds null.
                    for(Iterator i = ds.getFieldNames().iterator(); i.hasNext(); ){
                        clauseString = (String)i.next();
                        break;
                    }
                    log.debug("Using first field as default sorter: " + clauseString);

					List sortBy = new ArrayList();
					sortBy.add(clauseString);
                    orderClause.setSortBy(sortBy);
                }
            }

            convertedOrderClause = orderClause.getSQLString();
        }
        // If generation yields nothing, the marker itself is kept, and the Velocity step then
        // resolves it from context.
        if(convertedOrderClause == null || convertedOrderClause.equals("")){
            convertedOrderClause = computedOrderClause;
        }

        //Perform Velocity substitution for any variables present in the ORDER BY clause
        convertedOrderClause = Velocity.evaluateAsString(convertedOrderClause, context);
        
        //add SELECT TOP 100 PERCENT so that SQL Server accepts the order by in the subselects
        query = "SELECT TOP 100 PERCENT " + query.substring("SELECT".length());

        //Two level select used so the ROW_NUMBER() alias can be filtered on
        query =
            //select from the numbered rows
            "SELECT * FROM " +
            //frame numbered rows
            "(SELECT *, ROW_NUMBER() OVER (ORDER BY " + convertedOrderClause +
            ") AS rowID " +
            "FROM (" + query + ") x" +
            ") y" +
            //add limit clause
            " WHERE y.rowID BETWEEN " +
            (startRow + 1L) +
            " AND " + (startRow + batchSize);

        // The query must begin with SELECT, because six characters are cut off to insert TOP 100
        // PERCENT. For startRow 20 and batchSize 10 the filter is BETWEEN 21 AND 30, since rowID
        // starts at 1.
        return query;
    }

    /**
     * Splits an order clause at commas outside quoted identifiers. Only the first character of
     * openQuote() and closeQuote() is compared. When both quotes are the same character, each
     * quote flips the state; otherwise the open quote sets it and the close quote clears it.
     */
    private List tokenizeOrderClause(String input){
        List result = new ArrayList();
        char[] chars = input.toCharArray();
        StringBuffer sb = new StringBuffer();
        boolean inQuotes = false;
        boolean toggleQuotes = openQuote().equals(closeQuote());
        for(int i = 0; i < chars.length; i++){
            char current = chars[i];

            if(current == openQuote().charAt(0)){
                inQuotes = (toggleQuotes ? !inQuotes : true);
            }
            else if (current == closeQuote().charAt(0)){
                inQuotes = false;
            }

            // If the quotes were "[" and "]", then "[a,b],c" splits into "[a,b]" and "c", the
            // quoted comma kept inside the token.
            if(current == ',' && !inQuotes){
                result.add(sb.toString());
                sb = new StringBuffer();
            }else{
                sb.append(current);
            }
        }
        // The last token is always added, so an empty input yields a list with one empty string.
        result.add(sb.toString());
        return result;
    }

    public Map fetchLastPrimaryKeys(final Map primaryKeysPresent, final List sequencesNotPresent, SQLDataSource ds, DSRequest req) throws Exception
    {
        if (dbConnection == null && req == null)
            throw new Exception("no connection exists for last row fetch");

        Statement sqlStatement = null;
        // The caller's map is filled in place and returned, not copied.
        Map primaryKeys = primaryKeysPresent;

        // Only a single IDENTITY value can be read back, so only one missing sequence column is
        // allowed.
        if (sequencesNotPresent.size() > 1)
            throw new Exception("SQLServer supports only one IDENTITY column");

        // Set useGlobalIdentity = true if you need the ability to fetch last
        // values of IDENTITY columns for cross-scope inserts.
        boolean useGlobalIdentity = config.getBoolean("sql." + dbName + ".useGlobalIdentity", false);
        // SCOPE_IDENTITY() sees only inserts in the current scope, while @@IDENTITY also sees
        // inserts made by triggers in the same session.
        String ident = (useGlobalIdentity ? "@@IDENTITY" : "SCOPE_IDENTITY()");

        Object obj = getScalarResult("SELECT " + ident, dbConnection, dbName, this, req);
        // On a null result the map is returned without the key.
        if (obj == null) {
            log.warn("Attempt to obtain generated keys using " + ident + " returned null.  This " +
                    "is a known bug in more recent SQL Server JDBC drivers.  Please use " +
                    "sequenceMode 'jdbcDriver' to avoid this error.");
        } else {
            Long sequenceValue = new Long((obj).toString());
            primaryKeys.put(sequencesNotPresent.get(0), sequenceValue);
        }

        return primaryKeys;
    }

    public String formatValue(Object value)
    {
        return value.toString();
    }

    public String sqlInTransform(Object value, DSField field, SQLDataSource ds, boolean addLiteralPrefix)
    {
        // The N prefix goes before the already transformed value, and only when the caller asks
        // for it.
        String transformed = super.sqlInTransform(value, field, ds, addLiteralPrefix);
        if (addLiteralPrefix)
            return getLiteralPrefix(field, ds) + transformed;
        else
            return transformed;
    }

    public String sqlFilterTransform(Object value, DSField field, SQLDataSource ds, String filterStyle)
    {
        // Filter values are lowercased before escaping, then prefixed; "Ab_c" with a substring
        // style becomes '%ab\_c%', or N'%ab\_c%' for an ntext field.
        String transformed = escapeValueForFilter(value.toString().toLowerCase(), filterStyle);
        return getLiteralPrefix(field, ds) + transformed;
    }

    public String sqlOutTransform(String columnName, String remapName, String tableName) throws Exception
    {
        // With column "name", remap "fullName" and table "t", the result is t.<escaped name> AS
        // <escaped fullName>; the table name itself is not escaped.
        String output = escapeColumnName(columnName);
        if(remapName != null && !columnName.equals(remapName)){
            output = output + " AS " + escapeColumnName(remapName);
        }
        if(tableName != null){
            output = tableName + "." + output;
        }
        return output;
    }


    public String escapeValue(Object value)
    {
        if (value == null) return null;
        // O'Brien becomes 'O''Brien'.
        return "'" + escapeValueUnquoted(value.toString(), false) + "'";
    }

    public String escapeValueForFilter(Object value, String filterStyle)
    {
        if (value == null) return null;
        String rtn = "'";
        // Only "startsWith" drops the leading %, so "ab" gives 'ab%'; every other style, null
        // included, gives '%ab%'.
        if(!"startsWith".equals(filterStyle)) rtn = rtn + "%";

        return rtn + escapeValueUnquoted(value, true) + "%'";
    }

    public String escapeValueUnquoted(Object value, boolean escapeForFilter)
    {
        if (value == null) return null;
        // double single quotes; for filters also escape the escape character
        // and the LIKE wildcards

        String escaped = globalPerl.substitute("s/'/''/g", value.toString());
        if(escapeForFilter){
            // Backslashes are doubled before % and _ are escaped, so the backslashes added for the
            // wildcards are not doubled again; 50%_a\b becomes 50\%\_a\\b.
            escaped =  globalPerl.substitute("s'\\\\'\\\\'g", escaped);
            escaped =  globalPerl.substitute("s'%'\\%'g", escaped);
            escaped =  globalPerl.substitute("s'_'\\_'g", escaped);
        }

        return escaped;

    }

    public String escapeClause()
    {
        // Matches the backslashes that escapeValueUnquoted adds to filter values.
        return " {ESCAPE '\\'}"; // use back-slash as escape character
    }
    
    /**
     * Sequences are not used here; generated keys come from fetchLastPrimaryKeys instead.
     */
    public String getNextSequenceValue(String columnName, SQLDataSource ds)
        throws Exception
    {
        throw new Exception("Not Supported");
    }


    public String getCurrentSequenceValue(String columnName) throws Exception
    {
        throw new Exception("Not Supported");
    }

    /**
     * Builds a CASE that sorts by display values: {"A":"Active"} on column status gives CASE
     * status WHEN 'A' THEN 'Active' END, with branches in map iteration order.
     */
    protected String getExpressionForSortBy(String column, Map valueMap, DSRequest request){
        if(valueMap == null || valueMap.size() == 0){
            return column;
        }

        String expr = "CASE " + column;

        String actualValue;
        String displayValue;

        for(Iterator e = valueMap.keySet().iterator(); e.hasNext(); ) {
            actualValue = (String)e.next();
            if (valueMap.get(actualValue) instanceof LocaleMessage) {
                // A localized value uses the request's locale, or the JVM default when there is no
                // request.
                Locale locale = request != null ? request.context.getLocale() : Locale.getDefault();
                displayValue = ((LocaleMessage)valueMap.get(actualValue)).getMessage(locale);
            } else {
                displayValue = (valueMap.get(actualValue) == null ? null : valueMap.get(actualValue).toString());
            }
            displayValue = escapeValue(displayValue);
            // Keys and display values go through escapeValue; a null display
            // value becomes the literal null.
            expr += " WHEN " + escapeValue(actualValue) + " THEN " + displayValue;
        }
        expr += " END";

        return expr;
    }
    
    protected PreparedStatement getPreparedStatement(Connection conn, String update) throws SQLException {
        // Generated keys are requested only when supportsGetGeneratedKeys reports true for this
        // connection.
        if (supportsGetGeneratedKeys(conn)) {
            return conn.prepareStatement(update, Statement.RETURN_GENERATED_KEYS);
        } else {
            return conn.prepareStatement(update);
        }
    }
    
    
    public InputStream handleInputStream(InputStream in) throws Exception {
        return super.handleInputStream(in);
    }
    
    public String getLiteralPrefix(DSField field, BasicDataSource ds) {
        try {
            // The N prefix applies only when the field exists, its base type is text, and
            // sqlStorageStrategy is "ntext"; any exception is logged and yields no prefix.
            if (field != null &&
                "text".equals(ds.getSimpleBaseType(field.getType())) &&
                "ntext".equals(field.get("sqlStorageStrategy")))
            {
                return "N";
            }
            return "";
        } catch (Exception e) {
            log.warn("Error in SQLServerDriver.getLiteralPrefix", e);
            return "";
        }
    }
    
    public String generateJoinClause(String escapedTo, String escapedFrom, Relation relation) {
        // join type 1 uses the "*=" outer join syntax
        return escapedFrom + (relation.getJoinType() == 1 ? " *" : " ")  + "= " + escapedTo;
    }


    public String getNaturalDatabaseObjectName(String objectName) {
        return objectName;
    }

    public String sqlConcat(String... strings) {
        if (strings == null || strings.length == 0) {
            return "";
        } else if (strings.length == 1) {
            return strings[0];
        } else {
            // Parts are joined with the + string operator: ("a","b","c") gives "a + b + c". A
            // leading empty part adds no separator, so ("", "x") gives "x".
            StringBuffer sql = new StringBuffer();
            for (String s : strings) {
                if (sql.length() > 0)
                    sql.append(" + ");
                sql.append(s);
            }
            return sql.toString();
        }
    }



    public boolean aliasRequiredForSubselect() {
        return true;
    }


    public boolean shouldParameterizeNullValues() {
        return false;
    }


    public String getDummyQuery() {
        return "SELECT 1 AS abc";
    }


    /**
     * Agrees with the single IDENTITY column check in fetchLastPrimaryKeys.
     */
    public int maxAllowedSequenceColumns() {
        return 1;
    }
}
