/*
 * Turns a parsed report model, a report section plus a list of components, into one Excel
 * workbook, fetching rows from DataSources for components that do not carry their own.
 * buildWorkbook first works out every component's title and sheet name. Then, unless the report is
 * single-component, it writes a summary sheet with key figures, filters and a sheet index. Last,
 * it passes each non-key-figure component to writeComponentSheet. That method gets rows through
 * resolveRows, and through serverFetch with a row cap when the rows must be fetched, then has the
 * shared ExcelDataExport engine write the sheet into the same workbook. The steps communicate
 * through instance fields: the workbook, its styles, the set of issued sheet names, the key-figure
 * style cache and the most recent dropped-field list.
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
 * Builds a single .xlsx workbook from a set of report components.
 *
 * <p>Workbook shape: unless the report has a single component, a "Report" summary sheet comes
 * first, holding the report title, the generation time, a key-figure block, the "Filters applied"
 * block and an index of hyperlinks to the component sheets.  Every component that is not a key
 * figure ({@code role == "keyFigure"}) gets a sheet of its own; key figures appear only in the
 * summary sheet's key-figure block.  Sheet names come from the component titles, so they are
 * sanitized to Excel rules, capped at 31 characters and made unique.
 */
public class MultiSheetDataExport {

    /**
     * Static so the static helpers can warn through it too, about unusable number formats and
     * unsupported summary functions.
     */
    private static Logger log = new Logger(MultiSheetDataExport.class.getName());

    /**
     * Last-resort row cap, used when neither the DataSource's maxExportRows nor the global
     * export.maxRows setting yields a positive number.
     */
    public static final int DEFAULT_MAX_EXPORT_ROWS = 100_000;

    /**
     * Replaced on every buildWorkbook call; the cover styles and cached key-figure styles are
     * created inside it and belong to that workbook only.
     */
    private Workbook wb;
    /**
     * Created by initCoverStyles right after the workbook exists, and needed before any
     * summary-sheet cell is styled.
     */
    private CellStyle headerStyle, titleStyle, wrapStyle, linkStyle;
    // Cached key-figure value cell styles, one per distinct number format pattern, so the
    // workbook's cell styles are shared rather than created per key figure.
    private final Map<String, CellStyle> keyFigureStyles = new HashMap<String, CellStyle>();

    /**
     * Holds the lowercased form of every name safeSheetName has issued, the summary sheet's
     * included, so "Sales" and "SALES" count as the same name.
     */
    private final Set<String> usedSheetNames = new HashSet<String>();

    /** Thrown when a fetch exceeds the max-export-row cap. */
    public static class ExportSizeExceededException extends Exception {
        /**
         * Checked, so callers must deal with an oversized export; serverFetch raises it with a
         * message naming the cap and the DataSource.
         */
        public ExportSizeExceededException(String message) { super(message); }
    }

    // The engine that creates the workbook and writes the component data sheets; created per
    // buildWorkbook() call.
    private ExcelDataExport engine;

    // Names of the fields dropped by the most recent serverFetch() (null after resolveRows() for
    // client-supplied rows); writeComponentSheet() prunes them from the field list.
    private List lastDroppedFields;

    /**
     * Build the full workbook from a parsed model.
     *
     * @param rpc the live RPCManager used for server-side fetches
     */
    public Workbook buildWorkbook(Map model, RPCManager rpc) throws Exception {
        // A fresh engine per call; this same engine later writes every component sheet into wb, so
        // summary and data sheets end up in one workbook.
        engine = new ExcelDataExport();
        this.wb = engine.createWorkbook(true, new HashMap(), true);
        // Sheet names and cached key-figure styles belong to the previous workbook, if any.
        usedSheetNames.clear();
        keyFigureStyles.clear();
        initCoverStyles();   // this class's own summary-sheet styles

        // Missing or mistyped report and components entries become an empty map or list, so an
        // empty model still yields a workbook with only the summary sheet.
        Map report = asMap(model.get("report"));
        List components = asList(model.get("components"));
        boolean singleComponent = boolTrue(report.get("singleComponent"));

        // --- Pre-compute each component's sheet name and full title first, so the summary sheet
        // can hyperlink to the component sheets.  Key-figure components get no sheet of their own
        // (sheetNames[i] == null).  singleComponent suppresses the summary sheet.
        final String coverName = singleComponent ? null : safeSheetName("Report", 0);
        // Both lists run parallel to components: index i describes components[i], which lets
        // filter appliesTo indexes and the sheet index refer to components by position.
        final List<String> sheetNames = new ArrayList<String>();
        final List<String> fullTitles = new ArrayList<String>();
        for (int ci = 0; ci < components.size(); ci++) {
            Map comp = asMap(components.get(ci));
            // Title falls back to type, then to a 1-based label, so the third component with
            // neither becomes "Component 3"; the raw title is kept for display while the sheet
            // name is sanitized.
            String rawTitle = firstNonEmpty(str(comp.get("title"), null), str(comp.get("type"), null), "Component " + (ci + 1));
            fullTitles.add(rawTitle);
            // The summary sheet claims "Report" first, so when the summary sheet exists a
            // component titled "Report" is named "Report (2)".
            sheetNames.add(isKeyFigure(comp) ? null : safeSheetName(rawTitle, ci + 1));
        }

        // --- Report summary sheet: key-figure block, Filters-applied block, sheet index ---
        if (coverName != null) {
            Sheet cover = wb.createSheet(coverName);
            int r = 0;
            // r is the next row index; createRow(r++) uses and advances it, while a bare r++ skips
            // a row, which shows as a blank spacer.
            Cell tc = cover.createRow(r++).createCell(0);
            tc.setCellValue(str(report.get("title"), "Report"));
            tc.setCellStyle(titleStyle);
            r++; // blank spacer row
            Row gr = cover.createRow(r++);
            gr.createCell(0).setCellValue("Generated");
            // Written as text from Date.toString in the server's default time zone, not as an
            // Excel date cell.
            gr.createCell(1).setCellValue(new Date().toString());
            r++; // blank spacer row

            // labels supplies replacement captions for the fixed texts of the summary blocks; any
            // missing key falls back to the English default given where it is used.
            Map labels = asMap(report.get("labels"));
            // Key-figure block above the filter table; returns the next free row.
            r = writeKeyFigures(cover, r, components, fullTitles, labels);
            // Filters-applied block: Filter / Condition / Applies to.
            List filters = asList(report.get("filters"));
            // The filter table is always written, with a placeholder row when there are no
            // filters.
            Row fh = cover.createRow(r++);
            Cell fhc = fh.createCell(0); fhc.setCellValue(str(labels.get("filtersApplied"), "Filters applied")); fhc.setCellStyle(headerStyle);
            Cell chc = fh.createCell(1); chc.setCellValue(str(labels.get("condition"), "Condition")); chc.setCellStyle(headerStyle);
            Cell ahc = fh.createCell(2); ahc.setCellValue(str(labels.get("appliesTo"), "Applies to")); ahc.setCellStyle(headerStyle);
            if (filters.isEmpty()) {
                cover.createRow(r++).createCell(0).setCellValue(str(labels.get("noFiltersApplied"), "No filters applied"));
            } else {
                for (int fi = 0; fi < filters.size(); fi++) {
                    Map f = asMap(filters.get(fi));
                    Row fr = cover.createRow(r++);
                    fr.createCell(0).setCellValue(str(f.get("title"), ""));
                    Cell cc = fr.createCell(1); cc.setCellValue(str(f.get("condition"), "")); cc.setCellStyle(wrapStyle);
                    // Only a Boolean true marks a continuation; the string "true" does not, unlike
                    // the flags read through boolTrue.
                    if (Boolean.TRUE.equals(f.get("continuation"))) {
                        // Continuation row of the filter above: its Applies-to cell stays blank.
                        fr.createCell(2).setCellValue("");
                    } else {
                        // "Applies to" lists the full titles of the components the filter reaches
                        // (an empty list means all sheets).
                        List applies = asList(f.get("appliesTo"));
                        String appliesText;
                        // An empty appliesTo means all sheets, whereas a non-empty list whose
                        // entries are all skipped yields an empty cell.
                        if (applies.isEmpty()) {
                            appliesText = str(labels.get("allSheets"), "All sheets");
                        } else {
                            StringBuilder sb = new StringBuilder();
                            for (int ai = 0; ai < applies.size(); ai++) {
                                // Entries are component indexes into fullTitles, key figures
                                // included; non-numbers and out-of-range indexes are skipped.
                                // Example: [0, 2, 9] with titles Sales, Revenue, Costs gives
                                // "Sales, Costs".
                                Object idxObj = applies.get(ai);
                                if (!(idxObj instanceof Number)) continue;
                                int idx = ((Number) idxObj).intValue();
                                if (idx >= 0 && idx < fullTitles.size()) {
                                    if (sb.length() > 0) sb.append(", ");
                                    sb.append(fullTitles.get(idx));
                                }
                            }
                            appliesText = sb.toString();
                        }
                        fr.createCell(2).setCellValue(appliesText);
                    }
                }
            }
            r++; // blank spacer row
            // Sheet index as clickable hyperlinks to each sheet tab, full title shown
            // (key-figure components have no sheet).  Omitted when there are no sheets to list.
            boolean hasSheets = false;
            // If every component is a key figure, no name is non-null and the index, header
            // included, is left out.
            for (int si = 0; si < sheetNames.size(); si++) { if (sheetNames.get(si) != null) { hasSheets = true; break; } }
            if (hasSheets) {
                Cell ihc = cover.createRow(r++).createCell(0); ihc.setCellValue("Sheets in this workbook"); ihc.setCellStyle(headerStyle);
                for (int si = 0; si < sheetNames.size(); si++) {
                    if (sheetNames.get(si) == null) continue; // key-figure component: has no sheet to link to
                    Cell snc = cover.createRow(r++).createCell(0); snc.setCellValue(fullTitles.get(si));
                    Hyperlink link = wb.getCreationHelper().createHyperlink(HyperlinkType.DOCUMENT);
                    // The sheet name is quoted and inner apostrophes doubled to form an Excel
                    // reference: a sheet named Q1's data links to 'Q1''s data'!A1.
                    link.setAddress("'" + sheetNames.get(si).replace("'", "''") + "'!A1");
                    snc.setHyperlink(link); snc.setCellStyle(linkStyle);
                }
            }
            // Runs after every summary row is written, so the widths account for the title, key
            // figures, filters and index together.
            safeAutoSize(cover, 0);
            safeAutoSize(cover, 1);
            safeAutoSize(cover, 2);
            // Cap the Condition column width: it wraps, so a long condition should not autosize
            // out to one very wide line.
            final int maxConditionWidth = 32 * 640; // 80 characters, in units of 1/256th of a character
            // Only narrows: a Condition column already under the cap keeps its autosized width.
            if (cover.getColumnWidth(1) > maxConditionWidth) {
                cover.setColumnWidth(1, maxConditionWidth);
            }
        }

        // --- Component sheets, written through the ExcelDataExport engine.  Key-figure components
        // contribute no sheet (they are rendered in the summary block above).
        for (int ci = 0; ci < components.size(); ci++) {
            // Uses the same null test as the index above, so every sheet the index links to is
            // actually created.
            if (sheetNames.get(ci) == null) continue; // key-figure component -- no sheet
            // Sheets are created in component order after the summary sheet, so the summary sheet
            // is the first tab.
            writeComponentSheet(sheetNames.get(ci), asMap(components.get(ci)), rpc);
        }

        return wb;
    }

    /**
     * A plain single-sheet workbook carrying an error message, so a failed export still produces
     * a valid .xlsx.
     */
    public Workbook buildErrorWorkbook(String message) {
        // Built apart from wb and the engine, so it can be produced even when buildWorkbook
        // stopped part-way; a null message becomes "Export failed.".
        Workbook ewb = new XSSFWorkbook();
        Sheet s = ewb.createSheet("Export Error");
        s.createRow(0).createCell(0).setCellValue(message == null ? "Export failed." : message);
        return ewb;
    }

    /**
     * Write the key-figure block to the Report summary sheet: a "Key figures" / "Value" /
     * "Calculated as" table with one row per key-figure component (its title, its number and its
     * definition).  Returns the next free row.  A key figure without data ({@code
     * keyFigure.noData} or a non-numeric value) gets a "(no data)" placeholder.  No-op unless a
     * key figure exists.
     */
    private int writeKeyFigures(Sheet cover, int r, List components, List<String> fullTitles, Map labels) {
        // Component indexes rather than maps are kept so fullTitles, parallel to components, can
        // supply each row's title.
        List<Integer> kpiIdx = new ArrayList<Integer>();
        for (int ci = 0; ci < components.size(); ci++) {
            if (isKeyFigure(asMap(components.get(ci)))) kpiIdx.add(Integer.valueOf(ci));
        }
        // With no key figures, r comes back unchanged and nothing is written; otherwise the result
        // is one past the trailing spacer row.
        if (kpiIdx.isEmpty()) return r;

        Row hr = cover.createRow(r++);
        Cell h0 = hr.createCell(0); h0.setCellValue(str(labels.get("keyFigures"), "Key figures")); h0.setCellStyle(headerStyle);
        Cell h1 = hr.createCell(1); h1.setCellValue(str(labels.get("keyFigureValue"), "Value")); h1.setCellStyle(headerStyle);
        Cell h2 = hr.createCell(2); h2.setCellValue(str(labels.get("keyFigureCalculation"), "Calculated as")); h2.setCellStyle(headerStyle);

        for (int k = 0; k < kpiIdx.size(); k++) {
            int ci = kpiIdx.get(k).intValue();
            // A key-figure component lacking a keyFigure map reads every entry as absent, so it
            // gets the no-data placeholder and an empty Calculated-as cell.
            Map kf = asMap(asMap(components.get(ci)).get("keyFigure"));
            Row kr = cover.createRow(r++);
            kr.createCell(0).setCellValue(fullTitles.get(ci));
            Cell vc = kr.createCell(1);
            Object value = kf.get("value");
            // Only a Number counts as data: the string "42" shows the placeholder, and noData set
            // to true overrides even a numeric value.
            if (boolTrue(kf.get("noData")) || !(value instanceof Number)) {
                vc.setCellValue(str(labels.get("noKeyFigureData"), "(no data)"));
            } else {
                // Stored as a double so Excel can compute with it; 1200 becomes 1200.0 and is
                // displayed through the format style when one applies.
                vc.setCellValue(((Number) value).doubleValue());
                // Apply the component's number format pattern, if any, so the cell stays numeric
                // while showing the intended format.
                CellStyle st = keyFigureNumberStyle(str(kf.get("format"), null));
                if (st != null) vc.setCellStyle(st);
            }
            kr.createCell(2).setCellValue(str(kf.get("calculatedAs"), ""));
        }
        return r + 1;                                                      // trailing blank spacer row
    }

    /** A key-figure component contributes no sheet of its own and moves into the Report key-figure block. */
    private static boolean isKeyFigure(Map comp) {
        // Exact, case-sensitive match; any other role, or none, gives the component a sheet of its
        // own.
        return "keyFigure".equals(str(comp.get("role"), null));
    }

    /**
     * The cell style for a key-figure value with the given Excel number format pattern, cached one
     * per pattern.  Returns null for an absent or empty pattern, or one the workbook rejects, so the
     * caller leaves the default style in place.
     */
    private CellStyle keyFigureNumberStyle(String pattern) {
        if (pattern == null || pattern.length() == 0) {
            return null;
        }
        // A hit returns the style made earlier in this workbook for the same pattern, so two key
        // figures formatted "#,##0" share one style.
        CellStyle st = keyFigureStyles.get(pattern);
        if (st == null) {
            // Nothing is cached on failure, so each later key figure with the same pattern repeats
            // the attempt and the warning.
            try {
                st = wb.createCellStyle();
                st.setDataFormat(wb.createDataFormat().getFormat(pattern));
            } catch (Exception e) {
                log.warn("Ignoring unusable key-figure number format '" + pattern + "': " + e);
                return null;
            }
            keyFigureStyles.put(pattern, st);
        }
        return st;
    }

    /**
     * Author one component sheet through the ExcelDataExport engine: resolve the rows, fill in
     * derived / value-mapped columns, prune server-dropped fields, build a throwaway formatting
     * DataSource from the field list and write the sheet in the client-supplied field order with
     * an optional caption above the header.  The caption and header rows are frozen and an
     * autofilter covers the header and data rows.
     */
    private void writeComponentSheet(String sheetName, Map comp, RPCManager rpc) throws Exception {
        List fields = asList(comp.get("fields"));                // [{name,title,type?,format?,valueMap?,sourceField?}]
        // resolveRows also clears or sets lastDroppedFields, which the pruning step below reads,
        // so it has to run first.
        List rows = resolveRows(comp, rpc);                       // client rows, or server-fetched rows

        // Derived / value-mapped columns: each takes the raw value of its sourceField (or of its
        // own name) and, when a valueMap is given, replaces it with the mapped value on a match.
        List<Map> derivedCols = new ArrayList<Map>();
        for (int fi = 0; fi < fields.size(); fi++) {
            Map f = asMap(fields.get(fi));
            // A field counts as derived when it names a sourceField or carries a valueMap; other
            // fields keep whatever the row already holds.
            if (f.get("sourceField") != null || f.get("valueMap") != null) derivedCols.add(f);
        }
        if (!derivedCols.isEmpty()) {
            Iterator ri = rows.iterator();
            while (ri.hasNext()) {
                Object rowObj = ri.next();
                // Rows are updated in place, so client-supplied row maps from the model gain the
                // derived keys; non-map entries are left alone but still counted in the autofilter
                // range.
                if (!(rowObj instanceof Map)) continue;
                Map row = (Map) rowObj;
                // Collect derived values first, then apply, so every derived column reads the raw
                // source value even when another derived column overwrites that field.
                Map<String, Object> staged = new HashMap<String, Object>();
                for (Map f : derivedCols) {
                    String name = str(f.get("name"), null);
                    if (name == null) continue;                   // no target column name -> nothing to write
                    String source = str(f.get("sourceField"), name);
                    Object val = row.get(source);
                    Map vm = asMap(f.get("valueMap"));
                    // The valueMap is keyed by the raw value's string form: an Integer 1 looks up
                    // "1", so with {"1": "Open"} the column gets "Open"; a null or unmatched value
                    // keeps the raw value.
                    Object mapped = (val == null || vm.isEmpty()) ? null : vm.get(String.valueOf(val));
                    staged.put(name, mapped != null ? mapped : val); // mapped on match, raw on no-match
                }
                // Applying after all lookups means a column named status with its own valueMap,
                // and another column sourced from status, both read the original status.
                row.putAll(staged);
            }
        }
        // Drop columns whose field (or source field) the server dropped from the fetch.
        if (lastDroppedFields != null && !lastDroppedFields.isEmpty()) {
            // A column goes when its name or its sourceField is in the dropped list, so a derived
            // column sourced from a dropped field is removed too.
            List<Map> kept = new ArrayList<Map>();
            for (int fi = 0; fi < fields.size(); fi++) {
                Map f = asMap(fields.get(fi));
                if (lastDroppedFields.contains(str(f.get("name"), null))
                        || lastDroppedFields.contains(str(f.get("sourceField"), null))) continue;
                kept.add(f);
            }
            fields = kept;
        }
        // The field name order rides in exportFields; column titles are passed to the engine as a
        // name -> title remap.
        List<String> order = new ArrayList<String>();
        Map<String, String> columnRemap = new HashMap<String, String>();
        for (int fi = 0; fi < fields.size(); fi++) {
            Map f = asMap(fields.get(fi));
            // The "col" + index fallback matches the one in buildFormatDataSource, which walks the
            // same pruned list, so column order and field definitions use the same names.
            String name = firstNonEmpty(str(f.get("name"), null), "col" + fi);
            order.add(name);
            columnRemap.put(name, firstNonEmpty(str(f.get("title"), null), name));
        }

        // Built from the pruned list so the format DataSource and exportFields describe the same
        // columns.
        DataSource fmtDS = buildFormatDataSource(fields);
        Map settings = new HashMap();
        settings.put("exportAs", "ooxml");
        settings.put("exportFields", (Object) order);
        settings.put("dataSource", fmtDS);
        DataExport export = DataExport.getDataExport(settings, null);

        // Optional caption written by the engine above the header row, one sheet row per line.
        String caption = str(comp.get("caption"), null);
        // The engine receives only an iterator, so the rows must be fully prepared before this
        // call, with derived values applied and dropped fields removed.
        Sheet sheet = engine.writeSheet(wb, sheetName, export, true,
                rows.iterator(), columnRemap, (Map) settings, fmtDS, caption);
        // captionRows counts the sheet rows above the header, using the engine's own line split of
        // the caption.
        int captionRows = ExcelDataExport.captionLines(caption).size();
        // Freeze the caption rows and the header row.
        sheet.createFreezePane(0, captionRows + 1);
        // Autofilter over the header and data rows; skipped when there are no columns or no rows.
        if (!fields.isEmpty() && !rows.isEmpty()) {
            // Example: a two-line caption, 3 columns and 10 rows freeze the top 3 rows and filter
            // 0-based rows 2 to 12 over columns 0 to 2, the header followed by 10 data rows.
            sheet.setAutoFilter(new CellRangeAddress(captionRows, captionRows + rows.size(), 0, fields.size() - 1));
        }
    }

    // ---- Data source for engine formatting -----------------------------------------------------
    // A throwaway DataSource built from the component's fields (DataSource.fromConfig), giving the
    // engine each column's name, type, title and, for known format ids, an Excel number pattern.

    private DataSource buildFormatDataSource(List fields) throws Exception {
        // Every component's config uses this same fixed ID; the DataSource instance itself goes
        // into the export settings and to the engine.
        Map cfg = new HashMap();
        cfg.put("ID", "isc_multiSheetExportFmt");
        List<Map> fieldDefs = new ArrayList<Map>();
        for (int fi = 0; fi < fields.size(); fi++) {
            Map f = asMap(fields.get(fi));
            String name = firstNonEmpty(str(f.get("name"), null), "col" + fi);
            Map fd = new HashMap();
            fd.put("name", name);
            // type and title are added only when supplied, so fields without them keep the
            // DataSource defaults, and an unknown format id adds no exportFormat.
            String type = str(f.get("type"), null);
            if (type != null) fd.put("type", type);
            Object title = f.get("title");
            if (title != null) fd.put("title", title);
            // Resolve the field's format id to an Excel pattern used as the column's export format.
            String pattern = excelPatternFor(str(f.get("format"), null));
            if (pattern != null) fd.put("exportFormat", pattern);
            fieldDefs.add(fd);
        }
        cfg.put("fields", fieldDefs);
        return DataSource.fromConfig(cfg, null);
    }

    /**
     * Map a client-supplied number format id to an Excel number-format pattern; any other id
     * yields null, leaving the column's default formatting in force.
     * <ul>
     *   <li>{@code "percent"}  -> {@code 0.0%}</li>
     *   <li>{@code "integer"}  -> {@code #,##0}</li>
     *   <li>{@code "currency"} -> {@code #,##0.00}</li>
     * </ul>
     */
    private static String excelPatternFor(String fmt) {
        // Ids match exactly and case-sensitively, so "Percent" gets no pattern and the column
        // keeps its default formatting.
        if (fmt == null) return null;
        if ("percent".equals(fmt)) return "0.0%";
        if ("integer".equals(fmt)) return "#,##0";
        if ("currency".equals(fmt)) return "#,##0.00";
        return null;
    }

    /**
     * Resolve a component's data rows.  A {@code rows} list is used as-is (client-supplied).  A
     * {@code fetch} descriptor is resolved server-side via
     * {@link #serverFetch(Map, com.belvenix.rpc.RPCManager)}; an absent/empty descriptor yields
     * an empty row set.
     */
    private List resolveRows(Map comp, RPCManager rpc) throws Exception {
        // Cleared first so client rows, or a component without a fetch, never inherit the dropped
        // fields of an earlier component's fetch.
        lastDroppedFields = null;
        Object clientRows = comp.get("rows");
        // Client rows win when both rows and fetch are present, and the list is returned as is, so
        // later steps modify the model's own list.
        if (clientRows instanceof List) return (List) clientRows;
        Map fetch = asMap(comp.get("fetch"));
        if (fetch.isEmpty()) return new ArrayList();
        return serverFetch(fetch, rpc);
    }

    /**
     * Resolve a component's rows server-side with a client-originated DSRequest built from the
     * fetch descriptor (criteria, before/after criteria, sortBy, operationId, groupBy, summary
     * functions, additionalOutputs and recordLimit).  The result is capped at the export-row limit
     * from {@link #resolveMaxExportRows(DataSource, String)}; a larger result throws
     * {@link ExportSizeExceededException}.  Fields the request dropped are stripped from the rows.
     */
    private List serverFetch(Map fetch, RPCManager rpc) throws Exception {
        String dsName = str(fetch.get("dataSource"), null);
        // Without a dataSource name nothing is fetched: the result is empty and lastDroppedFields
        // stays null.
        if (dsName == null) return new ArrayList();

        // Tied to the live rpc and marked as a client request, so the fetch is handled as a client
        // request rather than a server-internal one.
        DSRequest req = new DSRequest(dsName, "fetch", rpc);
        req.inheritTemplateContext(rpc);
        req.setClientRequest(true);

        Object criteria = fetch.get("criteria");
        // criteria is forwarded whatever its shape, while beforeCriteria and afterCriteria are
        // forwarded only when they are maps.
        if (criteria != null) req.setCriteria(criteria);

        Object beforeCriteria = fetch.get("beforeCriteria");
        if (beforeCriteria instanceof Map) req.setBeforeCriteria((Map) beforeCriteria);
        Object afterCriteria = fetch.get("afterCriteria");
        if (afterCriteria instanceof Map) req.setAfterCriteria((Map) afterCriteria);

        Object sortBy = fetch.get("sortBy");
        if (sortBy != null) req.setSortBy(sortBy);

        String operationId = str(fetch.get("operationId"), null);
        if (operationId != null) req.setOperationId(operationId);

        List<String> groupBy = toStringList(fetch.get("groupBy"));
        if (groupBy != null && !groupBy.isEmpty()) req.setGroupBy(groupBy);

        // Unrecognized functions are dropped inside toSummaryFunctions, so a map holding only
        // unrecognized names forwards no summaries.
        Map<String, SummaryFunctionType> summaries = toSummaryFunctions(fetch.get("summaryFunctions"));
        if (summaries != null && !summaries.isEmpty()) req.setSummaryFunctions(summaries);

        // additionalOutputs are forwarded unless datasource.allowClientAdditionalOutputs is set
        // to something other than true.
        String additionalOutputs = str(fetch.get("additionalOutputs"), null);
        if (additionalOutputs != null) {
            Object allow = Config.getProperty("datasource.allowClientAdditionalOutputs");
            // boolTrue accepts Boolean true or the exact string "true"; any other configured
            // value, such as "yes" or "false", stops the forwarding.
            if (allow == null || boolTrue(allow)) {
                req.setParameter("additionalOutputs", additionalOutputs);
            }
        }

        // The row window is the descriptor's recordLimit when it is below the export cap,
        // otherwise the cap itself.
        int maxExportRows = resolveMaxExportRows(req.getDataSource(), dsName);
        Integer descriptorRecordLimit = toInt(fetch.get("recordLimit"));
        // Example with a cap of 100000: recordLimit 500 gives 500, while recordLimit 200000,
        // 100000 or none gives 100000.
        int effectiveRecordLimit = (descriptorRecordLimit != null && descriptorRecordLimit < maxExportRows)
                ? descriptorRecordLimit
                : maxExportRows;
        // Fetch one row beyond the window so a result over the cap can be detected.
        req.setStartRow(0L);
        // The window ends one past the limit, so one extra row can come back, and that extra row
        // is what reveals a result over the cap.
        req.setEndRow(effectiveRecordLimit + 1);

        DSResponse resp = req.execute();

        List data = resp.getDataList();
        if (data == null) data = new ArrayList();

        // Enforce the descriptor's recordLimit on the returned rows.
        if (descriptorRecordLimit != null && data.size() > descriptorRecordLimit) {
            data = new ArrayList(data.subList(0, descriptorRecordLimit));
        }
        // Reachable only when the window was the cap itself: with a cap of 100000 and 100001 rows
        // returned, the export fails instead of silently truncating.
        if (data.size() > maxExportRows) {
            throw new ExportSizeExceededException("Export exceeds the configured maximum of " + maxExportRows
                    + " rows for DataSource '" + dsName
                    + "'.  Narrow the report's filter criteria, or raise the maxExportRows limit for this export.");
        }

        // Fields the request dropped are stripped from the rows here and pruned from the column
        // list in writeComponentSheet.
        lastDroppedFields = req.getDroppedFields();
        if (lastDroppedFields != null && !lastDroppedFields.isEmpty()) {
            for (Object rowObj : data) {
                if (rowObj instanceof Map) {
                    for (Object df : lastDroppedFields) ((Map) rowObj).remove(df);
                }
            }
        }

        return data;
    }

    /**
     * Resolve the export-row cap for a DataSource: its own positive {@code maxExportRows} property,
     * else a positive global {@code export.maxRows} setting, else {@code DEFAULT_MAX_EXPORT_ROWS}.
     */
    public int resolveMaxExportRows(DataSource ds, String dsName) {
        // Example: a DataSource maxExportRows of "5000" gives 5000; a zero, negative or
        // non-numeric value falls through to export.maxRows, and from there to 100000.
        if (ds != null && ds.getConfig() != null) {
            Integer perDS = toInt(ds.getConfig().get("maxExportRows"));
            if (perDS != null && perDS > 0) return perDS;
        }
        Integer global = toInt(Config.getProperty("export.maxRows"));
        if (global != null && global > 0) return global;
        return DEFAULT_MAX_EXPORT_ROWS;
    }

    // ---- Styles ---------------------------------------------------------------------

    /** Summary-sheet styles only -- the data sheets' styles live in the engine. */
    private void initCoverStyles() {
        // Styles and fonts are created inside wb, so this must run after the workbook exists; the
        // data sheets take their styles from the engine.
        headerStyle = wb.createCellStyle();
        Font headerFont = wb.createFont(); headerFont.setBold(true);
        headerStyle.setFont(headerFont);
        headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        titleStyle = wb.createCellStyle();
        Font titleFont = wb.createFont(); titleFont.setBold(true); titleFont.setFontHeightInPoints((short) 16);
        titleStyle.setFont(titleFont);

        wrapStyle = wb.createCellStyle(); wrapStyle.setWrapText(true);   // Condition cells (multi-line)

        linkStyle = wb.createCellStyle();                                  // sheet-index hyperlinks on the Report sheet
        Font linkFont = wb.createFont(); linkFont.setUnderline(Font.U_SINGLE); linkFont.setColor(IndexedColors.BLUE.getIndex());
        linkStyle.setFont(linkFont);
    }

    // ---- Helpers --------------------------------------------------------------------

    /** Excel sheet-name sanitization: at most 31 chars, no []:*?/\, unique ignoring case. */
    private String safeSheetName(String rawName, int idx) {
        // idx is used only for a blank title, which gives "Sheet4" for idx 4; otherwise the
        // trimmed title is kept.
        String n = (rawName == null || rawName.trim().isEmpty()) ? ("Sheet" + idx) : rawName.trim();
        // Each forbidden character becomes a space, and the result is not trimmed again: "Q1/Q2
        // [draft]" becomes "Q1 Q2  draft ".
        n = n.replaceAll("[\\[\\]\\:\\*\\?\\/\\\\]", " ");
        if (n.length() > 31) n = n.substring(0, 31);
        String base = n; int suffix = 2;
        // Retries with rising suffixes and cuts the base so name plus suffix fits 31 characters: a
        // duplicate 31-character name keeps 27 characters plus " (2)", and a third copy gets "
        // (3)".
        while (usedSheetNames.contains(n.toLowerCase())) {
            String tail = " (" + (suffix++) + ")";
            int keep = Math.min(base.length(), 31 - tail.length());
            n = base.substring(0, keep) + tail;
        }
        usedSheetNames.add(n.toLowerCase());
        return n;
    }

    /** Auto-size a column, first enabling column tracking on a streaming (SXSSF) sheet, which
     *  requires it.  Failures are ignored. */
    private void safeAutoSize(Sheet sheet, int col) {
        try {
            // An SXSSF sheet must track a column before autoSizeColumn can measure it; other sheet
            // types autosize directly.
            if (sheet instanceof SXSSFSheet) {
                ((SXSSFSheet) sheet).trackColumnForAutoSizing(col);
            }
            sheet.autoSizeColumn(col);
        } catch (Throwable t) { /* autoSize is best-effort; leave the column at default width */ }
    }

    /**
     * Any missing or mistyped value becomes a new empty collection, so model lookups never return
     * null; anything written to that collection is not kept.
     */
    private static Map asMap(Object o) { return (o instanceof Map) ? (Map) o : new HashMap(); }
    private static List asList(Object o) { return (o instanceof List) ? (List) o : new ArrayList(); }
    private static String str(Object o, String dflt) { return (o == null) ? dflt : o.toString(); }
    private static String str(Object o) { return str(o, null); }
    /**
     * Case-sensitive: only Boolean true or the string "true" count, so "TRUE" and "yes" are false.
     */
    private static boolean boolTrue(Object o) {
        return (o instanceof Boolean) ? (Boolean) o : "true".equals(str(o, null));
    }
    /**
     * Whitespace-only values are skipped, but the chosen value is returned untrimmed; with nothing
     * usable the result is the empty string.
     */
    private static String firstNonEmpty(String... vals) {
        for (String v : vals) if (v != null && !v.trim().isEmpty()) return v;
        return "";
    }
    /**
     * Numbers are truncated toward zero, so 2.9 gives 2; other values are trimmed and parsed, and
     * unparseable text yields null instead of an exception.
     */
    private static Integer toInt(Object o) {
        if (o == null) return null;
        if (o instanceof Number) return ((Number) o).intValue();
        try { return Integer.parseInt(o.toString().trim()); } catch (NumberFormatException e) { return null; }
    }

    /** Coerce the descriptor's {@code groupBy} (a list of field names or a scalar) to a String
     *  list for DSRequest.setGroupBy; null when absent so no grouping is forwarded. */
    private static List<String> toStringList(Object o) {
        // A scalar becomes a one-element list, so "region" gives [region]; null entries are
        // dropped, so [null] gives an empty list and no grouping.
        if (o == null) return null;
        List<String> out = new ArrayList<String>();
        if (o instanceof List) { for (Object e : ((List) o)) if (e != null) out.add(e.toString()); }
        else out.add(o.toString());
        return out;
    }

    /** Coerce the descriptor's {@code summaryFunctions} (fieldName -> function name) to a
     *  SummaryFunctionType map for DSRequest.setSummaryFunctions; null when not a Map.
     *  Unsupported function names are skipped with a warning. */
    private static Map<String, SummaryFunctionType> toSummaryFunctions(Object o) {
        if (!(o instanceof Map)) return null;
        Map<String, SummaryFunctionType> out = new HashMap<String, SummaryFunctionType>();
        Map in = (Map) o;
        // Keys are field names taken by toString and values are function names, so {"amount":
        // "Average"} gives amount -> AVG.
        for (Object k : in.keySet()) {
            SummaryFunctionType fn = summaryFunctionFor(str(in.get(k), null));
            if (fn != null) {
                out.put(k.toString(), fn);
            } else {
                log.warn("Ignoring unsupported summary function '" + in.get(k)
                        + "' for field '" + k + "' in export fetch.");
            }
        }
        return out;
    }

    /** The SummaryFunctionType for a function name (case-insensitive); null for an unrecognized name. */
    private static SummaryFunctionType summaryFunctionFor(String fn) {
        if (fn == null) return null;
        // Trimmed and lowercased, so " SUM " matches sum; the distinct variants are accepted with
        // or without the underscore.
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
