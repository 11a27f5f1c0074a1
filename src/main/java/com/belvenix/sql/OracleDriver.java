/*
 * Generates Oracle SQL for the shared SQLDriver machinery: values are quoted with doubled single
 * quotes, dates become TO_DATE or TO_TIMESTAMP calls with fixed formats, and paging appends an
 * OFFSET ... FETCH NEXT clause. Keys come from sequences. getNextSequenceValue and
 * fetchLastPrimaryKeys both build names through qualifiedSequenceName. The first puts NEXTVAL into
 * the insert, and the second reads CURRVAL afterwards, which Oracle only allows after a NEXTVAL in
 * the same session.
 */
package com.belvenix.sql;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.log.Logger;
import com.belvenix.util.LocaleMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * SQLDriver for Oracle (12c and later).  Keys come from sequences (<code>seq.NEXTVAL</code>, read
 * back with <code>seq.CURRVAL</code>); paging uses OFFSET ... FETCH NEXT.
 */
public class OracleDriver extends SQLDriver {

    private static Logger log = new Logger(OracleDriver.class.getName());

    public static SQLDriver instance(String dbName, SQLTable table) throws Exception {
        return new OracleDriver(dbName, table);
    }

    public static SQLDriver instance(String dbName) throws Exception {
        return new OracleDriver(dbName);
    }

    public OracleDriver(String dbName, SQLTable table) throws Exception {
        super(dbName, table);
        init(dbName);
    }

    public OracleDriver(String dbName) throws Exception {
        super(dbName, null);
        init(dbName);
    }

    public void init(String dbName) throws Exception {
    }

    public boolean supportsNativeReplace() {
        return false;
    }

    public boolean supportsSQLLimit() {
        return true;
    }

    public String limitQuery(String query, long startRow, long batchSize, List outputColumns) {
        return query + " OFFSET " + startRow + " ROWS FETCH NEXT " + batchSize + " ROWS ONLY";
    }

    /**
     * The sequence name is looked up through the data source when there is one, otherwise by
     * column name alone, and only the data source's "schema" setting adds a prefix. For sequence
     * ORDER_SEQ in schema APP with current true, the result is "APP.ORDER_SEQ.CURRVAL". A null
     * name gives null, which callers treat as having no sequence.
     */
    private String qualifiedSequenceName(String columnName, SQLDataSource ds, boolean current) throws Exception {
        String sequenceName = ds != null ? getSequenceName(columnName, ds) : getSequenceName(columnName);
        if (sequenceName == null) return null;
        String schema = ds == null ? null : (String) ds.getConfig().get("schema");
        return (schema != null ? schema + "." : "") + sequenceName + (current ? ".CURRVAL" : ".NEXTVAL");
    }

    /**
     * The result is the NEXTVAL expression written as the column value, or null when no sequence
     * name is found.
     */
    public String getNextSequenceValue(String columnName, SQLDataSource ds) throws Exception {
        return qualifiedSequenceName(columnName, ds, false);
    }

    public Map fetchLastPrimaryKeys(Map primaryKeysPresent, List sequencesNotPresent,
                                    SQLDataSource ds, DSRequest req) throws Exception {
        if (dbConnection == null && req == null) {
            throw new Exception("no existing db connection exists for last row fetch");
        }
        // The caller's primaryKeysPresent map is filled in place and returned, so the caller's own
        // map also gains the fetched keys.
        Map primaryKeys = primaryKeysPresent;
        for (Iterator i = sequencesNotPresent.iterator(); i.hasNext();) {
            String fieldName = (String) i.next();
            // Each missing field is turned into its column name before the sequence lookup. Fields
            // without a sequence, or whose CURRVAL query returns null, are left out of the result.
            String sequence = qualifiedSequenceName(ds.getColumnName(fieldName), ds, true);
            if (sequence == null) continue;
            Object value = getScalarResult("SELECT " + sequence + " FROM DUAL", dbConnection, dbName, this, req);
            if (value != null) primaryKeys.put(fieldName, value);
        }
        return primaryKeys;
    }

    public String formatValue(Object value) {
        return value.toString();
    }

    public String sqlOutTransform(String columnName, String remapName, String tableName) throws Exception {
        String output = escapeColumnName(columnName);
        // The escaped alias is attached before the table prefix is added. So table T with column a
        // remapped to b gives "T." followed by the escaped a, " AS " and the escaped b.
        if (remapName != null && !columnName.equals(remapName)) {
            output += " AS " + escapeColumnName(remapName);
        }
        if (tableName != null) {
            output = tableName + "." + output;
        }
        return output;
    }

    /**
     * Dates without a storage strategy are written with TO_DATE / TO_TIMESTAMP and an explicit
     * format, so the session's NLS settings do not matter.
     */
    public String sqlInTransform(Object value, DSField field, SQLDataSource ds, boolean addLiteralPrefix) {
        // A field with sqlStorageStrategy set falls through to the inherited conversion. A null
        // field is treated as a datetime.
        if (value instanceof Date && (field == null || field.get("sqlStorageStrategy") == null)) {
            long time = ((Date) value).getTime();
            String type = field == null ? "datetime" : field.getType();
            if ("date".equals(type)) {
                // SimpleDateFormat uses the JVM default time zone, so the text written is that
                // zone's wall-clock value.
                return "TO_DATE(" + escapeValue(new SimpleDateFormat("yyyy-MM-dd").format(new Date(time))) + ", 'YYYY-MM-DD')";
            }
            if ("time".equals(type)) {
                return "TO_DATE(" + escapeValue(new SimpleDateFormat("HH:mm:ss").format(new Date(time))) + ", 'HH24:MI:SS')";
            }
            return "TO_TIMESTAMP(" + escapeValue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
                    new Date(time))) + ", 'YYYY-MM-DD HH24:MI:SS')";
        }
        return super.sqlInTransform(value, field, ds, addLiteralPrefix);
    }

    public String escapeValue(Object value) {
        if (value == null) return null;
        return "'" + escapeValueUnquoted(value, false) + "'";
    }

    public String escapeValueForFilter(Object value, String filterStyle) {
        if (value == null) return null;
        String rtn = "'";
        // Every style except startsWith gets a leading wildcard, and that includes null. So "ab"
        // gives '%ab%', or 'ab%' for startsWith.
        if (!"startsWith".equals(filterStyle)) rtn += "%";
        return rtn + escapeValueUnquoted(value, true) + "%'";
    }

    public String escapeValueUnquoted(Object value, boolean escapeForFilter) {
        if (value == null) return null;
        String escaped = value.toString().replace("'", "''");
        if (escapeForFilter) {
            // Backslashes are doubled before % and _ are escaped, so the backslashes added for the
            // wildcards are not doubled again. This matches escapeClause, which makes backslash
            // the LIKE escape character. For example, "a_b" becomes "a\_b".
            escaped = escaped.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        }
        return escaped;
    }

    public String escapeClause() {
        return " ESCAPE '\\'";
    }

    protected String getExpressionForSortBy(String column, Map valueMap, DSRequest request) {
        if (valueMap == null || valueMap.size() == 0) return column;
        String expr = "CASE " + column;
        for (Iterator e = valueMap.keySet().iterator(); e.hasNext();) {
            String actualValue = (String) e.next();
            String displayValue;
            if (valueMap.get(actualValue) instanceof LocaleMessage) {
                Locale locale = request != null ? request.context.getLocale() : Locale.getDefault();
                displayValue = ((LocaleMessage) valueMap.get(actualValue)).getMessage(locale);
            } else {
                displayValue = valueMap.get(actualValue) == null ? null : valueMap.get(actualValue).toString();
            }
            // A null display value makes escapeValue return null, and concatenation then writes it
            // as the SQL word null.
            expr += " WHEN " + escapeValue(actualValue) + " THEN " + escapeValue(displayValue);
        }
        // TO_CHAR makes the fallback branch text, like the THEN branches, so values missing from
        // the map sort by their raw value as text.
        expr += " ELSE TO_CHAR(" + column + ") END";
        return expr;
    }

    /**
     * Oracle stores unquoted identifiers in upper case.
     */
    public String getNaturalDatabaseObjectName(String objectName) {
        return objectName == null ? null : objectName.toUpperCase();
    }

    /**
     * Oracle binds an empty string as NULL, so nulls are written as literals.
     */
    public boolean shouldParameterizeNullValues() {
        return false;
    }

    public String getDummyQuery() {
        return "SELECT 1 FROM DUAL";
    }
}
