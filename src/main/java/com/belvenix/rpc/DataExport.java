package com.belvenix.rpc;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.io.output.TeeOutputStream;

/**
 * Writes a set of records (Maps, or beans read through the DataSource) as a file in one of the
 * export formats: "csv", "xml", "json", "xls" (Excel 97) or "ooxml" (Excel 2007, .xlsx).
 * {@link #getDataExport(Map, DSRequest)} picks the writer for the settings' "exportAs".
 * <p>
 * Settings read (keys of {@link #settings}): exportAs, exportFields (the column order),
 * dataSource (field titles, types and date formatters), exportDelimiter (CSV, default ","),
 * lineBreakStyle ("default", "unix", "mac" or "dos"), exportHeader and exportFooter (text lines
 * written above and below the data; in XML as comments, not in JSON), exportHeaderless (no
 * column title row), dateFormatter, datetimeFormatter and timeFormatter (a named formatter such
 * as "toUSShortDate" or a SimpleDateFormat pattern; a DataSource field's own formatter wins).
 * The Excel writers read their further settings (header spans, formulas, ...) through
 * ExcelDataExport.
 */
public abstract class DataExport extends Base {

    private static Logger log = new Logger(DataExport.class.getName());

    /** The export settings; also the user context of the Excel writers. */
    public Map settings;

    /** The field names to export, in order; null to take them from the titles or the data. */
    public List order;

    protected DataSource dataSource;

    /** Export settings a DSRequest may carry as parameters, taken when the settings lack them. */
    private static final String[] REQUEST_SETTINGS = {
        "exportAs", "exportDelimiter", "lineBreakStyle", "exportFields", "exportHeader", "exportFooter",
        "exportHeaderless", "exportHeaderSpans", "exportOtherFields", "exportShowHeaderSpanTitles",
        "exportDatesAsFormattedString", "formulaFields", "formulaRemap",
        "dateFormatter", "datetimeFormatter", "timeFormatter"
    };

    protected DataExport(Map settings) {
        this.settings = settings;
        Object fields = settings.get("exportFields");
        if (fields instanceof List) {
            order = (List)fields;
        } else if (fields instanceof String) {
            order = DataTools.commaSeparatedStringToList((String)fields);
        }
        if (settings.get("dataSource") instanceof DataSource) dataSource = (DataSource)settings.get("dataSource");
    }

    /**
     * The exporter for settings.exportAs ("csv" when not set), with the export settings that the
     * DSRequest carries and the settings lack filled in, and the request's DataSource when the
     * settings name none.
     */
    public static DataExport getDataExport(Map settings, DSRequest dsRequest) throws Exception {
        if (settings == null) settings = new LinkedHashMap();
        if (dsRequest != null) {
            for (int i = 0; i < REQUEST_SETTINGS.length; i++) {
                String key = REQUEST_SETTINGS[i];
                if (settings.get(key) == null && dsRequest.getParameter(key) != null) {
                    settings.put(key, dsRequest.getParameter(key));
                }
            }
            if (settings.get("dataSource") == null) {
                DataSource ds = dsRequest.getDataSource();
                if (ds != null) settings.put("dataSource", ds);
            }
        }

        String format = normalizeFormat((String)settings.get("exportAs"));
        if ("csv".equals(format)) return new CSVExport(settings);
        if ("xml".equals(format)) return new XMLExport(settings);
        if ("json".equals(format)) return new JSONExport(settings);
        if ("xls".equals(format)) return new ExcelExport(settings, false);
        if ("ooxml".equals(format)) return new ExcelExport(settings, true);
        throw new IllegalArgumentException("Unsupported export format '" + settings.get("exportAs") +
                                           "': use csv, xml, json, xls or ooxml");
    }

    private static String normalizeFormat(String exportAs) {
        if (exportAs == null || exportAs.trim().length() == 0) return "csv";
        String format = exportAs.trim().toLowerCase();
        if (format.equals("xlsx") || format.equals("excel2007")) return "ooxml";
        if (format.equals("excel")) return "xls";
        return format;
    }

    /** The MIME type of a file in the given export format. */
    public static String getMimeTypeForFormat(String format) {
        String f = normalizeFormat(format);
        if (f.equals("csv")) return "text/csv; charset=UTF-8";
        if (f.equals("xml")) return "text/xml; charset=UTF-8";
        if (f.equals("json")) return "application/json; charset=UTF-8";
        if (f.equals("xls")) return "application/vnd.ms-excel";
        if (f.equals("ooxml")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        return "application/octet-stream";
    }

    /**
     * Write the records to the stream.
     * @param data the records: Maps, or beans read through the DataSource
     * @param columnTitles field name to column title; fields it lacks take the DataSource title
     * @return the number of bytes written
     */
    public int exportResultSet(Iterator data, Map columnTitles, OutputStream out) throws Exception {
        return exportResultSet(data, columnTitles, out, null);
    }

    /**
     * Write the records to both streams (either may be null) and flush them; the streams stay
     * open.
     * @return the number of bytes written to each stream
     */
    public int exportResultSet(Iterator data, Map columnTitles, OutputStream out, OutputStream secondOut)
        throws Exception
    {
        OutputStream target;
        if (out != null && secondOut != null) target = new TeeOutputStream(out, secondOut);
        else if (out != null) target = out;
        else if (secondOut != null) target = secondOut;
        else target = NullOutputStream.INSTANCE;

        CountingOutputStream counter = new CountingOutputStream(target);
        if (data == null) data = Collections.emptyList().iterator();
        write(data, columnTitles, counter);
        counter.flush();
        long count = counter.getByteCount();
        if (count > Integer.MAX_VALUE) {
            log.warn("Export of " + count + " bytes is too large to report its length");
            return -1;
        }
        return (int)count;
    }

    /** Write the whole file in this exporter's format. */
    protected abstract void write(Iterator data, Map columnTitles, OutputStream out) throws Exception;

    /**
     * Field name to title for every field found in the records, DataSource fields first in
     * their DataSource order, then the other names in the order they are met.  With no records,
     * every visible DataSource field.
     */
    public Map getColumnNames(List rows) {
        Set names = new LinkedHashSet();
        if (rows != null) {
            for (Iterator i = rows.iterator(); i.hasNext(); ) {
                Map record = toRecord(i.next(), null);
                if (record != null) names.addAll(record.keySet());
            }
        }
        Map result = new LinkedHashMap();
        if (dataSource != null) {
            List dsFields = dataSource.getFieldNames();
            if (dsFields != null) {
                for (Iterator i = dsFields.iterator(); i.hasNext(); ) {
                    String name = (String)i.next();
                    if (names.isEmpty()) {
                        DSField field = dataSource.getField(name);
                        if (field != null && field.getBoolean("hidden")) continue;
                    } else if (!names.contains(name)) {
                        continue;
                    }
                    result.put(name, getFieldTitle(name, null));
                }
            }
        }
        for (Iterator i = names.iterator(); i.hasNext(); ) {
            Object name = i.next();
            if (name == null || result.containsKey(name.toString())) continue;
            result.put(name.toString(), getFieldTitle(name.toString(), null));
        }
        return result;
    }

    // ------------------------------------------------------------------------------ helpers

    /** The title of a column: the given title map's, else the DataSource field's, else its name. */
    protected String getFieldTitle(String name, Map columnTitles) {
        if (columnTitles != null && columnTitles.get(name) != null) return columnTitles.get(name).toString();
        if (dataSource != null) {
            DSField field = dataSource.getField(name);
            if (field != null && !field.getBoolean("hidden")) {
                String title = field.getProperty("exportTitle");
                if (title == null) title = field.getTitle();
                if (title != null) return title;
            }
        }
        return name;
    }

    /** A record as a Map: Maps as they are, beans through the DataSource or bean introspection. */
    protected Map toRecord(Object row, Collection columns) {
        if (row == null) return null;
        if (row instanceof Map) return (Map)row;
        try {
            if (dataSource != null) return dataSource.getProperties(row);
            if (columns != null) return DataTools.getProperties(row, columns);
            return DataTools.getProperties(row, DataTools.getPropertyDescriptors(row).keySet());
        } catch (Exception e) {
            log.warn("Can't read the properties of a " + row.getClass().getName() + " for export: " + e);
            return null;
        }
    }

    /**
     * The columns to export: the settings' field order, else the keys of the title map, else
     * the names found in the records (which are then buffered in rowsHolder[0]).  Style columns
     * ("field$style") and binary fields (file contents) are left out.
     */
    protected List resolveColumns(Map columnTitles, List[] rowsHolder) {
        Collection names;
        if (order != null) {
            names = order;
        } else if (columnTitles != null && !columnTitles.isEmpty()) {
            names = columnTitles.keySet();
        } else {
            names = getColumnNames(rowsHolder[0]).keySet();
        }
        List columns = new ArrayList();
        for (Iterator i = names.iterator(); i.hasNext(); ) {
            Object name = i.next();
            if (name == null || name.toString().indexOf("$style") != -1) continue;
            DSField field = dataSource == null ? null : dataSource.getField(name.toString());
            if (field == null || !field.isBinary()) columns.add(name.toString());
        }
        return columns;
    }

    /** True when the columns must come from the records themselves. */
    protected boolean needsRowsForColumns(Map columnTitles) {
        return order == null && (columnTitles == null || columnTitles.isEmpty());
    }

    protected static List drain(Iterator data) {
        List rows = new ArrayList();
        while (data.hasNext()) rows.add(data.next());
        return rows;
    }

    /** The line separator asked for by settings.lineBreakStyle. */
    protected String getLineBreak(String defaultBreak) {
        String style = (String)settings.get("lineBreakStyle");
        if (style == null) return defaultBreak;
        style = style.toLowerCase();
        if (style.equals("unix")) return "\n";
        if (style.equals("mac")) return "\r";
        if (style.equals("dos") || style.equals("windows")) return "\r\n";
        return defaultBreak;
    }

    /** The settings' exportHeader or exportFooter split into lines; empty when not set. */
    protected List getTextLines(String key) {
        Object text = settings.get(key);
        List lines = new ArrayList();
        if (text == null || text.toString().length() == 0) return lines;
        String[] parts = text.toString().split("\r\n|\r|\n", -1);
        for (int i = 0; i < parts.length; i++) lines.add(parts[i]);
        return lines;
    }

    protected boolean isHeaderless() {
        return DataTools.asBoolean(settings.get("exportHeaderless"), false);
    }

    /** A value as export text: dates as asked (see {@link #formatDate}), whole doubles without ".0". */
    protected String formatValue(String column, Object value) {
        if (value == null) return null;
        if (value instanceof Date) return formatDate(column, (Date)value);
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number)value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) return value.toString();
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        if (value instanceof BigDecimal) return ((BigDecimal)value).toPlainString();
        return value.toString();
    }

    /** The pattern for datetime values when nothing asks for another. */
    protected String getDefaultDatetimePattern() {
        return "yyyy-MM-dd'T'HH:mm:ss";
    }

    /**
     * Format a date by the formatter that the DataSource field, then the settings, ask for
     * (dateFormatter, datetimeFormatter or timeFormatter by the field's type), else as
     * yyyy-MM-dd (date), HH:mm:ss (time) or the exporter's datetime pattern.
     */
    protected String formatDate(String column, Date value) {
        DSField field = dataSource == null ? null : dataSource.getField(column);
        String type = field == null ? null : field.getType();
        String kind;
        if ("date".equals(type) || (type == null && value instanceof java.sql.Date)) kind = "date";
        else if ("time".equals(type) || (type == null && value instanceof java.sql.Time)) kind = "time";
        else kind = "datetime";

        String formatter = null;
        if (field != null) formatter = field.getProperty(kind + "Formatter");
        if (formatter == null && field != null && !kind.equals("time")) formatter = field.getProperty("dateFormatter");
        if (formatter == null) formatter = (String)settings.get(kind + "Formatter");
        if (formatter == null && !kind.equals("time")) formatter = (String)settings.get("dateFormatter");

        if ("toString".equals(formatter)) return value.toString();
        if ("toLocaleString".equals(formatter)) {
            return (kind.equals("date") ? DateFormat.getDateInstance() :
                    kind.equals("time") ? DateFormat.getTimeInstance() :
                    DateFormat.getDateTimeInstance()).format(value);
        }
        String pattern = formatter == null ? null : patternForFormatter(formatter);
        if (pattern != null) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                if ("toDateStamp".equals(formatter)) format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                return format.format(value);
            } catch (IllegalArgumentException e) {
                log.warn("Ignoring unusable date formatter '" + formatter + "' for field " + column);
            }
        }
        if (kind.equals("date")) return new SimpleDateFormat("yyyy-MM-dd").format(value);
        if (kind.equals("time")) return new SimpleDateFormat("HH:mm:ss").format(value);
        return new SimpleDateFormat(getDefaultDatetimePattern()).format(value);
    }

    /** A SimpleDateFormat pattern for a named formatter; other text is taken as a pattern. */
    private static String patternForFormatter(String formatter) {
        if (formatter.equals("toUSShortDate")) return "MM/dd/yyyy";
        if (formatter.equals("toUSShortDateTime") || formatter.equals("toUSShortDatetime")) return "MM/dd/yyyy HH:mm";
        if (formatter.equals("toEuropeanShortDate")) return "dd/MM/yyyy";
        if (formatter.equals("toEuropeanShortDateTime") || formatter.equals("toEuropeanShortDatetime")) return "dd/MM/yyyy HH:mm";
        if (formatter.equals("toJapanShortDate")) return "yyyy/MM/dd";
        if (formatter.equals("toJapanShortDateTime") || formatter.equals("toJapanShortDatetime")) return "yyyy/MM/dd HH:mm";
        if (formatter.equals("toSerializeableDate")) return "yyyy-MM-dd HH:mm:ss";
        if (formatter.equals("toDateStamp")) return "yyyyMMdd'T'HHmmss'Z'";
        if (formatter.equals("toTime")) return "h:mm:ss a";
        if (formatter.equals("to24HourTime") || formatter.equals("toPadded24HourTime")) return "HH:mm:ss";
        if (formatter.equals("toPaddedTime")) return "hh:mm:ss a";
        if (formatter.equals("toShortTime")) return "h:mm a";
        if (formatter.equals("toShortPaddedTime")) return "hh:mm a";
        if (formatter.equals("toShort24HourTime") || formatter.equals("toShortPadded24HourTime")) return "HH:mm";
        if (formatter.startsWith("to") && formatter.length() > 2 && Character.isUpperCase(formatter.charAt(2))) {
            return null;  // a named formatter this exporter doesn't know: use the default
        }
        return formatter;
    }

    protected static Writer openWriter(OutputStream out) {
        return new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------------------ writers

    /** Comma (or settings.exportDelimiter) separated values, quoted where needed. */
    private static class CSVExport extends DataExport {
        CSVExport(Map settings) { super(settings); }

        protected String getDefaultDatetimePattern() {
            return "yyyy-MM-dd HH:mm:ss";
        }

        protected void write(Iterator data, Map columnTitles, OutputStream out) throws Exception {
            String delimiter = (String)settings.get("exportDelimiter");
            if (delimiter == null || delimiter.length() == 0) delimiter = ",";
            else if (delimiter.equals("\\t") || delimiter.equalsIgnoreCase("tab")) delimiter = "\t";
            String lineBreak = getLineBreak("\r\n");

            List[] rowsHolder = new List[1];
            if (needsRowsForColumns(columnTitles)) {
                rowsHolder[0] = drain(data);
                data = rowsHolder[0].iterator();
            }
            List columns = resolveColumns(columnTitles, rowsHolder);

            Writer writer = openWriter(out);
            List header = getTextLines("exportHeader");
            if (!header.isEmpty()) {
                for (Iterator i = header.iterator(); i.hasNext(); ) {
                    writer.write(escape((String)i.next(), delimiter, lineBreak));
                    writer.write(lineBreak);
                }
                writer.write(lineBreak);
            }
            if (!isHeaderless()) {
                for (int c = 0; c < columns.size(); c++) {
                    if (c > 0) writer.write(delimiter);
                    writer.write(escape(getFieldTitle((String)columns.get(c), columnTitles), delimiter, lineBreak));
                }
                writer.write(lineBreak);
            }
            while (data.hasNext()) {
                Map record = toRecord(data.next(), columns);
                if (record == null) continue;
                for (int c = 0; c < columns.size(); c++) {
                    if (c > 0) writer.write(delimiter);
                    String column = (String)columns.get(c);
                    String text = formatValue(column, record.get(column));
                    if (text != null) writer.write(escape(text, delimiter, lineBreak));
                }
                writer.write(lineBreak);
            }
            List footer = getTextLines("exportFooter");
            if (!footer.isEmpty()) {
                writer.write(lineBreak);
                for (Iterator i = footer.iterator(); i.hasNext(); ) {
                    writer.write(escape((String)i.next(), delimiter, lineBreak));
                    writer.write(lineBreak);
                }
            }
            writer.flush();
        }

        /**
         * Quote a value that holds the delimiter, a quote, a line break or edge spaces, doubling
         * its quotes; line breaks inside it take the asked line break style.
         */
        private static String escape(String value, String delimiter, String lineBreak) {
            if (value == null) return "";
            boolean quote = value.indexOf(delimiter) != -1 || value.indexOf('"') != -1 ||
                            value.indexOf('\n') != -1 || value.indexOf('\r') != -1 ||
                            (value.length() > 0 && (Character.isWhitespace(value.charAt(0)) ||
                                                    Character.isWhitespace(value.charAt(value.length() - 1))));
            if (!quote) return value;
            String escaped = value.replace("\"", "\"\"").replaceAll("\r\n|\r|\n", 
                                                                     java.util.regex.Matcher.quoteReplacement(lineBreak));
            return "\"" + escaped + "\"";
        }
    }

    /**
     * An XML document: a List root holding one element per record (named after the DataSource),
     * with one child element per non-null value, named by the column title.  Header and footer
     * lines are written as comments.
     */
    private static class XMLExport extends DataExport {
        XMLExport(Map settings) { super(settings); }

        protected void write(Iterator data, Map columnTitles, OutputStream out) throws Exception {
            String lineBreak = getLineBreak("\n");
            List[] rowsHolder = new List[1];
            if (needsRowsForColumns(columnTitles)) {
                rowsHolder[0] = drain(data);
                data = rowsHolder[0].iterator();
            }
            List columns = resolveColumns(columnTitles, rowsHolder);
            List tags = new ArrayList();
            for (int c = 0; c < columns.size(); c++) {
                tags.add(xmlName(getFieldTitle((String)columns.get(c), columnTitles)));
            }
            String recordTag = xmlName(dataSource != null && dataSource.getID() != null ? dataSource.getID() : "Record");

            Writer writer = openWriter(out);
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + lineBreak);
            writeComments(writer, getTextLines("exportHeader"), lineBreak);
            writer.write("<List>" + lineBreak);
            while (data.hasNext()) {
                Map record = toRecord(data.next(), columns);
                if (record == null) continue;
                writer.write("    <" + recordTag + ">" + lineBreak);
                for (int c = 0; c < columns.size(); c++) {
                    String column = (String)columns.get(c);
                    writeValue(writer, column, (String)tags.get(c), record.get(column), "        ", lineBreak);
                }
                writer.write("    </" + recordTag + ">" + lineBreak);
            }
            writer.write("</List>" + lineBreak);
            writeComments(writer, getTextLines("exportFooter"), lineBreak);
            writer.flush();
        }

        private void writeValue(Writer writer, String column, String tag, Object value, String indent,
                                String lineBreak) throws IOException {
            if (value == null) return;
            if (value instanceof Object[]) value = java.util.Arrays.asList((Object[])value);
            if (value instanceof Collection) {
                for (Iterator i = ((Collection)value).iterator(); i.hasNext(); ) {
                    writeValue(writer, column, tag, i.next(), indent, lineBreak);
                }
            } else if (value instanceof Map) {
                writer.write(indent + "<" + tag + ">" + lineBreak);
                Map map = (Map)value;
                for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {
                    Object key = i.next();
                    if (key == null) continue;
                    writeValue(writer, key.toString(), xmlName(key.toString()), map.get(key), indent + "    ", lineBreak);
                }
                writer.write(indent + "</" + tag + ">" + lineBreak);
            } else {
                writer.write(indent + "<" + tag + ">" + escape(formatValue(column, value)) + "</" + tag + ">" + lineBreak);
            }
        }

        private static void writeComments(Writer writer, List lines, String lineBreak) throws IOException {
            for (Iterator i = lines.iterator(); i.hasNext(); ) {
                // "--" may not appear inside a comment, nor may one end with "-"
                String text = stripInvalid((String)i.next()).replaceAll("-(?=-)", "- ");
                if (text.endsWith("-")) text += " ";
                writer.write("<!-- " + text + " -->" + lineBreak);
            }
        }

        /** Text content with the five XML special characters escaped. */
        private static String escape(String value) {
            if (value == null) return "";
            StringBuilder sb = new StringBuilder(value.length() + 16);
            String clean = stripInvalid(value);
            for (int i = 0; i < clean.length(); i++) {
                char c = clean.charAt(i);
                switch (c) {
                    case '&': sb.append("&amp;"); break;
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '"': sb.append("&quot;"); break;
                    case '\'': sb.append("&apos;"); break;
                    default: sb.append(c);
                }
            }
            return sb.toString();
        }

        /** Drop the control characters that XML 1.0 does not allow. */
        private static String stripInvalid(String value) {
            StringBuilder sb = new StringBuilder(value.length());
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
                    if (c != 0xFFFE && c != 0xFFFF) sb.append(c);
                }
            }
            return sb.toString();
        }

        /** A valid element name: other characters become "_", and a bad first character gets a "_" before it. */
        private static String xmlName(String name) {
            if (name == null || name.length() == 0) return "_";
            StringBuilder sb = new StringBuilder(name.length());
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                boolean ok = Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
                sb.append(ok ? c : '_');
            }
            char first = sb.charAt(0);
            if (!(Character.isLetter(first) || first == '_')) sb.insert(0, '_');
            return sb.toString();
        }
    }

    /**
     * A JSON array with one object per record, keyed by the column titles.  Header and footer
     * lines are not written, as they would not be JSON.
     */
    private static class JSONExport extends DataExport {
        JSONExport(Map settings) { super(settings); }

        protected void write(Iterator data, Map columnTitles, OutputStream out) throws Exception {
            String lineBreak = getLineBreak("\n");
            List[] rowsHolder = new List[1];
            if (needsRowsForColumns(columnTitles)) {
                rowsHolder[0] = drain(data);
                data = rowsHolder[0].iterator();
            }
            List columns = resolveColumns(columnTitles, rowsHolder);
            List keys = new ArrayList();
            for (int c = 0; c < columns.size(); c++) {
                keys.add(quote(getFieldTitle((String)columns.get(c), columnTitles)));
            }

            Writer writer = openWriter(out);
            writer.write("[");
            boolean first = true;
            while (data.hasNext()) {
                Map record = toRecord(data.next(), columns);
                if (record == null) continue;
                writer.write(first ? lineBreak : "," + lineBreak);
                first = false;
                writer.write("{");
                for (int c = 0; c < columns.size(); c++) {
                    if (c > 0) writer.write(",");
                    String column = (String)columns.get(c);
                    writer.write((String)keys.get(c));
                    writer.write(":");
                    writeValue(writer, column, record.get(column));
                }
                writer.write("}");
            }
            writer.write(lineBreak + "]" + lineBreak);
            writer.flush();
        }

        private void writeValue(Writer writer, String column, Object value) throws IOException {
            if (value instanceof Object[]) value = java.util.Arrays.asList((Object[])value);
            if (value == null) {
                writer.write("null");
            } else if (value instanceof Boolean) {
                writer.write(value.toString());
            } else if (value instanceof Number) {
                double d = ((Number)value).doubleValue();
                if (Double.isNaN(d) || Double.isInfinite(d)) writer.write("null");
                else writer.write(formatValue(column, value));
            } else if (value instanceof Map) {
                Map map = (Map)value;
                writer.write("{");
                boolean first = true;
                for (Iterator i = map.keySet().iterator(); i.hasNext(); ) {
                    Object key = i.next();
                    if (!first) writer.write(",");
                    first = false;
                    writer.write(quote(String.valueOf(key)));
                    writer.write(":");
                    writeValue(writer, String.valueOf(key), map.get(key));
                }
                writer.write("}");
            } else if (value instanceof Collection) {
                writer.write("[");
                boolean first = true;
                for (Iterator i = ((Collection)value).iterator(); i.hasNext(); ) {
                    if (!first) writer.write(",");
                    first = false;
                    writeValue(writer, column, i.next());
                }
                writer.write("]");
            } else {
                writer.write(quote(formatValue(column, value)));
            }
        }

        /** A JSON string literal. */
        private static String quote(String value) {
            StringBuilder sb = new StringBuilder(value.length() + 2).append('"');
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                switch (c) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    case '\b': sb.append("\\b"); break;
                    case '\f': sb.append("\\f"); break;
                    default:
                        if (c < 0x20 || c == '\u2028' || c == '\u2029' || c == '<') {
                            sb.append(String.format("\\u%04x", (int)c));
                        } else {
                            sb.append(c);
                        }
                }
            }
            return sb.append('"').toString();
        }
    }

    /** Excel 97 (.xls, at most 65,536 rows) or Excel 2007 (.xlsx) through ExcelDataExport. */
    private static class ExcelExport extends DataExport {
        private boolean xlsx;

        ExcelExport(Map settings, boolean xlsx) {
            super(settings);
            this.xlsx = xlsx;
        }

        protected void write(Iterator data, Map columnTitles, OutputStream out) throws Exception {
            List rows = drain(data);
            List[] rowsHolder = new List[] { rows };
            List columns = resolveColumns(columnTitles, rowsHolder);
            order = columns;
            Map columnRemap = new LinkedHashMap();
            for (Iterator i = columns.iterator(); i.hasNext(); ) {
                String column = (String)i.next();
                columnRemap.put(column, getFieldTitle(column, columnTitles));
            }
            new ExcelDataExport().export(this, xlsx, rows, columnRemap, null, null, out, null, settings, dataSource);
        }
    }
}
