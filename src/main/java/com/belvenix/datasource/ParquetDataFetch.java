/*
 * Serves a fetch by downloading a Parquet file, turning each row into a map from top-level field
 * name to value, then filtering, sorting and paging those maps in memory. executeFetch runs these
 * steps in that order: it resolves the fetchUrl property, which may be a template, reads the file
 * through FileParquetDataSource, matches each criteria entry through valueMatches and
 * singleValueMatch, orders rows through sortRows and compareValues, and cuts the start/end window.
 * Criteria values may be lists, delimited strings, numeric operators such as ">=10", ranges such
 * as "1..5", booleans or substrings. Failures while reading, filtering or paging become a failure
 * response instead of propagating.
 */
package com.belvenix.datasource;

import java.lang.reflect.Array;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.belvenix.velocity.Velocity;

import org.apache.parquet.ParquetReadOptions;
import org.apache.parquet.column.page.PageReadStore;
import org.apache.parquet.conf.PlainParquetConfiguration;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.convert.GroupRecordConverter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.io.ColumnIOFactory;
import org.apache.parquet.io.InputFile;
import org.apache.parquet.io.MessageColumnIO;
import org.apache.parquet.io.RecordReader;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;

public class ParquetDataFetch extends DataSource {

    @Override
    protected boolean isValidSubclass() {
        return true;
    }

    @Override
    public DSResponse executeFetch(DSRequest req) throws Exception {
        // This provides a response sent to the client
        DSResponse res = new DSResponse();

        // Get paging window for this request
        long startRowL = req.getStartRow();
        long endRowL = req.getEndRow();

        List<Map<String, Object>> allRows = new ArrayList<>();

        try {
            DataSource ds = req.getDataSource();
            String fetchUrl = ds.getProperty("fetchUrl");
            // A template (such as $config.get('parquet.fetchUrl')) is evaluated against the
            // request's standard context, so the address can come from a setting.
            if (fetchUrl != null && fetchUrl.indexOf('$') >= 0) {
                fetchUrl = Velocity.evaluateAsString(fetchUrl, Velocity.getStandardContextMap(req));
            }
            // Read Parquet using custom SeekableInputStream
            InputFile inputFile = new FileParquetDataSource(new URL(fetchUrl));
            ParquetReadOptions options = new ParquetReadOptions
                    .Builder(new PlainParquetConfiguration())
                    .build();

            // Get schema from metadata
            MessageType schema;
            try (ParquetFileReader metaReader = ParquetFileReader.open(inputFile, options)) {
                ParquetMetadata meta = metaReader.getFooter();
                schema = meta.getFileMetaData().getSchema();
            }

            // Read all rows from the file
            try (ParquetFileReader reader = ParquetFileReader.open(inputFile, options)) {
                PageReadStore pages;
                while ((pages = reader.readNextRowGroup()) != null) {
                    long rows = pages.getRowCount();
                    MessageColumnIO columnIO = new ColumnIOFactory().getColumnIO(schema);
                    // A record reader is built for each row group because it reads from that
                    // group's pages, and exactly getRowCount records are read from it.
                    RecordReader<Group> recordReader = columnIO.getRecordReader(pages, new GroupRecordConverter(schema));

                    for (long i = 0; i < rows; i++) {
                        Group g = recordReader.read();
                        Map<String, Object> row = new HashMap<>();
                        // Only top-level fields are visited, and idx is the field's position in
                        // the schema; nested groups end up in convertParquetValue's string
                        // fallback.
                        for (Type t : schema.getFields()) {
                            String fld = t.getName();
                            int idx = schema.getFieldIndex(fld);
                            Object value = convertParquetValue(g, idx, t);
                            row.put(fld, value);
                        }
                        allRows.add(row);
                    }
                }
            }

            // Apply server-side filtering if criteria provided
            Object critObj = req.getCriteria();
            // Criteria are used only when they arrive as a Map; any other form leaves every row
            // unfiltered.
            Map<String, Object> simpleCrit = null;
            if (critObj instanceof Map) {
                simpleCrit = (Map<String, Object>) critObj;
            }

            List<Map<String, Object>> filteredRows = new ArrayList<>();
            if (simpleCrit != null && !simpleCrit.isEmpty()) {
                for (Map<String, Object> row : allRows) {
                    boolean matches = true;
                    // Entries are ANDed, so the first entry that fails rejects the row. A key
                    // absent from the row gives a null row value, which fails unless the criteria
                    // value is also null.
                    for (Map.Entry<String, Object> entry : simpleCrit.entrySet()) {
                        String field = entry.getKey();
                        Object rowVal = row.get(entry.getKey());
                        Object critVal = entry.getValue();

                        // Handle different criteria types
                        boolean ok = valueMatches(rowVal, critVal);

                        if (!ok) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) {
                        filteredRows.add(row);
                    }
                }
            } else {
                // With no criteria the unfiltered list itself is used, so any sort below reorders
                // allRows in place.
                filteredRows = allRows;
            }


            List<String> sortCriteria = req.getSortByFields();
            if (sortCriteria != null && !sortCriteria.isEmpty()) {
                sortRows(filteredRows, sortCriteria);
            }

            // Apply pagination to filtered and sorted results
            List<Map<String, Object>> pageRows = new ArrayList<>();
            int startRow = (int) Math.max(0, startRowL);
            // End row is capped at the filtered size; the cast happens after clamping so large end
            // rows do not overflow. A negative end row (an unpaged request) means every row.
            int endRow = endRowL < 0 ? filteredRows.size() : (int) Math.min(filteredRows.size(), endRowL);

            // Example: 25 matching rows with start 10 and end 20 copy rows 10 to 19; a start at or
            // beyond the row count copies nothing.
            for (int i = startRow; i < endRow && i < filteredRows.size(); i++) {
                pageRows.add(filteredRows.get(i));
            }

            // Set response properties
            int returnedRows = pageRows.size();
            // The end row sent back reflects what was returned, e.g. start 20 and end 40 over 25
            // matching rows gives 25.
            int actualEndRow = startRow + returnedRows;

            // Return data
            res.setData(pageRows.toArray(new Map[0]));
            res.setStartRow(startRow);
            res.setEndRow(actualEndRow);
            // the total counts the rows that match the criteria
            res.setTotalRows(filteredRows.size());
            res.setStatus(DSResponse.STATUS_SUCCESS);

        } catch (Exception e) {
            System.err.println("Error in executeFetch: " + e.getMessage());
            e.printStackTrace();

            // The message goes under the "error" key of a single data record with failure status,
            // so the caller gets a response rather than an exception.
            Map<String, Object> errorMap = new HashMap<>();
            errorMap.put("error", e.getMessage());
            res.setData(new Map[]{errorMap});
            res.setStatus(DSResponse.STATUS_FAILURE);
        }

        return res;
    }

    /**
     * Returns the first value of field idx, or null when the record holds none, as with an absent
     * optional field. Primitive types map to matching Java boxes and BINARY is read as a string; a
     * non-primitive field makes asPrimitiveType throw, and that, like any other read failure,
     * falls back to getValueToString.
     */
    private Object convertParquetValue(Group g, int idx, Type type) {
        try {
            if (g.getFieldRepetitionCount(idx) == 0) {
                return null;
            }

            PrimitiveType primitiveType = type.asPrimitiveType();
            switch (primitiveType.getPrimitiveTypeName()) {
                case INT32:
                    return g.getInteger(idx, 0);
                case INT64:
                    return g.getLong(idx, 0);
                case FLOAT:
                    return g.getFloat(idx, 0);
                case DOUBLE:
                    return g.getDouble(idx, 0);
                case BOOLEAN:
                    return g.getBoolean(idx, 0);
                case BINARY:
                    return g.getString(idx, 0);
                case INT96:
                    // INT96 is returned as the string form of its raw binary value
                    Binary binary = g.getInt96(idx, 0);
                    return binary.toString();
                default:
                    return g.getValueToString(idx, 0);
            }
        } catch (Exception e) {
            // Fallback to string representation
            return g.getValueToString(idx, 0);
        }
    }

    /**
     * Sorts in place by each criterion in turn; a leading '-' makes that field descending and
     * later fields only break ties, e.g. ["-age","name"] orders by age high to low, then by name.
     * List.sort is stable, so rows equal on every field keep their order.
     */
    public static void sortRows(List<Map<String, Object>> rows, List<String> criteria) {
        rows.sort((r1, r2) -> {
            for (String crit : criteria) {
                boolean desc = crit.startsWith("-");
                String field = desc ? crit.substring(1) : crit;

                Object val1 = r1.get(field);
                Object val2 = r2.get(field);

                int cmp = compareValues(val1, val2);
                if (cmp != 0) {
                    return desc ? -cmp : cmp;
                }
            }
            return 0;
        });
    }

    /**
     * Nulls sort before any value. Values of the same Comparable class use natural order;
     * otherwise two numeric values such as Integer 5 and Long 10 compare as doubles, 5.0 before
     * 10.0, and anything else compares by toString.
     */
    private static int compareValues(Object a, Object b) {
        if (a == null && b == null) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }

        if (a.getClass().equals(b.getClass()) && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }

        if (isNumeric(a) && isNumeric(b)) {
            try {
                Double d1 = Double.parseDouble(a.toString());
                Double d2 = Double.parseDouble(b.toString());
                return d1.compareTo(d2);
            } catch (NumberFormatException e) {
                // Fall through to string comparison
            }
        }

        return a.toString().compareTo(b.toString());
    }

    private static boolean isNumeric(Object obj) {
        if (obj instanceof Number) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        String str = obj.toString().trim();
        if (str.isEmpty()) {
            return false;
        }
        try {
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Null criteria match everything; otherwise a null row value matches nothing. Collections,
     * arrays and strings holding '|' or ',' match when any element matches.
     */
    private static boolean valueMatches(Object rowVal, Object critVal) {
        if (critVal == null) return true; // no filter → always true
        if (rowVal == null) return false;

        // multi-value (IN)
        if (critVal instanceof Collection) {
            for (Object v : (Collection<?>) critVal) {
                if (singleValueMatch(rowVal, v)) return true;
            }
            return false;
        }
        if (critVal.getClass().isArray()) {
            int len = Array.getLength(critVal);
            for (int i = 0; i < len; i++) {
                Object v = Array.get(critVal, i);
                if (singleValueMatch(rowVal, v)) return true;
            }
            return false;
        }
        if (critVal instanceof String) {
            String s = ((String) critVal).trim();
            if (s.contains("|") || s.contains(",")) {
                // The split also trims around delimiters, e.g. "red, blue|green" tests "red",
                // "blue" and "green"; empty tokens from doubled or trailing delimiters are
                // skipped.
                for (String v : s.split("\\s*[|,]\\s*")) {
                    if (!v.isEmpty() && singleValueMatch(rowVal, v)) return true;
                }
                return false;
            }
        }

        // single value (which might itself be a numeric operator/range)
        return singleValueMatch(rowVal, critVal);
    }

    /** one criteria token (after splitting), or a single value when no list syntax is used */
    private static boolean singleValueMatch(Object rowVal, Object critVal) {
        // Both sides are compared as trimmed strings, and a blank on either side never matches.
        String rStr = String.valueOf(rowVal).trim();
        String cStr = String.valueOf(critVal).trim();
        if (rStr.isEmpty() || cStr.isEmpty()) return false;

        // Numeric handling applies only when the row value looks numeric. If the criterion parses
        // as an operator, range or bare number, that result is final, so row "42" against "4" is
        // false and never reaches the substring test.
        if (looksNumeric(rStr)) {
            NumericFilter nf = parseNumericFilter(cStr);
            if (nf != null) {
                Double rv = safeToDouble(rStr);
                return rv != null && nf.test(rv);
            }
            if (looksNumeric(cStr)) {
                Double d1 = safeToDouble(rStr);
                Double d2 = safeToDouble(cStr);
                if (d1 != null && d2 != null) {
                    return Double.compare(d1, d2) == 0;
                }
            }
        }

        // boolean
        Boolean rb = asBooleanOrNull(rStr);
        Boolean cb = asBooleanOrNull(cStr);
        if (rb != null && cb != null) return rb.equals(cb);

        // fallback: case-insensitive contains
        return rStr.toLowerCase().contains(cStr.toLowerCase());
    }

    private static boolean looksNumeric(String s) {
        // Accepts decimals with an optional exponent, no leading or trailing dot, e.g. "3.5" or
        // "1.0E7" but not ".5".
        return s.matches("[+-]?\\d+(\\.\\d+)?([eE][+-]?\\d+)?");
    }

    /**
     * Returns null instead of throwing for text Double.valueOf rejects, and callers treat null as
     * not a number.
     */
    private static Double safeToDouble(String s) {
        try { return Double.valueOf(s); } catch (Exception e) { return null; }
    }

    private static Boolean asBooleanOrNull(String s) {
        if (s.equalsIgnoreCase("true")) return Boolean.TRUE;
        if (s.equalsIgnoreCase("false")) return Boolean.FALSE;
        return null;
    }

    /** Supported numeric filter forms:
     *  - operators: >=, <=, >, <, ==, and bare number => equality
     *  - range: "a..b" (inclusive)
     */
    private static final class NumericFilter {
        enum Kind {OP, RANGE}

        final Kind kind;
        final String op;   // for OP
        final Double a;      // for OP or RANGE start
        final Double b;      // for RANGE end

        NumericFilter(String op, Double a) {
            this.kind = Kind.OP;
            this.op = op;
            this.a = a;
            this.b = null;
        }

        NumericFilter(Double a, Double b) {
            this.kind = Kind.RANGE;
            this.op = null;
            this.a = a;
            this.b = b;
        }

        /**
         * Range bounds are inclusive at both ends, so "1..5" accepts 1 and 5, and a range whose
         * start is above its end accepts nothing. An operator not in the switch yields false.
         */
        boolean test(double x) {
            if (kind == Kind.RANGE) {
                return x >= a && x <= b;
            }
            switch (op) {
                case ">":
                    return x > a;
                case ">=":
                    return x >= a;
                case "<":
                    return x < a;
                case "<=":
                    return x <= a;
                case "==":
                    return Double.compare(x, a) == 0;
            }
            return false;
        }
    }

    /**
     * Returns null when the text is no numeric filter. Two-character operators are checked before
     * one-character ones so ">=3" is not read as ">" followed by "=3"; "< 7" gives op "<" with 7
     * because the number is trimmed.
     */
    private static NumericFilter parseNumericFilter(String s) {
        s = s.trim();

        // range: a..b
        if (s.contains("..")) {
            // Text containing ".." is treated only as a range: "1..5" splits into 1 and 5, while
            // "..5" or "1..2..3" yield null without trying the operator forms.
            String[] parts = s.split("\\.\\.");
            if (parts.length == 2) {
                Double a = safeToDouble(parts[0].trim());
                Double b = safeToDouble(parts[1].trim());
                if (a != null && b != null) return new NumericFilter(a, b);
            }
            return null;
        }

        // single operator forms
        String op = null;
        String num = null;
        if (s.startsWith(">=")) {
            op = ">=";
            num = s.substring(2);
        } else if (s.startsWith("<=")) {
            op = "<=";
            num = s.substring(2);
        } else if (s.startsWith(">")) {
            op = ">";
            num = s.substring(1);
        } else if (s.startsWith("<")) {
            op = "<";
            num = s.substring(1);
        } else if (looksNumeric(s)) {
            op = "==";
            num = s;
        }

        if (op != null) {
            Double v = safeToDouble(num.trim());
            if (v != null) return new NumericFilter(op, v);
        }
        return null;
    }
}
