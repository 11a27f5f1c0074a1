/*
 * Turns an export model into an Excel workbook: an optional cover sheet with the report title,
 * generation time, applied filters and hyperlinks to every data sheet, followed by one data sheet
 * per component. buildWorkbook first reserves unique sheet names for all components, then draws
 * the cover, then calls writeComponentSheet for each component in model order. Each component's
 * rows come either from the model itself or from a server fetch run under the caller's RPCManager
 * and capped by resolveMaxExportRows. The droppedFields field carries state from serverFetch to
 * writeComponentSheet for the component being written, so components must be processed one at a
 * time.
 */
package com.belvenix.rpc;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.SummaryFunctionType;
import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Builds a workbook with an optional cover sheet plus one sheet per component.
 * Each component sheet is written via {@link ExcelDataExport#writeSheet}; number
 * formats ride on a DataSource built once per component.
 *
 * <p>The enclosing {@link RPCManager} is passed to each component's server fetch
 * so that the fetch inherits the caller's template context; see {@link #serverFetch}.
 */
public class MultiSheetDataExport {

    /**
     * Used only to warn about summary function names that toSummaryFunctions cannot map.
     */
    private static Logger log = new Logger(MultiSheetDataExport.class.getName());

    /**
     * Default row cap when neither {@code Config export.maxRows} nor a DataSource's per-DS {@code maxExportRows} declare a valid value.
     */
    public static final int DEFAULT_MAX_EXPORT_ROWS = 100000;

    /**
     * Thrown when a server-side fetch breaches the configured {@code maxExportRows}.
     * <p>
     * Client-supplied rows (the {@code rows:} entry of a component) are not checked against the cap.
     */
    public static class ExportSizeExceededException extends Exception {
        public ExportSizeExceededException(String message) {
            super(message);
        }
    }

    /**
     * Replaced on every buildWorkbook call; the cover styles below are created from it, and POI
     * styles cannot be applied to cells of a different workbook.
     */
    private Workbook wb;
    private CellStyle headerStyle;
    private CellStyle titleStyle;
    private CellStyle wrapStyle;
    private CellStyle linkStyle;
    /**
     * Holds lower-cased names so the uniqueness check in safeSheetName ignores case, matching
     * Excel's rule that sheet names differ by more than case. It is never cleared, so names
     * accumulate if one instance builds several workbooks.
     */
    private final Set<String> usedSheetNames = new HashSet<String>();
    /**
     * Creates the workbook and also writes every component sheet, so component sheets share the
     * workbook and its styles with the cover.
     */
    private ExcelDataExport engine;

    /**
     * Fields the last server fetch reported as dropped. Reset by {@link #resolveRows},
     * set by {@link #serverFetch}, and used to remove those columns from the sheet.
     */
    private List droppedFields;

    /**
     * Build the multi-sheet workbook.
     *
     * @param model The export model, holding a {@code report} map and a {@code components} list.
     * @param rpc The enclosing {@link RPCManager} for this export op; each
     *     component's {@link com.belvenix.datasource.DSRequest} inherits its
     *     template context.
     */
    public Workbook buildWorkbook(Map model, RPCManager rpc) throws Exception {
        this.engine = new ExcelDataExport();
        // initCoverStyles must run after this assignment because it builds its styles from wb.
        this.wb = engine.createWorkbook(true, new HashMap(), true);
        initCoverStyles();

        Map report = asMap(model.get("report"));
        List components = asList(model.get("components"));

        // When true, no cover sheet is made and the workbook holds only the component sheets.
        boolean singleComponent = boolTrue(report.get("singleComponent"));
        // The cover claims its name before any component does, so a component titled "Report"
        // becomes "Report (2)" rather than displacing the cover.
        String coverName = singleComponent ? null : safeSheetName("Report", 0);

        // Reserve sheet names and titles up front so the cover sheet can list and link them.
        List sheetNames = new ArrayList();
        List fullTitles = new ArrayList();
        // First pass only: names are reserved here so the cover can link to them, while the sheets
        // themselves are created by the final loop, which relies on sheetNames keeping the same
        // index order as components.
        for (int ci = 0; ci < components.size(); ci++) {
            Map comp = asMap(components.get(ci));
            // Prefer the component's title, then its type.
            String rawTitle = firstNonEmpty(str(comp.get("title"), null), str(comp.get("type"), null), "Component " + (ci + 1));
            fullTitles.add(rawTitle);
            // The title is kept untruncated in fullTitles for display, while the sheet name may be
            // cleaned, cut to 31 characters or suffixed.
            sheetNames.add(safeSheetName(rawTitle, ci + 1));
        }

        if (coverName != null) {
            Sheet cover = wb.createSheet(coverName);
            // r is the next free row index; each bare r++ below leaves a blank spacer row, giving
            // title on row 0, "Generated" on row 2 and the filter header on row 4.
            int r = 0;
            Cell tc = cover.createRow(r++).createCell(0);
            tc.setCellValue(str(report.get("title"), "Report"));
            tc.setCellStyle(titleStyle);
            r++;

            Row gr = cover.createRow(r++);
            gr.createCell(0).setCellValue("Generated");
            // Date.toString renders in the server JVM's default time zone and is stored as text,
            // not as an Excel date.
            gr.createCell(1).setCellValue(new Date().toString());
            r++;

            // Each label may be supplied by the client; the English literal is used whenever a
            // label key is missing.
            Map labels = asMap(report.get("labels"));
            List filters = asList(report.get("filters"));
            Row fh = cover.createRow(r++);
            Cell fhc = fh.createCell(0);
            fhc.setCellValue(str(labels.get("filtersApplied"), "Filters applied"));
            fhc.setCellStyle(headerStyle);
            Cell chc = fh.createCell(1);
            chc.setCellValue(str(labels.get("condition"), "Condition"));
            chc.setCellStyle(headerStyle);
            Cell ahc = fh.createCell(2);
            ahc.setCellValue(str(labels.get("appliesTo"), "Applies to"));
            ahc.setCellStyle(headerStyle);

            if (filters.isEmpty()) {
                cover.createRow(r++).createCell(0).setCellValue(str(labels.get("noFiltersApplied"), "No filters applied"));
            } else {
                for (int fi = 0; fi < filters.size(); fi++) {
                    Map f = asMap(filters.get(fi));
                    Row fr = cover.createRow(r++);
                    fr.createCell(0).setCellValue(str(f.get("title"), ""));
                    Cell cc = fr.createCell(1);
                    cc.setCellValue(str(f.get("condition"), ""));
                    cc.setCellStyle(wrapStyle);
                    // Continuation rows keep an empty Applies-to cell.
                    if (Boolean.TRUE.equals(f.get("continuation"))) {
                        fr.createCell(2).setCellValue("");
                    } else {
                        List applies = asList(f.get("appliesTo"));
                        String appliesText;
                        if (applies.isEmpty()) {
                            appliesText = str(labels.get("allSheets"), "All sheets");
                        } else {
                            StringBuilder sb = new StringBuilder();
                            for (int ai = 0; ai < applies.size(); ai++) {
                                Object idxObj = applies.get(ai);
                                if (!(idxObj instanceof Number)) continue;
                                int idx = ((Number) idxObj).intValue();
                                if (idx < 0 || idx >= fullTitles.size()) continue;
                                if (sb.length() > 0) sb.append(", ");
                                sb.append(fullTitles.get(idx));
                            }
                            appliesText = sb.toString();
                        }
                        fr.createCell(2).setCellValue(appliesText);
                    }
                }
            }
            r++;

            Cell ihc = cover.createRow(r++).createCell(0);
            ihc.setCellValue("Sheets in this workbook");
            ihc.setCellStyle(headerStyle);

            // The link text is the full title while the link target is the possibly shortened
            // sheet name, so both lists must stay index-aligned.
            for (int si = 0; si < sheetNames.size(); si++) {
                Cell snc = cover.createRow(r++).createCell(0);
                snc.setCellValue((String) fullTitles.get(si));
                Hyperlink link = wb.getCreationHelper().createHyperlink(HyperlinkType.DOCUMENT);
                // Excel DOCUMENT-type hyperlinks need a cell reference; use 'Sheet Name'!A1.
                // Wrapping the sheet name in single quotes preserves spaces and special characters.
                link.setAddress("'" + ((String) sheetNames.get(si)).replace("'", "''") + "'!A1");
                snc.setHyperlink(link);
                snc.setCellStyle(linkStyle);
            }

            safeAutoSize(cover, 0);
            safeAutoSize(cover, 1);
            safeAutoSize(cover, 2);
            // Column width is measured in 1/256ths of a character, so this caps the wrapped
            // Condition column at about 80 characters after auto-sizing.
            int maxConditionWidth = 256 * 80;
            if (cover.getColumnWidth(1) > maxConditionWidth) {
                cover.setColumnWidth(1, maxConditionWidth);
            }
        }

        // Component sheets are created after the cover, so the cover is the first tab when
        // present.
        for (int ci = 0; ci < components.size(); ci++) {
            writeComponentSheet((String) sheetNames.get(ci), asMap(components.get(ci)), rpc);
        }

        return this.wb;
    }

    /** Minimal error workbook surfacing a failure message to the user. */
    public Workbook buildErrorWorkbook(String message) {
        // Uses its own XSSFWorkbook, independent of wb and engine, so it can be called even when
        // buildWorkbook failed partway.
        Workbook ewb = new XSSFWorkbook();
        Sheet s = ewb.createSheet("Export Error");
        s.createRow(0).createCell(0).setCellValue(message == null ? "Export failed." : message);
        return ewb;
    }

    private void writeComponentSheet(String sheetName, Map comp, RPCManager rpc) throws Exception {
        List fields = asList(comp.get("fields"));

        // Must run before the dropped-field filter below, because it is what sets droppedFields
        // for this component.
        List rows = resolveRows(comp, rpc);

        // Materialize derived columns.
        // sourceField: copy the source column value into the field's name.
        // valueMap: replace the source value with the mapped display string.
        List derivedCols = new ArrayList();
        // A field is derived when it has a sourceField, a valueMap or both; a valueMap without
        // sourceField rewrites the field's own column in place.
        for (int fi = 0; fi < fields.size(); fi++) {
            Map f = asMap(fields.get(fi));
            if (f.get("sourceField") != null || f.get("valueMap") != null) derivedCols.add(f);
        }
        if (!derivedCols.isEmpty()) {
            for (Object rowObj : rows) {
                if (!(rowObj instanceof Map)) continue;
                Map row = (Map) rowObj;
                // Stage-then-commit so a column reading another derived column always sees its original source value,
                // regardless of declaration order (and a valueMap can't redirect a sibling column's input).
                Map staged = new HashMap();
                for (Iterator it = derivedCols.iterator(); it.hasNext();) {
                    Map f = (Map) it.next();
                    String name = str(f.get("name"), null);
                    if (name == null) continue;
                    String source = str(f.get("sourceField"), name);
                    Object val = row.get(source);
                    Map vm = asMap(f.get("valueMap"));
                    if (val != null && !vm.isEmpty()) {
                        Object mapped = vm.get(String.valueOf(val));
                        if (mapped != null) val = mapped;
                    }
                    staged.put(name, val);
                }
                // Client-supplied rows are the model's own maps, so these writes modify the
                // caller's data.
                row.putAll(staged);
            }
        }

        // Drop the columns the server fetch reported as dropped. droppedFields
        // is null for client-supplied rows, in which case no columns are removed.
        if (droppedFields != null && !droppedFields.isEmpty()) {
            // Copied so the iterator removal below does not shrink the model's fields list.
            fields = new ArrayList(fields);
            for (Iterator it = fields.iterator(); it.hasNext();) {
                Map f = asMap(it.next());
                // Match on both name and sourceField.
                if (droppedFields.contains(str(f.get("name"), null)) || droppedFields.contains(str(f.get("sourceField"), null))) it.remove();
            }
        }

        // Build column order plus title-by-name lookup; column order follows the declared fields array.
        List order = new ArrayList();
        Map columnRemap = new HashMap();
        for (int fi = 0; fi < fields.size(); fi++) {
            Map f = asMap(fields.get(fi));
            // The "col" + index fallback must match the one in buildFormatDataSource so
            // exportFields names line up with the format DataSource's field names.
            String name = firstNonEmpty(str(f.get("name"), null), "col" + fi);
            order.add(name);
            // Column headers use field titles, falling back to the name.
            columnRemap.put(name, firstNonEmpty(str(f.get("title"), null), name));
        }

        DataSource fmtDS = buildFormatDataSource(fields);

        Map settings = new HashMap();
        settings.put("exportAs", "ooxml");
        settings.put("exportFields", order);
        settings.put("dataSource", fmtDS);
        DataExport export = DataExport.getDataExport(settings, null);

        // A caption, when set, occupies rows 0..(K-1) and the data header shifts to row K. Freeze at K+1 so caption + header stay
        // pinned together; the autofilter range starts at K to exclude the caption band.
        String caption = str(comp.get("caption"), null);
        Sheet sheet = engine.writeSheet(wb, sheetName, export, true, rows.iterator(), columnRemap, settings, fmtDS, caption);
        // Example: a two-line caption gives captionRows = 2, so the header sits on row 2, the
        // freeze pane keeps rows 0–2 visible, and with 10 rows the autofilter spans rows 2–12.
        int captionRows = ExcelDataExport.captionLines(caption).size();
        sheet.createFreezePane(0, captionRows + 1);
        // Skipped when there are no fields or rows, since fields.size() - 1 would otherwise give a
        // column range ending at -1.
        if (!fields.isEmpty() && !rows.isEmpty()) {
            sheet.setAutoFilter(new CellRangeAddress(captionRows, captionRows + rows.size(), 0, fields.size() - 1));
        }
    }

    /**
     * Build a {@link DataSource} whose fields carry an Excel {@code exportFormat}
     * derived from each field's {@code format}.
     */
    private DataSource buildFormatDataSource(List fields) throws Exception {
        Map cfg = new HashMap();
        cfg.put("ID", "isc_multiSheetExportFmt");
        List<Map> fieldDefs = new ArrayList();
        // Receives the list after dropped fields were removed, so its field set matches the
        // exportFields order built by the caller.
        for (int fi = 0; fi < fields.size(); fi++) {
            Map f = asMap(fields.get(fi));
            String name = firstNonEmpty(str(f.get("name"), null), "col" + fi);
            Map fd = new HashMap();
            fd.put("name", name);
            String type = str(f.get("type"), null);
            if (type != null) fd.put("type", type);
            Object title = f.get("title");
            if (title != null) fd.put("title", title);
            // Only formats with an Excel equivalent get an exportFormat; other fields are left without one.
            String pattern = excelPatternFor(str(f.get("format"), null));
            if (pattern != null) fd.put("exportFormat", pattern);
            fieldDefs.add(fd);
        }
        cfg.put("fields", fieldDefs);
        return DataSource.fromConfig(cfg, null);
    }

    /**
     * Map a MultiSheet client format value to an Excel XLSX number-format code, or null when the format has no server-realisable match.
     */
    private static String excelPatternFor(String fmt) {
        if (fmt == null) return null;
        // Example: 0.125 displays as 12.5%; "integer" shows 1234.6 as 1,235; "currency" shows two
        // decimals with grouping but no symbol.
        if ("percent".equals(fmt)) return "0.0%"; // fraction × 100 + '%'
        if ("integer".equals(fmt)) return "#,##0"; // fixed zero decimals + group
        if ("currency".equals(fmt)) return "#,##0.00"; // currency-symbol-free approximation
        return null;
    }

    // Client-supplied rows take precedence; otherwise run the component's server fetch, if any.
    private List resolveRows(Map comp, RPCManager rpc) throws Exception {
        // Reset per component so a previous component's dropped list never applies to client rows
        // or to a component without a fetch.
        droppedFields = null;

        Object clientRows = comp.get("rows");
        // Any List under "rows" wins even when a fetch is also configured, and an empty list
        // yields an empty sheet.
        if (clientRows instanceof List) return (List) clientRows;

        Map fetch = asMap(comp.get("fetch"));
        // No fetch map means no rows; droppedFields stays null.
        if (fetch.isEmpty()) return new ArrayList();

        return serverFetch(fetch, rpc);
    }

    private List serverFetch(Map fetch, RPCManager rpc) throws Exception {
        String dsName = str(fetch.get("dataSource"), null);
        // Without a DataSource name no request is made and the sheet gets only a header.
        if (dsName == null) return new ArrayList();

        DSRequest req = new DSRequest(dsName, "fetch", rpc);
        // Forward the caller's template context into the secondary request.
        req.inheritTemplateContext(rpc);
        // Run the fetch as a client request.
        req.setClientRequest(true);

        Object criteria = fetch.get("criteria");
        if (criteria != null) req.setCriteria(criteria);
        Object beforeCriteria = fetch.get("beforeCriteria");
        if (beforeCriteria instanceof Map) req.setBeforeCriteria((Map) beforeCriteria);
        Object afterCriteria = fetch.get("afterCriteria");
        if (afterCriteria instanceof Map) req.setAfterCriteria((Map) afterCriteria);
        Object sortBy = fetch.get("sortBy");
        if (sortBy != null) req.setSortBy(sortBy);
        String operationId = str(fetch.get("operationId"), null);
        if (operationId != null) req.setOperationId(operationId);
        // A single non-list groupBy value such as "region" is wrapped as a one-element list.
        List groupBy = toStringList(fetch.get("groupBy"));
        if (groupBy != null && !groupBy.isEmpty()) req.setGroupBy(groupBy);
        Map summaries = toSummaryFunctions(fetch.get("summaryFunctions"));
        if (summaries != null && !summaries.isEmpty()) req.setSummaryFunctions(summaries);
        String additionalOutputs = str(fetch.get("additionalOutputs"), null);
        if (additionalOutputs != null) {
            // Client additionalOutputs are forwarded unless the property is present and not true;
            // an absent property allows them.
            Object allow = Config.getProperty("datasource.allowClientAdditionalOutputs");
            if (allow == null || boolTrue(allow)) {
                req.setParameter("additionalOutputs", additionalOutputs);
            }
        }

        // Server-side safety cap. recordLimit is honored only when tighter than the effective max.
        int cap = resolveMaxExportRows(req.getDataSource(), dsName);
        Integer recordLimit = toInt(fetch.get("recordLimit"));
        // Example: with cap 100000 and recordLimit 500, rowWindow is 500 and the fetch asks for up
        // to 501 rows; a recordLimit of 200000 is ignored and the cap applies.
        int rowWindow = (recordLimit != null && recordLimit.intValue() < cap) ? recordLimit.intValue() : cap;
        // Fetch one row past the window so a result over the cap can be detected.
        req.setStartRow(0L);
        req.setEndRow(rowWindow + 1);

        DSResponse resp = req.execute();
        List data = resp.getDataList();
        if (data == null) data = new ArrayList();

        // Trim to recordLimit when the fetch returned more rows than that.
        if (recordLimit != null && data.size() > recordLimit.intValue()) {
            // With recordLimit set, the extra probe row is trimmed here, so the size check below
            // can only fail when no tighter recordLimit was given. The copy detaches the result
            // from the response's list.
            data = new ArrayList(data.subList(0, recordLimit.intValue()));
        }

        // Example: with no recordLimit and cap 100000, a fetch returning 100001 rows throws here
        // and the whole export is aborted instead of silently truncated.
        if (data.size() > cap) {
            throw new ExportSizeExceededException("Export exceeds the configured maximum of " + cap + " rows for DataSource '" + dsName
                    + "'.  Narrow the report's filter criteria, or raise the maxExportRows limit for this export.");
        }

        // Remember the fields the request dropped and remove them from the rows.
        droppedFields = req.getDroppedFields();

        if (droppedFields != null) {
            // Non-Map rows are passed through untouched; every Map row loses the dropped keys so
            // their values cannot reach the sheet.
            for (Object rowObj : data) {
                if (rowObj instanceof Map) {
                    for (Object df : droppedFields) {
                        ((Map) rowObj).remove(df);
                    }
                }
            }
        }

        return data;
    }

    /**
     * Resolve the effective row cap for a server-side fetch.
     * <p>
     * Precedence: per-DS {@code maxExportRows} (DataSource config) → global {@code export.maxRows}
     * (Config) → {@link #DEFAULT_MAX_EXPORT_ROWS} constant. Non-positive or unparseable values fall through to the next layer.
     */
    public int resolveMaxExportRows(DataSource ds, String dsName) {
        // Example: a per-DS value of "0" or "abc" falls through to export.maxRows, and if that is
        // also missing or invalid the result is 100000.
        if (ds != null && ds.getConfig() != null) {
            Integer perDS = toInt(ds.getConfig().get("maxExportRows"));
            if (perDS != null && perDS.intValue() > 0) return perDS.intValue();
        }
        Integer global = toInt(Config.getProperty("export.maxRows"));
        if (global != null && global.intValue() > 0) return global.intValue();
        return DEFAULT_MAX_EXPORT_ROWS;
    }

    /**
     * These styles are used only by the cover sheet; component sheets are styled by the engine.
     */
    private void initCoverStyles() {
        headerStyle = wb.createCellStyle();
        Font headerFont = wb.createFont();
        headerFont.setBold(true);
        headerStyle.setFont(headerFont);
        headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        titleStyle = wb.createCellStyle();
        Font titleFont = wb.createFont();
        titleFont.setBold(true);
        titleFont.setFontHeightInPoints((short) 16);
        titleStyle.setFont(titleFont);

        wrapStyle = wb.createCellStyle();
        wrapStyle.setWrapText(true);

        linkStyle = wb.createCellStyle();
        Font linkFont = wb.createFont();
        linkFont.setUnderline(Font.U_SINGLE);
        linkFont.setColor(IndexedColors.BLUE.getIndex());
        linkStyle.setFont(linkFont);
    }

    private String safeSheetName(String rawName, int idx) {
        // A blank or null name becomes "Sheet" plus idx; surrounding whitespace is trimmed.
        String n = (rawName == null || rawName.trim().isEmpty()) ? ("Sheet" + idx) : rawName.trim();
        // Replaces the characters Excel forbids in sheet names with spaces.
        n = n.replaceAll("[\\[\\]\\:\\*\\?\\/\\\\]", " ");
        // 31 characters is Excel's sheet name length limit.
        if (n.length() > 31) n = n.substring(0, 31);
        String base = n;
        int suffix = 2;
        // Example: a second "Sales" becomes "Sales (2)", a third "Sales (3)". For a 31-character
        // base, the tail " (2)" takes 4 characters, so only the first 27 of the base are kept.
        while (usedSheetNames.contains(n.toLowerCase())) {
            String tail = " (" + (suffix++) + ")";
            int keep = Math.min(base.length(), 31 - tail.length());
            n = base.substring(0, keep) + tail;
        }
        usedSheetNames.add(n.toLowerCase());
        return n;
    }

    private void safeAutoSize(Sheet sheet, int col) {
        try {
            // Streaming sheets must have a column registered for tracking before autoSizeColumn
            // can measure it.
            if (sheet instanceof SXSSFSheet) {
                ((SXSSFSheet) sheet).trackColumnForAutoSizing(col);
            }
            sheet.autoSizeColumn(col);
        } catch (Throwable ignored) {
        }
    }

    private static Map asMap(Object o) {
        // Returns an empty map for null or non-map input, so callers can chain get calls without
        // null checks.
        return (o instanceof Map) ? (Map) o : new HashMap();
    }

    private static List asList(Object o) {
        return (o instanceof List) ? (List) o : new ArrayList();
    }

    private static String str(Object o, String dflt) {
        return o == null ? dflt : o.toString();
    }

    private static String str(Object o) {
        return str(o, null);
    }

    private static boolean boolTrue(Object o) {
        // Accepts a Boolean or any value whose string form is exactly "true"; "TRUE" and "yes"
        // count as false.
        return o instanceof Boolean ? ((Boolean) o).booleanValue() : "true".equals(str(o, null));
    }

    private static String firstNonEmpty(String... vals) {
        for (String v : vals) {
            if (v != null && !v.trim().isEmpty()) return v;
        }
        // Returns an empty string, not null, when every value is null or blank.
        return "";
    }

    private static Integer toInt(Object o) {
        if (o == null) return null;
        // Numbers are truncated toward zero by intValue, so 2.9 becomes 2; strings are trimmed and
        // parsed, and unparseable text yields null.
        if (o instanceof Number) return Integer.valueOf(((Number) o).intValue());
        try {
            return Integer.valueOf(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static List<String> toStringList(Object o) {
        if (o == null) return null;
        List<String> out = new ArrayList<String>();
        if (o instanceof List) {
            // Null list entries are dropped rather than converted to the string "null".
            for (Object e : (List) o) if (e != null) out.add(e.toString());
        } else {
            out.add(o.toString());
        }
        return out;
    }

    private static Map<String, SummaryFunctionType> toSummaryFunctions(Object o) {
        // Returns null for non-map input, which serverFetch treats the same as an empty map and
        // skips setSummaryFunctions.
        if (!(o instanceof Map)) return null;
        Map<String, SummaryFunctionType> out = new HashMap<String, SummaryFunctionType>();
        Map in = (Map) o;
        for (Object k : in.keySet()) {
            SummaryFunctionType fn = summaryFunctionFor(str(in.get(k), null));
            if (fn != null) out.put(k.toString(), fn);
            else log.warn("Ignoring unsupported summary function '" + in.get(k) + "' for field '" + k + "' in export fetch.");
        }
        return out;
    }

    private static SummaryFunctionType summaryFunctionFor(String fn) {
        if (fn == null) return null;
        // Matching ignores case and surrounding whitespace, so " Average " maps to AVG; unknown
        // names return null and are logged by the caller.
        String f = fn.trim().toLowerCase();
        if (f.equals("sum")) return SummaryFunctionType.SUM;
        if (f.equals("avg") || f.equals("average")) return SummaryFunctionType.AVG;
        if (f.equals("max")) return SummaryFunctionType.MAX;
        if (f.equals("min")) return SummaryFunctionType.MIN;
        if (f.equals("count")) return SummaryFunctionType.COUNT;
        if (f.equals("countdistinct") || f.equals("count_distinct")) return SummaryFunctionType.COUNT_DISTINCT;
        if (f.equals("concat")) return SummaryFunctionType.CONCAT;
        if (f.equals("concatdistinct") || f.equals("concat_distinct")) return SummaryFunctionType.CONCAT_DISTINCT;
        return null;
    }
}
