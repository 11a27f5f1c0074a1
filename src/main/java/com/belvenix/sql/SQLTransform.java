/*
 * Rows of a JDBC result set become records keyed by DataSource field names, returned as Maps or as
 * beans. A RowReader is built once per result set and matches each column label,
 * case-insensitively, to a field and owning DataSource. Its read() is then called for each row the
 * cursor is on. Each value first has its LOB contents read by readValue, then is typed by convert
 * according to its field. toListOfMaps skips the field mapping and keeps raw labels and values.
 */
package com.belvenix.sql;

import com.belvenix.base.Base;
import com.belvenix.base.Reflection;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;
import com.belvenix.util.IOUtil;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns JDBC result sets into records: one Map per row (or one bean when the DataSource or the
 * operation names a beanClassName), keyed by DataSource field names rather than column names, with
 * the values converted to the types of the fields.
 */
public class SQLTransform extends Base {

    private static Logger log = new Logger(SQLTransform.class.getName());

    /**
     * Whether the JDBC driver of this database has cursor methods that must not be relied on
     * (configured per database as sql.&lt;db&gt;.database.brokenCursorAPIs).
     */
    public static boolean hasBrokenCursorAPIs(SQLDriver driver) {
        return driver != null && driver.hasBrokenCursorAPIs();
    }

    public static boolean hasBrokenCursorAPIs(String dbName) {
        // A null dbName falls back to sql.defaultDatabase. For example, "orders" reads
        // sql.orders.database.brokenCursorAPIs, which defaults to false.
        if (dbName == null) dbName = config.getString("sql.defaultDatabase");
        return config.getBoolean("sql." + dbName + ".database.brokenCursorAPIs", false);
    }

    /**
     * Plain records: column label to raw value, every row of the result set.
     */
    public static List toListOfMaps(ResultSet rs) throws SQLException {
        List result = new ArrayList();
        ResultSetMetaData rsmd = rs.getMetaData();
        int count = rsmd.getColumnCount();
        while (rs.next()) {
            // LinkedHashMap keeps column order. A repeated label overwrites the earlier column's
            // value.
            Map row = new LinkedHashMap();
            for (int i = 1; i <= count; i++) {
                // No field conversion happens here, and null values are kept as entries.
                row.put(rsmd.getColumnLabel(i), readValue(rs.getObject(i)));
            }
            result.add(row);
        }
        return result;
    }

    public static List toListOfMapsOrBeans(ResultSet rs, boolean brokenCursorAPIs, List dataSources,
                                           Map opConfig) throws Exception {
        return toListOfMapsOrBeans(rs, brokenCursorAPIs, dataSources, opConfig, null);
    }

    /**
     * Reads every remaining row of the result set.  With broken cursor APIs only next() is used,
     * which is all this method needs anyway.
     */
    public static List toListOfMapsOrBeans(ResultSet rs, boolean brokenCursorAPIs, List dataSources,
                                           Map opConfig, DSRequest req) throws Exception {
        List result = new ArrayList();
        // A single RowReader means the label-to-field mapping is worked out once for all rows.
        // Reading continues from the cursor's current position, so rows already consumed are not
        // included.
        RowReader reader = new RowReader(rs, dataSources, opConfig, req);
        while (rs.next()) {
            result.add(reader.read());
        }
        // Here the flag only affects logging; the loop is the same either way.
        if (brokenCursorAPIs) log.debug("Read " + result.size() + " rows using next() only");
        return result;
    }

    /**
     * The record for the row the result set is positioned on, as toListOfMapsOrBeans makes it;
     * used when streaming one row at a time.
     */
    public static Object toMapOrBean(ResultSet rs, List dataSources, Map opConfig,
                                     DSRequest req) throws Exception {
        // A new RowReader is built on every call, so the mapping is recomputed per row. The cursor
        // must already be on a row.
        return new RowReader(rs, dataSources, opConfig, req).read();
    }

    /**
     * A Clob becomes a String and a Blob a byte[], with an IOException rethrown as SQLException.
     * Every other value, including null, is returned unchanged.
     */
    private static Object readValue(Object value) throws SQLException {
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            try {
                Reader reader = clob.getCharacterStream();
                return IOUtil.readerToString(reader);
            } catch (java.io.IOException e) {
                throw new SQLException("Unable to read CLOB: " + e.getMessage());
            }
        }
        if (value instanceof Blob) {
            Blob blob = (Blob) value;
            try {
                InputStream in = blob.getBinaryStream();
                return IOUtil.toByteArray(in);
            } catch (java.io.IOException e) {
                throw new SQLException("Unable to read BLOB: " + e.getMessage());
            }
        }
        return value;
    }

    /**
     * Reads rows of one result set, mapping column labels to field names once.
     */
    private static class RowReader {
        /**
         * The arrays are indexed by zero-based column. fields[i] and owners[i] stay null for a
         * column that matched no field, and that column is then left unconverted.
         */
        ResultSet rs;
        int count;
        String[] names;
        DSField[] fields;
        DataSource[] owners;
        DataSource primary;
        Class beanClass;
        boolean retainNulls;

        RowReader(ResultSet rs, List dataSources, Map opConfig, DSRequest req) throws Exception {
            this.rs = rs;
            ResultSetMetaData rsmd = rs.getMetaData();
            count = rsmd.getColumnCount();
            names = new String[count];
            fields = new DSField[count];
            owners = new DataSource[count];

            // lower-cased column or field name -> {field name, DataSource}
            Map lookup = new HashMap();
            if (dataSources != null) {
                // DataSources are walked from last to first, so earlier ones overwrite later
                // entries for the same lower-cased key. Within one DataSource, field names are put
                // after native column names and so beat them. For example, if two DataSources both
                // have "id", the first one in the list wins.
                for (int d = dataSources.size() - 1; d >= 0; d--) {
                    DataSource ds = (DataSource) dataSources.get(d);
                    if (ds == null) continue;
                    if (ds instanceof SQLDataSource) {
                        Map native2DS = ((SQLDataSource) ds).native2DSFieldMap();
                        for (Iterator i = native2DS.keySet().iterator(); i.hasNext();) {
                            String column = (String) i.next();
                            lookup.put(column.toLowerCase(), new Object[] {native2DS.get(column), ds});
                        }
                    }
                    List fieldNames = ds.getFieldNames();
                    if (fieldNames != null) {
                        for (Iterator i = fieldNames.iterator(); i.hasNext();) {
                            String name = (String) i.next();
                            lookup.put(name.toLowerCase(), new Object[] {name, ds});
                        }
                    }
                }
                if (dataSources.size() > 0) primary = (DataSource) dataSources.get(0);
            }
            // the primary DataSource's own field names win over the others' column names
            if (primary != null && primary.getFieldNames() != null) {
                for (Iterator i = primary.getFieldNames().iterator(); i.hasNext();) {
                    String name = (String) i.next();
                    lookup.put(name.toLowerCase(), new Object[] {name, primary});
                }
            }
            for (int i = 0; i < count; i++) {
                String label = rsmd.getColumnLabel(i + 1);
                // An empty or null label falls back to the column name.
                if (label == null || "".equals(label)) label = rsmd.getColumnName(i + 1);
                // Matching is case-insensitive. For example, the label "ORDER_ID" finds a field or
                // native column named order_id.
                Object[] match = (Object[]) lookup.get(label.toLowerCase());
                if (match != null) {
                    names[i] = (String) match[0];
                    owners[i] = (DataSource) match[1];
                    fields[i] = owners[i].getField(names[i]);
                    // a field included from another DataSource is typed by this DataSource's field
                    if (primary != null && primary.getField(names[i]) != null) {
                        fields[i] = primary.getField(names[i]);
                    }
                } else {
                    // An unmatched column keeps its label as the key.
                    names[i] = label;
                }
            }

            // A beanClassName in the operation config overrides the one in the primary
            // DataSource's config.
            String beanClassName = opConfig == null ? null : (String) opConfig.get("beanClassName");
            if (beanClassName == null && primary != null && primary.getConfig() != null) {
                beanClassName = (String) primary.getConfig().get("beanClassName");
            }
            if (beanClassName != null) {
                try {
                    beanClass = Reflection.classForName(beanClassName);
                } catch (Exception e) {
                    // A class that fails to load leaves beanClass null, so every row is returned
                    // as a Map.
                    log.warn("Unable to load beanClassName " + beanClassName + " - returning Maps", e);
                }
            }
            // Nulls are kept only when the request attribute is Boolean.TRUE.
            retainNulls = req != null && Boolean.TRUE.equals(req.getAttribute("retainNullValues"));
        }

        Object read() throws Exception {
            Map row = new LinkedHashMap();
            for (int i = 0; i < count; i++) {
                Object value = readValue(rs.getObject(i + 1));
                if (value != null && fields[i] != null) value = convert(value, fields[i]);
                // Without retainNulls a null column is omitted, so an absent key means null.
                if (value == null && !retainNulls) continue;
                row.put(names[i], value);
            }
            // A bean is built only when there is a primary DataSource, which copies the Map into
            // it. The class needs a no-argument constructor, and a failure there propagates to the
            // caller.
            if (beanClass != null && primary != null) {
                Object bean = beanClass.getDeclaredConstructor().newInstance();
                primary.setProperties(row, bean);
                return bean;
            }
            return row;
        }
    }

    /**
     * Converts a JDBC value to the type of its field: booleans stored as numbers or characters,
     * dates stored as numbers or text, timestamps of date fields, and decimal numbers of integer
     * fields.
     */
    static Object convert(Object value, DSField field) {
        String type = field.getType();
        if (type == null) return value;
        String storage = (String) field.get("sqlStorageStrategy");
        try {
            if ("boolean".equals(type)) {
                if (value instanceof Boolean) return value;
                String t = (String) field.get("sqlTrueValue");
                String s = value.toString().trim();
                // With sqlTrueValue set, the comparison is an exact, case-sensitive match on the
                // trimmed text. For example, sqlTrueValue "Y" with stored "y" gives false.
                if (t != null) return Boolean.valueOf(t.equals(s));
                // A number is judged by intValue, so 0.5 becomes 0 and gives false.
                if (value instanceof Number) return Boolean.valueOf(((Number) value).intValue() != 0);
                // Any other text gives false, for example "N" or "no".
                return Boolean.valueOf("1".equals(s) || "Y".equalsIgnoreCase(s) || "T".equalsIgnoreCase(s)
                        || "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s));
            }
            if ("date".equals(type) || "datetime".equals(type) || "time".equals(type)
                    || "creatorTimestamp".equals(type) || "modifierTimestamp".equals(type)) {
                // Parsing applies only to values stored as number, integer or text that are not
                // already Dates. The format defaults to yyyyMMdd. For example, with format "epoch"
                // the value 86400 gives a Date of 86400000 ms.
                if (!(value instanceof Date) && ("number".equals(storage) || "integer".equals(storage)
                        || "text".equals(storage))) {
                    String format = (String) field.get("sqlDateFormat");
                    if (format == null) format = "yyyyMMdd";
                    String s = value.toString().trim();
                    if ("epoch".equalsIgnoreCase(format)) return new Date(Long.parseLong(s) * 1000);
                    if ("epochms".equalsIgnoreCase(format)) return new Date(Long.parseLong(s));
                    // A parse failure is caught below, and the raw value is returned.
                    Date d = new SimpleDateFormat(format).parse(s);
                    // Fields of type "date" get java.sql.Date, and the other temporal types get
                    // java.util.Date.
                    return "date".equals(type) ? new java.sql.Date(d.getTime()) : d;
                }
                if ("date".equals(type) && value instanceof Timestamp) {
                    // The timestamp is cut to its local calendar date, so the time of day is
                    // dropped.
                    return java.sql.Date.valueOf(((Timestamp) value).toLocalDateTime().toLocalDate());
                }
                if (value instanceof Timestamp) return new Date(((Timestamp) value).getTime());
                return value;
            }
            if ("integer".equals(type) || "sequence".equals(type)) {
                if (value instanceof BigDecimal || value instanceof BigInteger) {
                    // longValue drops any fraction. For example, a BigDecimal of 12.7 becomes 12.
                    return Long.valueOf(((Number) value).longValue());
                }
                return value;
            }
            if ("float".equals(type) || "decimal".equals(type)) {
                // Only float fields turn BigDecimal into Double; decimal fields keep the
                // BigDecimal.
                if (value instanceof BigDecimal && "float".equals(type)) {
                    return Double.valueOf(((BigDecimal) value).doubleValue());
                }
                return value;
            }
        } catch (Exception e) {
            // On any conversion failure a warning is logged and the original value is returned
            // unchanged.
            log.warn("Unable to convert value '" + value + "' of field " + field.getName() + " to type " + type, e);
        }
        return value;
    }
}
