/*
 * Builds Apache POI spreadsheets from lists of records and writes them out as .xls or .xlsx bytes.
 * Each static exportResultSet entry point makes a fresh instance and passes its arguments on to
 * the full export method. That method calls getExportObject to build the workbook, then
 * writeExportObject to send it to an output stream or a writer. Sheet building runs through
 * createWorkbook and writeSheet, which lay out the caption, title, header-span rows, column
 * headers, typed and styled data cells, and footer. The instance holds the current workbook,
 * caches of styles, fonts, formats and palette colours, and header state shared by writeSheet and
 * the span helpers, so calls on one instance must build one sheet at a time.
 */
package com.belvenix.rpc;

import com.belvenix.base.Base;
import com.belvenix.base.Reflection;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;

/** This utility exports in Excel format - both Excel 2003 (.xls) and Excel 2007 (XLSX) formats are supported.
 */
public class ExcelDataExport extends Base {

    /**
     * Shared by all instances; it logs skipped records, skipped formulas, unknown span fields and
     * the .xls row limit.
     */
    private static Logger log = new Logger(ExcelDataExport.class.getName());
    
    /**
     * Looks the POI Workbook interface up by name at runtime; setExportObject checks a supplied
     * object against the class returned here.
     */
    public static Class getExportObjectType() throws ClassNotFoundException {
		return Reflection.classForName("org.apache.poi.ss.usermodel.Workbook");
    }
    
    /**
     * Each overload makes a new instance, so the workbook, caches and header state of one export
     * never carry over into another. This one writes to a single writer, with no copy writer, user
     * context or DataSource.
     */
    static void exportResultSet(DataExport export, boolean outputExcel2007, List dataRows, Map columnRemap,
								Writer responseWriterStream) 
		throws Exception {
        new ExcelDataExport().export(export, outputExcel2007, dataRows, columnRemap, responseWriterStream, null,
									 null);
    }

    /**
     * Like the simpler writer form, but adds a second writer that receives the same output, plus
     * the user context and the DataSource used to read non-Map records.
     */
    static void exportResultSet(DataExport export, boolean xlsx, List dataRows, Map columnRemap,
								Writer responseWriterStream, Writer inputInfoStream, Map userContext,
								DataSource ds) throws Exception {
        new ExcelDataExport().export(export, xlsx, dataRows, columnRemap, responseWriterStream, inputInfoStream, 
									 userContext, ds);
    }

    /**
     * The fullest static form: the output stream pair receives the file, or the writer pair when
     * responseOutputStream is null.
     */
    static void exportResultSet(DataExport export, boolean outputExcel2007, List dataRows, Map columnRemap,
								Writer responseWriterStream, Writer inputInfoStream, 
                                OutputStream responseOutputStream, OutputStream inputInfoOutputStream,
                                Map userContext, DataSource ds) 
		throws Exception {
		new ExcelDataExport().export(export, outputExcel2007, dataRows, columnRemap, responseWriterStream,
									 inputInfoStream, responseOutputStream, inputInfoOutputStream, 
									 userContext, ds); 
	}

	/**
	 * Stream-only form with no user context or DataSource, so settings come from an empty map and
	 * non-Map records are skipped with a warning.
	 */
	public static void exportResultSet(DataExport export, boolean outputExcel2007, List dataRows, Map columnRemap,
								OutputStream responseOutputStream) 
		throws Exception {
		new ExcelDataExport().export(export, outputExcel2007, dataRows, columnRemap, responseOutputStream, 
                                     null, null);
	}

    /**
     * Passes null writers, so writeExportObject takes the output-stream branch.
     */
    void export(DataExport export, boolean outputExcel2007, List dataRows, Map columnRemap,
								OutputStream responseOutputStream, Map userContext, DataSource ds) throws Exception {
        export(export, outputExcel2007, dataRows, columnRemap, null, null, responseOutputStream, null, userContext, 
			   ds);
    }
    
    /**
     * Passes null output streams, so writeExportObject takes the writer branch and
     * responseWriterStream must not be null.
     */
    void export(DataExport export, boolean outputExcel2007, List dataRows, Map columnRemap,
			    Writer responseWriterStream, Map userContext, DataSource ds) throws Exception {
        export(export, outputExcel2007, dataRows, columnRemap, responseWriterStream, null, null, null, userContext, 
			   ds);
    }
    
 	/**
 	 * Writer form with an optional copy writer; inputInfoStream may be null.
 	 */
 	void export(DataExport export, boolean outputExcel2007, List dataRows, Map columnRemap,
		        Writer responseWriterStream, Writer inputInfoStream, Map userContext, DataSource ds) throws Exception {
 		export(export, outputExcel2007, dataRows, columnRemap, responseWriterStream, inputInfoStream, 
			   null, null, userContext, ds); 
	}

    /**
     * The whole workbook is built in memory before any byte is written, so a failure while
     * building leaves the outputs untouched.
     */
    public void export(final DataExport export, final boolean outputExcel2007, final List dataRows, 
					   final Map columnRemapArg, final Writer responseWriterStream, 
                       final Writer inputInfoStream, final OutputStream responseOutputStream, 
                       final OutputStream inputInfoOutputStream,
					   final Map userContext, final DataSource ds) 
		throws Exception {
        Object exportObject = getExportObject(export, outputExcel2007, dataRows, 
											  columnRemapArg, userContext, ds);
        // The workbook written is the one held in the field, which is the same object
        // getExportObject returned, so the type check in writeExportObject passes.
        writeExportObject(exportObject, responseWriterStream, inputInfoStream, responseOutputStream, 
						  inputInfoOutputStream);
    }
    
	/**
	 * Sheets, styles, fonts and formats are all created in this workbook. createWorkbook,
	 * setExportObject, or writeSheet when handed another workbook replaces it.
	 */
	private Workbook workbook;
    // Context that writeSheet falls back to when it is given none; set by createWorkbook.
    private Map workbookSettings;
    
    /**
     * Always starts a fresh, non-streaming workbook and writes one sheet with POI's default name
     * and no caption.
     */
    public Object getExportObject(final DataExport export, final boolean xlsx, final List dataRows, 
								  Map columnRemap, Map userContext, final DataSource ds) 
		throws Exception {
		// Any Throwable, POI Errors included, is printed and then rethrown as an Exception, so
		// callers only ever see Exception.
		try {
            createWorkbook(xlsx, userContext, false);
            writeSheet(workbook, null, export, xlsx, dataRows.iterator(), columnRemap, userContext, ds, null);
		} catch (java.lang.Throwable e) {
			e.printStackTrace();
			// Exceptions keep their own type; only Errors and other throwables are wrapped.
			if (e instanceof Exception) throw (Exception)e;
			throw new Exception(e);
		}
		// Returns the field, so the object handed later to writeExportObject is this instance's
		// own workbook.
		return workbook;
	}

    /** Create the workbook that later writeSheet calls fill: .xlsx (streaming, keeping only the
     * last rows of each sheet in memory, when asked) or .xls.  settings is the default user
     * context of writeSheet.
     */
    public Workbook createWorkbook(boolean xlsx, Map settings, boolean streaming) throws Exception {
            // A missing OOXML class only shows up when .xlsx is requested, and it is turned into
            // an Exception that names the jars to deploy.
            if (xlsx) {
                try {
                    workbook = streaming ? OOXMLDataExport.getSXSSFWorkbook() : OOXMLDataExport.getXSSFWorkbook();
                } catch (NoClassDefFoundError ncdfe) {
                    throw new Exception("Trouble loading Apache POI OOXML classes - are the poi-ooxml " + 
										"and poi-ooxml-schemas .jar files deployed?  These are required " + 
										"in addition to the base POI .jar if you want to export in Excel " +
										"2007 format", ncdfe);
                }
            } else {
                workbook = new HSSFWorkbook();
            }
            // Kept for later writeSheet calls that pass no user context.
            workbookSettings = settings;
            // styles, fonts and formats belong to one workbook
            styleCache.clear();
            fontCache.clear();
            formatCache.clear();
            return workbook;
    }

    /** The lines of a sheet caption, one sheet row each; empty for no caption. */
    public static List captionLines(String caption) {
        // A null or empty caption gives an empty list, so writeSheet adds no caption rows.
        List lines = new ArrayList();
        if (caption == null || caption.length() == 0) return lines;
        // CRLF is tried first, so it counts as one break, and the -1 limit keeps trailing empties.
        // For example, "Sales\r\nQ1\n" gives ["Sales", "Q1", ""]: three rows, the last holding an
        // empty string.
        String[] parts = caption.split("\r\n|\r|\n", -1);
        for (int i = 0; i < parts.length; i++) lines.add(parts[i]);
        return lines;
    }

    /** Write one sheet of records into wb (named sheetName, or POI's default name when null):
     * the caption lines, the title (exportHeader), header spans and column headers, the data rows
     * (at most 65,536 rows in all unless xlsx) and the footer (exportFooter).
     */
    public Sheet writeSheet(Workbook wb, String sheetName, final DataExport export, final boolean xlsx,
                            Iterator rowIterator, Map columnRemap, Map userContext, final DataSource ds,
                            String caption) throws Exception {
            // Styles, fonts and formats can't be shared across workbooks, so switching to another
            // workbook drops all three caches.
            if (wb != workbook) {
                workbook = wb;
                styleCache.clear();
                fontCache.clear();
                formatCache.clear();
            }
			// Falls back first to the settings given to createWorkbook, then to an empty map, so
			// userContext is never null below.
			if (userContext == null) userContext = workbookSettings;
			if (userContext == null) userContext = new HashMap();
			// Settings fall back to the user context so later calls on export.settings don't
			// hit null.
			if (export.settings == null) export.settings = userContext;
            // Spans are collected per sheet; a new list keeps an earlier sheet's spans from being
            // written again here.
            headerSpans = new ArrayList<HeaderSpan>();

            Sheet worksheet = (sheetName == null) ? workbook.createSheet() : workbook.createSheet(sheetName);
            // Called before any row exists, for every workbook type except .xls.
            if (!(workbook instanceof HSSFWorkbook)) OOXMLDataExport.trackColumnsForAutoSizing(worksheet);
			// rowIndex counts every row written so far (caption, title, headers and data), so the
			// .xls row limit includes the non-data rows.
			int rowIndex = 0;
            for (Iterator l = captionLines(caption).iterator(); l.hasNext(); ) {
                // Each caption line goes into column 0 of its own row and is not merged.
                worksheet.createRow(rowIndex++).createCell(0, CellType.STRING).setCellValue((String)l.next());
            }

            if (export.order == null && columnRemap == null) {
                // the column names come from the records, so read them all first
                List dataRows = new ArrayList();
                while (rowIterator.hasNext()) dataRows.add(rowIterator.next());
                columnRemap = export.getColumnNames(dataRows);
                // The buffered list replaces the consumed iterator, so the data loop still sees
                // every record.
                rowIterator = dataRows.iterator();
            }
				
			Collection columns;
			// With an explicit order, columns follow that order and each header is the remapped
			// title, or the column name itself when no title is mapped. For example, order [id,
			// qty] with remap {qty: "Quantity"} gives headers [id, Quantity].
			if (export.order != null) {
				columns = export.order;
                if (columnRemap == null) {
                    headers = new ArrayList(columns);
                } else {
                    headers = new ArrayList();
                    for (Iterator e = export.order.iterator(); e.hasNext(); ) {
                        Object col = e.next();
                        Object remapped = columnRemap.get(col);
                        if (remapped != null) {
                            headers.add(remapped);
                        } else {
                            headers.add(col);
                        }
                    }
                }
            } else {
                // keySet and values of the same map iterate in matching order, so column i and
                // header i stay paired.
                columns = columnRemap.keySet();
                headers = new ArrayList(columnRemap.values());
            }
           
            int cellIndex = 0;
            
            String exportHeader = (String)userContext.get("exportHeader");
            if ((exportHeader != null) && !exportHeader.equals("")) {
                Row row = worksheet.createRow(rowIndex++);
                // The title row is merged across all header columns, when there are two or more.
                if (headers.size() > 1) {
                    worksheet.addMergedRegion(new CellRangeAddress(row.getRowNum(), row.getRowNum(), 0, 
                                                                   headers.size()-1));
                }
                Cell cell = row.createCell(0, CellType.STRING);
                cell.setCellValue(exportHeader);
                
                // The second row is left empty, separating the title from the rows below.
                row = worksheet.createRow(rowIndex++);
            }

			// In headerless mode no spans are computed, so the span output before the data writes
			// nothing for this sheet.
			boolean headerless = false;
			// Headers are written unless exportHeaderless is present and reads as true.
			if (userContext.get("exportHeaderless") != null) {
				headerless = (DataTools.asBoolean(userContext.get("exportHeaderless"), false));
			}

			if (!headerless) {
				// Created once per sheet and shared by every span cell.
				headerSpanStyle = workbook.createCellStyle();
				headerSpanStyle.setAlignment(HorizontalAlignment.CENTER);
				// Span rows are written above the column header row, so rowIndex advances past
				// them before the header row is created; the data rows start below it.
				List unspannedHeaders = new ArrayList(headers);
				rowIndex = calcHeaderSpans(worksheet, export, rowIndex);
				// data columns follow any reordering of the headers made for the spans
				if (!unspannedHeaders.equals(headers)) columns = reorderColumns(columns, unspannedHeaders, headers);
				calcOtherFields(worksheet, export, rowIndex);
				
				Row row = worksheet.createRow(rowIndex++);
				// A header containing "$style" takes no column, matching the data loop, which
				// skips those columns too. A null header still takes a column but gets no cell.
				for (Iterator h = headers.iterator(); h.hasNext();) {
					String header = (String)h.next();
					if (header != null && header.indexOf("$style") != -1) continue;
					if (header != null) {
						Cell cell = row.createCell(cellIndex, CellType.STRING);
						cell.setCellValue(header);
					}
					
					cellIndex++;
				}
			}

			// Spans are written before the data rows, as a streaming sheet can't go back to
			// rows above the ones it has flushed.
			outputHeaderSpans(worksheet);
				
            // Data cells with no other style get this single style, which wraps long text.
            CellStyle wrapStyle = workbook.createCellStyle();
            wrapStyle.setWrapText(true);
            
            // Each formulaFields entry carries a "title" naming the column it fills, the formula
            // "text", and "formulaVars" mapping variable names to field names. formulaRemap pairs
            // a field "name" with an exported "title".
            List<Map> formulaFields = (List<Map>)userContext.get("formulaFields");
            List<Map> formulaRemap = (List<Map>)userContext.get("formulaRemap");
            
            // Positions skip "$style" columns, so each value equals the cellIndex the data loop
            // gives the same column.
            Map<String, Integer> indexedColumns = new HashMap<String, Integer>();
            Integer index = 0;
            
            for (Iterator i= columns.iterator();i.hasNext();) {
                String indexedColumn = (String) i.next();
                if (indexedColumn.indexOf("$style") != -1) continue;
                indexedColumns.put(indexedColumn, index++);
            }
            
            FormulaEvaluator evaluator = null;
            Map<String, Map> formulas = new HashMap<String, Map>();
           
            if(formulaFields != null){
                
                CreationHelper createHelper = workbook.getCreationHelper();
                 // Created only when formulas exist, and the data loop uses it only for columns
                 // that have a formula, so it is never null where used.
                 evaluator = createHelper.createFormulaEvaluator();
                 
                for(int i = 0; i < formulaFields.size();i++){
                    
                    Map formulaField = formulaFields.get(i);
                    String text = (String)formulaField.get("text");
                    Map<String, String> vars = (Map<String, String>)formulaField.get("formulaVars");
                    Map<String, Integer> newVars = new HashMap<String, Integer>();
                    // Without formulaVars or formulaRemap, newVars stays empty and the formula
                    // text goes on with no references substituted.
                    if(vars != null && formulaRemap != null){
                        for(String key :vars.keySet()){
                            if(!newVars.containsKey(key)){
                                // Looks up which exported column the variable's field name maps to
                                // via formulaRemap's name-to-title pairs, then takes that title's
                                // position in the column order; titles not exported are skipped.
                                for( Map<String, String> remap :formulaRemap){
                                    if(vars.get(key).equals(remap.get("name"))){
                                        if (indexedColumns.get(remap.get("title")) != null) {
                                            newVars.put(key,indexedColumns.get(remap.get("title")));
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                   
                    // Stored back into the caller's formula map, so the export changes that
                    // settings object.
                    formulaField.put("newVars", newVars);
                    // Keyed by title, which the data loop matches against each column name.
                    formulas.put((String)formulaField.get("title"), formulaField);
                } 
            }
           
				
			// For .xls the loop stops once rowIndex reaches 65,536, the format's row count, and
			// any remaining records are left unread. For .xlsx there is no limit here.
			for (; rowIterator.hasNext() && (xlsx || rowIndex < 65536);) {

				Object o = rowIterator.next();
				Map record;
				// Map records are used as they are; other objects need a DataSource to turn them
				// into a property map.
				if (o instanceof Map) {
					record = (Map)o;
				} else {
					if (ds == null) {
						log.warn("Either provide a collection of Maps or a DataSource; can't export " +
							o.getClass().getName());
						continue;
					}
					record = ds.getProperties(o);
				}

				// A null record, for example one returned by getProperties, is skipped without
				// using up a row.
				if (record == null) continue;
				
                Row row = worksheet.createRow(rowIndex++);
				
				cellIndex = 0;
				// cellIndex advances for every non-"$style" column, filled or not, so a value
				// always lands under its own header.
				for (Iterator c = columns.iterator(); c.hasNext(); ) {
					String columnName = (String)c.next();
                    
					if (columnName.indexOf("$style") != -1) { // skip anything that isnt just the value
						continue;
					}
					// A missing key reads as null, which leaves the cell out unless a style exists
					// for it.
					Object cellValue = record.get(columnName);
					// Taken before rawValue or number parsing, so rich text shows the record's own
					// text.
					String stringifiedValue = (cellValue == null) ? null : cellValue.toString();
					Cell cell = null;

					// The style for a column such as "price" is read from "price$style" in the
					// same record. It is either one style map or a list of them: the first entry
					// styles the cell and later entries style runs of its text.
					Object styleObj = record.get(columnName + "$style");
					List styles = null;
					if (styleObj != null) {
						if (styleObj instanceof List) {
							styles = (List)styleObj;
						} else {
							styles = new ArrayList();
							styles.add(styleObj);
						}
					}
                    
                    boolean formulaWasSet = false;
                    
                    // A formula column is filled from the formula text, not from the record's
                    // value.
                    Map formula = (Map)formulas.get(columnName);
                    if(formula != null){
                        String text = (String)formula.get("text");
                        Map<String, Integer> vars = (Map<String, Integer>)formula.get("newVars");
                        // Each word token of the formula is checked against the variable names,
                        // and a match becomes a reference to that variable's column in the current
                        // row. For example, variable "qty" at position 2 on row index 5 becomes
                        // "C6".
                        Pattern pattern = Pattern.compile("(\\w+)");
                        Matcher matcher = pattern.matcher(text);
                        StringBuffer buffer = new StringBuffer();
                       
                        while(matcher.find()){
                            for(String var : vars.keySet()){
                                if(var.equals(matcher.group())){
                                    int mappedIndex = vars.get(var);
                                    String newVar = new CellReference(row.getRowNum(), mappedIndex).formatAsString();
                                    matcher.appendReplacement(buffer, newVar);
                                }
                            }  
                        }
                        
                        // Adds the text after the last replacement; tokens that matched no
                        // variable stay as written.
                        matcher.appendTail(buffer);
                        // A formula that can't be transformed or parsed, or that evaluates to an
                        // error, is cleared so the cell falls through to the plain-value path
                        // below; formulaWasSet stays false in that case.
                        try {
                            String transformedFormula = ExcelFormulaParser.transform(buffer.toString());
                            cell = row.createCell(cellIndex);
                            cell.setCellFormula(transformedFormula);

                            // The formula is evaluated at once against the cells already in the
                            // sheet, and an error result blanks the cell.
                            if(evaluator.evaluateFormulaCell(cell) == CellType.ERROR){
                                cell.setBlank();
                            } else {
                                formulaWasSet = true;
                            }    
                        } catch (Exception e) {
                            log.warn("Skipping formula '" + text + "' for column " + columnName + ": " + e);
                            if (cell != null) cell.setBlank();
                        }
                    }
                    
					// Moves a background colour onto the first style entry before that entry is
					// read, so a colour given only on a later text run still fills the cell.
					normalizeBackgroundColor(styles);

					Map styleElements = null;
					if (styles != null) {
						// The first entry holds the whole-cell settings: an optional rawValue and,
						// nested under "style", the visual properties.
						styleElements = (Map)styles.get(0);
					}
                    
					// A cell is written when there is a value or a style, and only when no formula
					// has taken the cell.
					if (!formulaWasSet && (cellValue != null || styleElements != null)) { // there is data
						
						// When given, rawValue replaces the record's value as the content of the
						// cell.
						if (styleElements != null && styleElements.get("rawValue") != null) {
							cellValue = styleElements.get("rawValue");
						}
						
						// A string that starts with "0" and another digit after trimming stays text,
						// so "007" keeps its leading zeros; other strings are tried as numbers and
						// left as strings when parsing fails.
						if (cellValue instanceof String) { // if it is a padded number don't convert, otherwise leading 0s disappear
							// For example, " 12.5 " becomes 12.5, and "0.5" also converts because
							// its second character isn't a digit, while "abc" stays text.
							if (!((String)cellValue).trim().matches("0\\d.*")) {
								try {
									cellValue = new Double((String)cellValue);
								} catch (NumberFormatException e) {}
							}
						}

						// With exportDatesAsFormattedString set, a date is written as text, formatted
						// as the export asks (see DataExport.formatDate).
						if (cellValue instanceof Date && DataTools.getBoolean(userContext, "exportDatesAsFormattedString")) {
							cellValue = export.formatValue(columnName, cellValue);
						}

						if (cellValue instanceof Number) {
							cell = row.createCell(cellIndex, CellType.NUMERIC);
							cell.setCellValue(((Number)cellValue).doubleValue());
						} else if (cellValue instanceof Date) {
							cell = row.createCell(cellIndex, CellType.NUMERIC);
							// Stored as Excel's day serial number; without a date format the cell
							// would show the bare number, which is why date styles are applied
							// below.
							double excelDateValue = DateUtil.getExcelDate((Date)cellValue);
							cell.setCellValue(excelDateValue);
						} else {
							cell = row.createCell(cellIndex, CellType.STRING);
							cell.setCellValue((cellValue == null) ? null : cellValue.toString());
						}
	
                        // style cell or apply special cell style for Date types
						if (styleElements != null) {
							// A nested "style" map, when present, replaces the entry itself as the
							// source of colours and fonts.
							if (styleElements.get("style") != null) {
								styleElements = (Map)styleElements.get("style");
							}							
							// Styled dates take the style's dateFormatter, else the DataSource
							// field's, else the default Excel date pattern.
							if (cellValue instanceof Date) {
								cell.setCellStyle(getCellStyle(styleElements, true, fieldProperty(ds, columnName, "dateFormatter")));
							} else {
								cell.setCellStyle(getCellStyle(styleElements, false, null));
							}
						} else if (cellValue instanceof Date) {
							String dsfDateFormatter = fieldProperty(ds, columnName, "dateFormatter");
							if (dsfDateFormatter == null) dsfDateFormatter = (String)userContext.get("dateFormatter");
							// Unstyled dates get a date format from the DataSource field's
							// dateFormatter if any, else the export's dateFormatter, else the
							// default Excel pattern from excelFormatFromSmartClientDateFormatter.
							cell.setCellStyle(getCellStyle(null, true, dsfDateFormatter));
						} else if (cellValue instanceof Number && fieldProperty(ds, columnName, "exportFormat") != null) {
							// numbers take the Excel number format of the field's exportFormat
							cell.setCellStyle(getNumberFormatStyle(fieldProperty(ds, columnName, "exportFormat")));
						} else {
							cell.setCellStyle(wrapStyle);
						}
	
                        // Support spans of text formatting
						if (styles != null && styles.size() > 1) {
							// Overwrites the plain value with the record's text split into runs;
							// the run offsets require the entries' values to join up to that text.
							cell.setCellValue(buildRichTextString(styles, stringifiedValue));
						}
					}
					
				    cellIndex++;
				}
			}
			
			// Reaching 65,536 rows means records may remain unread; the warning is only logged and
			// the file is still produced.
			if (!xlsx && rowIndex >= 65536) { 
				log.warn("Dataset contains more than 65535 rows, making it too large for the XLS format.  " +
						 "Exporting just the first 65535 rows");
			}
			
			// autosize all columns
            for (int autoColumn=0;autoColumn<columns.size();autoColumn++) {
                try {
                    worksheet.autoSizeColumn(autoColumn);
                } catch (Exception e) {
                    // unknown failure, fail to autosize
                }
            }

            String exportFooter = (String)userContext.get("exportFooter");
			if ((exportFooter != null) && !exportFooter.equals("")) {
				// The footer takes two rows, an empty one and then the text, merged across the
				// headers when there are two or more. For .xls the footer is left out when those
				// two rows wouldn't fit.
				if (xlsx || rowIndex < 65535) {
                    Row row = worksheet.createRow(rowIndex++);
                    row = worksheet.createRow(rowIndex);
                    if (headers.size() > 1) {
                        worksheet.addMergedRegion(new CellRangeAddress(rowIndex, rowIndex, 0, headers.size()-1));
                    }
					Cell cell = row.createCell(0, CellType.STRING);
					cell.setCellValue(exportFooter);
				}
			}

            return worksheet;
	}
    
    // -------------------------------- Header Spans Definition
    List headers;
    // The first header row, below any caption and title rows.
    int headerStartRow;
    /**
     * Spans collected for the current sheet; outputHeaderSpans writes them all in one pass, and
     * writeSheet starts a new list for each sheet.
     */
    List<HeaderSpan> headerSpans = new ArrayList<HeaderSpan>();
    
    /**
     * Created per sheet in writeSheet and shared by every span cell written for that sheet.
     */
    CellStyle headerSpanStyle;
    
    /** Calc the header spans from the "exportHeaderSpans" setting, unless
     * "exportShowHeaderSpanTitles" is false.
     */
    protected int calcHeaderSpans(Sheet worksheet, DataExport export, int rowIndex) {
        // Records the first header row so that calcOtherFields can merge from here down to the
        // column header row.
        headerStartRow = rowIndex;
        List spans = (List)export.settings.get("exportHeaderSpans");
        boolean exportSpans = true;
        // Span titles are shown unless this setting is present and turns them off.
        if (export.settings.containsKey("exportShowHeaderSpanTitles")) {
            exportSpans = DataTools.asBoolean(export.settings.get("exportShowHeaderSpanTitles"));
        }
        // Returning rowIndex unchanged puts the column headers straight into that row.
        if ((spans == null) || !exportSpans) return rowIndex;
        return _calcHeaderSpans(worksheet, spans, rowIndex, 0);
    }

    /**
     * Rows and columns are zero-based and inclusive; an endRow of -1 means the span occupies only
     * its own row.
     */
    private class HeaderSpan {
        public int row;
		public int endRow = -1;
        public int startCol;
        public int endCol;
        public String title;
    }

    protected int _calcHeaderSpans(Sheet worksheet, List spans, int rowIndex, int colIndex) {
        // Every level below this one ends at least at this row; deeper nesting can push the
        // returned row further down.
        int tmpRowIndex = rowIndex + 1; // the row used for any spans with child columns
        
        for (Iterator i = spans.iterator(); i.hasNext(); ) {
            Map span = (Map)i.next();
            String title = (String)span.get("title");
            
            List columnsSpanned = getColumnsSpanned(span);
            
            List subSpans = (List)span.get("spans");
            if (subSpans != null) {
                // The recursive call returns the row below its deepest span level.
                tmpRowIndex = Math.max(tmpRowIndex, _calcHeaderSpans(worksheet, subSpans, 
                        rowIndex+1, colIndex));
            } else {
                // A leaf span also puts each of its fields' titles, one column each, into the row
                // below it.
                List fields = (List)span.get("fields");
                if (fields != null) {
                    for (Iterator k = fields.iterator(); k.hasNext(); ) {
                        Map field = (Map)k.next();
                        int fieldCol = field.get("fieldNum") instanceof Number ? ((Number)field.get("fieldNum")).intValue()
                                                                               : headers.indexOf(field.get("name"));
                        // Fields not found in headers are left out.
                        if (fieldCol == -1) continue;
                        HeaderSpan hs = new HeaderSpan();
                        hs.row = rowIndex + 1;
                        hs.endCol = hs.startCol = fieldCol;
                        hs.title = (String)field.get("title");
                        headerSpans.add(hs);
                    }
                }
            }

            // colIndex serves only as the fallback position for spans that resolve to no columns,
            // here and in nested calls.
            colIndex += columnsSpanned.size();
            
            int first = -1;
            int last = -1;
            // Columns arrive sorted, so a gap means another column sits inside the span. On the
            // first gap the headers are rearranged to close it and the scan stops.
            for (int j = 0; j < columnsSpanned.size(); j++) {
                int colNum = (Integer)columnsSpanned.get(j);
                
                if (first == -1) {
                    first = colNum;
                } else if (colNum != (last + 1)) {
                    // need to rearrange so that spanned columns are contiguous - move the column
					// out of the middle of the span after the last one in the set
					rearrangeSpannedColumns(columnsSpanned);
                    break;
                }
                
                last = colNum;
            }
            
            if ((first <= -1) || (last <= -1)) {
                // no columns found - fall back to the current column index
                first = colIndex;
                last = colIndex;
            }

            // For example, headers [a, b, c] with a span over fields a and b at row 2 give a span
            // at row 2 covering columns 0 to 1, field titles for a and b in row 3, and a return
            // value of 3.
            HeaderSpan hs = new HeaderSpan();
            hs.row = rowIndex;
            hs.startCol = first;
            hs.endCol = last;
            hs.title = title;
            headerSpans.add(hs);
        }
        
        return tmpRowIndex;
    }
    
    protected List getColumnsSpanned(Map span) {
        // Collects the column positions of every field under the span, recursing through nested
        // spans.
        List columns = new ArrayList();
        
        List subSpans = (List)span.get("spans");
        if (subSpans != null) {
            for (Iterator i = subSpans.iterator(); i.hasNext(); ) {
                columns.addAll(getColumnsSpanned((Map)i.next()));
            }
        } else {
            List fields = (List)span.get("fields");
			if (fields == null) {
				log.warn("Found a headerSpan definition with neither spans nor fields defined - ignoring");
			} else {
				for (Iterator i = fields.iterator(); i.hasNext(); ) {
					Map field = (Map)i.next();
					if (field == null) continue;
					String fieldName = (String)field.get("name");
					// A field's fieldNum is its column; without one the column is found by name
					// in headers, which depends on names matching header values.
					int colNum = field.get("fieldNum") instanceof Number ? ((Number)field.get("fieldNum")).intValue()
                                                                        : headers.indexOf(fieldName);
					if (colNum == -1) {
						log.warn("headerSpan definition names an unknown field '" + fieldName + "' - ignoring");
						continue;
					}
					columns.add(new Integer(colNum));
				}
			}
        }
        
        // Sorting lets _calcHeaderSpans find the first, the last and any gaps by comparing
        // neighbours.
        Collections.sort(columns);
        return columns;
    }
    
	protected void rearrangeSpannedColumns(List cols) {
		// Works on a copy so that indexes read from headers stay valid while names move in the
		// copy; headers is replaced only at the end.
		List copyHeaders = new ArrayList(headers);
		int first = (Integer)cols.get(0);
		int last = first;

        for (int i = 1; i < cols.size(); i++) {
            int colNum = (Integer)cols.get(i);
			// For example, with headers [a, b, c, d] and cols [0, 2], c isn't right after a in the
			// copy, so it moves there, giving [a, c, b, d].
			if (copyHeaders.indexOf(headers.get(colNum)) != copyHeaders.indexOf(headers.get(last)) + 1) {
				String colName = (String)headers.get(colNum);
				String lastColName = (String)headers.get(last);
				copyHeaders.remove(colName);
				copyHeaders.add(copyHeaders.indexOf(lastColName) + 1, colName);
			}
			last = colNum;
		}
		headers = copyHeaders;
	}

	/**
	 * Each new header's position among the old headers picks its column. For example, columns [x,
	 * y, z] with old headers [X, Y, Z] and new headers [X, Z, Y] give [x, z, y]. Duplicate headers
	 * resolve to their first position.
	 */
	private static List reorderColumns(Collection columns, List oldHeaders, List newHeaders) {
		List cols = new ArrayList(columns);
		List reordered = new ArrayList();
		for (Iterator i = newHeaders.iterator(); i.hasNext(); ) {
			reordered.add(cols.get(oldHeaders.indexOf(i.next())));
		}
		return reordered;
	}

    protected void calcOtherFields(Sheet worksheet, DataExport export, int rowIndex) {
        // Each value of exportOtherFields must carry a title and a fieldNum that is a Number.
        Map otherFields = (Map)export.settings.get("exportOtherFields");
        if (otherFields == null) return;
        
        for (Iterator i = otherFields.values().iterator(); i.hasNext(); ) {
            Map field = (Map)i.next();
            HeaderSpan hs = new HeaderSpan();
            // Non-span fields get a header cell merged vertically from the first header row down
            // to the column header row.
            hs.row = headerStartRow;
            hs.endRow = rowIndex;
            hs.endCol = hs.startCol = ((Number)field.get("fieldNum")).intValue();
            hs.title = (String)field.get("title");
            headerSpans.add(hs);
        }
    }

    /**
     * A span on a row that already holds cells reuses that row, and createCell replaces any cell
     * already in a covered column.
     */
    protected void outputHeaderSpans(Sheet worksheet) {
        for (Iterator<HeaderSpan> i = headerSpans.iterator(); i.hasNext(); ) {
            HeaderSpan hs = i.next();
            Row row = worksheet.getRow(hs.row);
            if (row == null) {
                row = worksheet.createRow(hs.row);
            }
            for (int j = hs.startCol; j <= hs.endCol; j++) {
                Cell cell = row.createCell(j);
                // Only the first cell gets the title; the rest are created blank so the shared
                // style covers the whole merged area.
                if (j == hs.startCol) cell.setCellValue(hs.title);
                cell.setCellStyle(headerSpanStyle);
            }
			// A merge is added only when the span covers more than one cell.
			if ((hs.startCol != hs.endCol) || ((hs.endRow >= 0) && (hs.row != hs.endRow))) {
				worksheet.addMergedRegion(new CellRangeAddress(hs.row, (hs.endRow >= 0 ? hs.endRow : hs.row), 
															   hs.startCol, hs.endCol));
			}
		}
    }

    public void writeExportObject(final Object exportObject, 
								  final Writer responseWriterStream, final Writer inputInfoStream,
								  OutputStream responseOutputStream, 
								  OutputStream inputInfoOutputStream) 
		throws Exception {

		// The check compares against the class of the workbook field, which getExportObject or
		// setExportObject must have set first; that field, not the argument, is what gets written.
		if (!workbook.getClass().isAssignableFrom(exportObject.getClass())) {
			throw new Exception("The supplied export object is of type " + exportObject.getClass().getName() +
				".  We were expecting an object of type " + workbook.getClass().getName() + 
				" (or a subclass)"); 
		}

        // When an output stream is given, the writers are ignored, and the copy stream receives a
        // second full write of the same workbook.
        if (responseOutputStream != null) {
            workbook.write(responseOutputStream);
            if (inputInfoOutputStream != null) {
                workbook.write(inputInfoOutputStream);
            }
		} else {
			// The writer path needs the whole file in memory first.
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			workbook.write(outputStream);
			byte[] byteArray = outputStream.toByteArray();
			char[] charArray = new char[byteArray.length];
			for (int i=0; i<byteArray.length; i++) {
				// Masking with 0xFF turns each signed byte into a char from 0 to 255, so byte -1
				// becomes 255 and the writer sees one char per byte.
				charArray[i] = (char)(byteArray[i] & 0xFF);
			}
			responseWriterStream.write(charArray);	
            if (inputInfoStream != null) {
                inputInfoStream.write(charArray);
            }
		}
    }
        
    public void setExportObject(Object exportObject) throws Exception {
        // Accepts any POI Workbook, whatever its format; later sheets and styles are created in
        // it.
        if (!getExportObjectType().isAssignableFrom(exportObject.getClass())) {
			throw new Exception("The supplied export object is of type " + exportObject.getClass().getName() +
				".  We were expecting an object of type " + getExportObjectType().getName() + 
				" (or a subclass)"); 
		}
        workbook = (Workbook)exportObject;
    }
    
	/* For cells with moe than 1 style, we will be given a styles array with more than one entry
	 But if only the 2nd (or any element after the 1st entry) contains a backgroundColor value we
	 should apply it to the 1st element since that is the most reasonable expectation for end users
	 when exporting.
	 */
	private void normalizeBackgroundColor(List styles) {
		// Nothing changes when there are no styles, when the first entry has no value, or when its
		// style already has a background colour.
		if (styles == null) return;
		Map firstStyle = (Map)styles.get(0);
		// Only lists whose first entry carries a "value" are treated as text runs.
		if (firstStyle.get("value") == null) return;
		firstStyle = (Map)firstStyle.get("style");
		if ((firstStyle != null) && (firstStyle.get("backgroundColor") != null)) return;
		//Copy the first backgroundColor found in any style block onto the first element's style
		for (int i = 0; i < styles.size(); i++) {
			Map style = (Map)((Map)styles.get(i)).get("style");
			if ((style != null) && (style.get("backgroundColor") != null)) {
				if (firstStyle == null) {
					firstStyle = (Map)styles.get(0);
					firstStyle.put("style", new HashMap());
					firstStyle = (Map)firstStyle.get("style");
				}
				firstStyle.put("backgroundColor", style.get("backgroundColor"));
				break;
			}
		}
	}
	
	
	// POI doesn't support Web color constants - we need to do some color matching to map the color
	// defined on the client to a related POI color

	private Map colorCache = new HashMap();

	private short getClosestColor(String targetColor) {
		// Results are cached per colour string, so each distinct colour is matched against the
		// palette once per instance.
		if (colorCache.get(targetColor) != null) {
			return (Short)colorCache.get(targetColor);
		}

		// Expects "#RRGGBB"; for example, "#FF8000" gives red 255, green 128 and blue 0.
		int red = Integer.parseInt(targetColor.substring(1, 3), 16);
		int green = Integer.parseInt(targetColor.substring(3, 5), 16);
		int blue = Integer.parseInt(targetColor.substring(5), 16);
		int[] targetHsl = rgbToHsl(red, green, blue);
		Map excelColors = HSSFColor.getIndexHash();
		// Each HSL part lies between 0 and 240, so any sum is at most 720 and the first palette
		// colour always beats this starting value.
		float smallestDelta = 960;
		short closestColor = 64;
		// The distance is the plain sum of the absolute hue, saturation and lightness differences;
		// on a tie, the first colour met is kept.
		for (Iterator i = excelColors.keySet().iterator(); i.hasNext(); ) {
			Integer excelColorIndex = (Integer)i.next();
			HSSFColor excelColor = (HSSFColor)excelColors.get(excelColorIndex);
			short[] triplet = excelColor.getTriplet();
			int[] hsl = rgbToHsl(triplet[0], triplet[1], triplet[2]);
			float hueDelta = Math.abs(targetHsl[0] - hsl[0]);
			float satDelta = Math.abs(targetHsl[1] - hsl[1]);
			float lumDelta = Math.abs(targetHsl[2] - hsl[2]);
			if ((hueDelta + satDelta + lumDelta) < smallestDelta) {
				smallestDelta = hueDelta + satDelta + lumDelta;
				closestColor = excelColorIndex.shortValue();
			}
		}

		colorCache.put(targetColor, new Short(closestColor));

		return closestColor;
	}

	/**
	 * Converts to hue, saturation and lightness on a 0 to 240 scale; for example, pure red gives
	 * [0, 240, 120] and pure blue gives [160, 240, 120].
	 */
	private int[] rgbToHsl(int r,int g, int b) {
		double wr = r / 255.0;
		double wg = g / 255.0;
		double wb = b / 255.0;
		
		double min = Math.min(Math.min(wr, wg), wb);
		double max = Math.max(Math.max(wr, wg), wb);
		double delta = max - min;
		
		double h = 0;
		double s = 0;
		double l = 0;
		
		l = (max + min) / 2.0;
		
		// achromatic
		if (max == min) {
			s = h = 0;
		} else {
			// Lightness picks the saturation formula, so saturation stays between 0 and 1 on both
			// halves of the lightness range.
			if (l < 0.5) {
				s = (max - min) / (max + min);
			} else {
				s = (max - min) / (2 - max - min);
			}
			// Hue comes out in sixths of the colour circle, from -1 to 5, before scaling.
			if (wr == max) {
				h = (wg - wb) / delta;
			} else if (wg == max) {
				h = 2 + (wb - wr) / delta;
			} else {
				h = 4 + (wr - wg) / delta;
			}
		}
		// Scale back to 240 points
		h = Math.floor((h * 40) + 0.5);
		// A negative hue wraps round; for example, magenta (255, 0, 255) gives -1 sixths, -40
		// after scaling, then 200.
		if (h < 0) {
			h += 240;
		}
		// Rounds to the nearest whole step.
		s = Math.floor((s * 240) + 0.5);
		l = Math.floor((l * 240) + 0.5);
		
		int[] rtnVal = new int[3];
		rtnVal[0] = (int)h;
		rtnVal[1] = (int)s;
		rtnVal[2] = (int)l;
		return rtnVal;
	}

	/**
	 * Cleared by createWorkbook, and by writeSheet when it is handed another workbook.
	 */
	private Map styleCache = new HashMap();
	private Map fontCache = new HashMap();
	/**
	 * Keyed by the date formatter name, with null as a key of its own.
	 */
	private Map formatCache = new HashMap();

	/**
	 * The same mix of colours, fonts and date format always gets one shared style rather than one
	 * style per cell.
	 */
	private CellStyle getCellStyle(Map cellStyleElements, boolean justApplyDateFormatter, 
								   String dsfDateFormatter) {

		Font font = null;
		DataFormat format = null;
		CellStyle style = null;

		String color = null;
		String backgroundColor = null;
		String dateFormatter = null;
		if (cellStyleElements != null) {
			color = (String)cellStyleElements.get("color");
			backgroundColor = (String)cellStyleElements.get("backgroundColor");
			dateFormatter = (String)cellStyleElements.get("dateFormatter");
		}
		if (dateFormatter == null) dateFormatter = dsfDateFormatter;

		// The cache key joins the values as strings, nulls included, e.g.
		// "null#FF0000nullfalse", followed by the other font properties.
		String combo = color + backgroundColor + dateFormatter + justApplyDateFormatter;
		if (cellStyleElements != null) {
			combo += "" + cellStyleElements.get("fontFamily") + cellStyleElements.get("fontWeight") + 
				cellStyleElements.get("fontSize") + cellStyleElements.get("fontStyle");
		}
		if (styleCache.get(combo) != null) {
			style = (CellStyle)styleCache.get(combo);
		} else {
			font = getFont(cellStyleElements);

			// A format is made whenever a date is involved, even with no formatter name; the
			// default pattern then applies.
			if ((dateFormatter != null) || justApplyDateFormatter) {
				if (formatCache.get(dateFormatter) != null) {
					format = (DataFormat)formatCache.get(dateFormatter);
				} else {
					format = workbook.createDataFormat();
                    formatCache.put(dateFormatter, format);
                }
			}
			
			style = workbook.createCellStyle();
			if (backgroundColor != null) {
				style.setFillForegroundColor(getClosestColor(backgroundColor));
				style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			}
			if (font != null) style.setFont(font);
			if (format != null) {
				// The formatter name maps to an Excel pattern; for example, "toUSShortDate" maps
				// to "MM/DD/YYYY".
				short dataFormat = format.getFormat(excelFormatFromSmartClientDateFormatter(dateFormatter));
				style.setDataFormat(dataFormat);
			}
			// Styled cells wrap text, like plain data cells.
			style.setWrapText(true);
			styleCache.put(combo, style);
		}
		return style;

	}

	/** A cell style showing numbers in the given Excel number format. */
	private CellStyle getNumberFormatStyle(String pattern) {
		// The prefix keeps these entries apart from getCellStyle's keys in the shared style cache.
		String key = "numberFormat:" + pattern;
		CellStyle style = (CellStyle)styleCache.get(key);
		if (style == null) {
			style = workbook.createCellStyle();
			// For example, the pattern "#,##0.00" shows 1234.5 as 1,234.50.
			style.setDataFormat(workbook.createDataFormat().getFormat(pattern));
			style.setWrapText(true);
			styleCache.put(key, style);
		}
		return style;
	}

	/** A property of the DataSource field of a column; null when there is no such field. */
	private static String fieldProperty(DataSource ds, String columnName, String property) {
		// Without a DataSource every field property is null, so callers fall back to their
		// defaults.
		if (ds == null) return null;
		DSField field = ds.getField(columnName);
		return (field == null) ? null : field.getProperty(property);
	}

	private Font getFont(Map cellStyleElements) {
		Font font = null;

		// Returns null when none of the five font properties is set, leaving the style with its
		// default font.
		if (cellStyleElements != null) {
			String color = (String)cellStyleElements.get("color");
			String fontFamily = (String)cellStyleElements.get("fontFamily");
			String fontWeight = (String)cellStyleElements.get("fontWeight");
			String fontSize = (String)cellStyleElements.get("fontSize");	
			String fontStyle = (String)cellStyleElements.get("fontStyle");
			if ((color != null) || (fontFamily != null) || (fontWeight != null) || (fontSize != null) || (fontStyle != null)) {
				// Keyed by the five values joined as strings, nulls included.
				String key = color + fontFamily + fontWeight + fontSize + fontStyle;
				if (fontCache.get(key) != null) {
					font = (Font)fontCache.get(key);
				} else {
					font = workbook.createFont();
					if (color != null) {
						font.setColor(getClosestColor(color));
					}
					if (fontFamily != null) {
						font.setFontName(mapFontFamily(fontFamily));
					}
					if (fontWeight != null) {
						font.setBold(mapFontWeight(fontWeight));
					}
					if (fontSize != null) {
						font.setFontHeightInPoints(mapFontSize(fontSize));
					}
					if (fontStyle != null) {
						font.setItalic(isFontItalic(fontStyle));
					}

					fontCache.put(key, font);
				}
			}	
		}

		return font;
	}

	/* Maps a CSS font family name ( eg. 'Arial') to a value that is understood by Excel. Subclasses may override to
	 provide custom font mappings */
	protected String mapFontFamily(String cssFontName) {
		// Returns the name unchanged.
		return cssFontName;
	} 
	
	/* Map CSS font weight values (fontWeight) to bold (true) or normal (false)
	 Also will accept any of the following fontWeight values - normal, bold, bolder, lighter, 100, 200, 300, 400, 500, 600, 700, 800,
	 900 and will map values between 500 and 900 to bold
	 */
	protected boolean mapFontWeight(String fontWeight) {
		// The numeric range compares as text, character by character: "600" and "700" give bold,
		// while "400" and "normal" don't.
		if (("bold".equals(fontWeight)) || ("bolder".equals(fontWeight)) || 
		    (("500".compareTo(fontWeight) <= 0) && ("900".compareTo(fontWeight) >= 0))) {
			return true; 
		}
		return false;
	} 
	
	/* The default implementation applies the value as-is and expects it to be handles gracefully by POI */
	protected short mapFontSize(String fontSize) {
		// A unit such as "px" or "pt" is dropped and the number taken as points.
		return (short)Math.round(Double.parseDouble(fontSize.trim().replaceAll("[^0-9.].*$", "")));
	}

	/**
	 * True only for an exact lowercase "italic" or "oblique".
	 */
	protected boolean isFontItalic(String fontStyle) {
		return ("italic".equals(fontStyle) || "oblique".equals(fontStyle));
	}

	/**
	 * Any unlisted name, null included, maps to the long pattern with abbreviated weekday and
	 * month names.
	 */
	private String excelFormatFromSmartClientDateFormatter(String scFormatter) {
		String excelFormat;
		if ("toUSShortDate".equals(scFormatter)) {
			excelFormat = "MM/DD/YYYY";
		} else if ("toUSShortDateTime".equals(scFormatter)) {
			excelFormat = "MM/DD/YYYY HH:MM";
		} else if ("toEuropeanShortDate".equals(scFormatter)) {
			excelFormat = "DD/MM/YYYY";
		} else if ("toEuropeanShortDateTime".equals(scFormatter)) {
			excelFormat = "DD/MM/YYYY HH:MM";
		} else if ("toJapanShortDate".equals(scFormatter)) {
			excelFormat = "YYYY/MM/DD";
		} else if ("toJapanShortDateTime".equals(scFormatter)) {
			excelFormat = "YYYY/MM/DD HH:MM";
		} else if ("toSerializeableDate".equals(scFormatter)) {
			excelFormat = "YYYY-MM-DD HH:MM:SS";
		} else if ("toDateStamp".equals(scFormatter)) {
			excelFormat = "YYYYMMDDTHHMMSS";
		} else {
			excelFormat = "DDD MMM DD YYYY HH:MM:SS";
		}
		
		return excelFormat;
	}

	private String excelFormatFromFormattedString(String formattedString) {
		// Builds a number format that shows the given text for positive and negative values alike;
		// for example, N/A becomes "N/A";"N/A".
		return "\"" + formattedString + "\";\"" + formattedString +"\"";
	}

	private RichTextString buildRichTextString(List styles, String stringValue) throws Exception {

		Object o;
		// The rich text type must match the workbook: .xls uses the HSSF class directly, and other
		// workbooks go through OOXMLDataExport.
		if (workbook instanceof HSSFWorkbook) {
            o = new HSSFRichTextString(stringValue);
        } else {
            try {                    
                o = OOXMLDataExport.getXSSFRichTextString(stringValue);
            } catch (NoClassDefFoundError ncdfe) {
                throw new Exception("Trouble loading Apache POI OOXML classes - are the poi-ooxml and " +
									"poi-ooxml-schemas .jar files deployed?  These are required in addition to " +
									"the base POI .jar if you want to export in Excel 2007 format", ncdfe);
            }
        }
		// The first entry's text gets no run font, so runs start after it; for example, values
		// "Total: " and "42" put the second font on characters 7 to 9.
		String firstValue = (String)((Map)styles.get(0)).get("value");
		int offset = firstValue.length();

		for (int i = 1; i < styles.size(); i++) {
			Map style = (Map)styles.get(i);
			String styledValue = (String)style.get("value");
			style = (Map)style.get("style");
			Font font = getFont(style);
			// An entry whose style sets no font property leaves its run in the cell's own font but
			// still advances the offset.
			if (font != null) {
				((RichTextString)o).applyFont(offset, offset + styledValue.length(), font);
			}
			offset += styledValue.length();
		}
		
		return (RichTextString)o;

	}
}
