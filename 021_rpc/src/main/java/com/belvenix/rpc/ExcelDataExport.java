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
import java.util.Hashtable;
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
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;

/** This utility exports in Excel format - both Excel 2003 (.xls) and Excel 2007 (XLSX) formats are supported.
 */
public class ExcelDataExport extends Base {

    private static Logger log = new Logger(ExcelDataExport.class.getName());
    
    public static Class getExportObjectType() throws ClassNotFoundException {
		return Reflection.classForName("org.apache.poi.ss.usermodel.Workbook");
    }
    
    static void exportResultSet(DataExport export, boolean outputExcel2007, List dataRows, Map columnRemap,
								Writer responseWriterStream) 
		throws Exception {
        new ExcelDataExport().export(export, outputExcel2007, dataRows, columnRemap, responseWriterStream, null,
									 null);
    }

    static void exportResultSet(DataExport export, boolean xlsx, List dataRows, Map columnRemap,
								Writer responseWriterStream, Writer inputInfoStream, Map userContext,
								DataSource ds) throws Exception {
        new ExcelDataExport().export(export, xlsx, dataRows, columnRemap, responseWriterStream, inputInfoStream, 
									 userContext, ds);
    }

    static void exportResultSet(DataExport export, boolean outputExcel2007, List dataRows, Map columnRemap,
								Writer responseWriterStream, Writer inputInfoStream, 
                                OutputStream responseOutputStream, OutputStream inputInfoOutputStream,
                                Map userContext, DataSource ds) 
		throws Exception {
		new ExcelDataExport().export(export, outputExcel2007, dataRows, columnRemap, responseWriterStream,
									 inputInfoStream, responseOutputStream, inputInfoOutputStream, 
									 userContext, ds); 
	}

	public static void exportResultSet(DataExport export, boolean outputExcel2007, List dataRows, Map columnRemap,
								OutputStream responseOutputStream) 
		throws Exception {
		new ExcelDataExport().export(export, outputExcel2007, dataRows, columnRemap, responseOutputStream, 
                                     null, null);
	}

    void export(DataExport export, boolean outputExcel2007, List dataRows, Map columnRemap,
								OutputStream responseOutputStream, Map userContext, DataSource ds) throws Exception {
        export(export, outputExcel2007, dataRows, columnRemap, null, null, responseOutputStream, null, userContext, 
			   ds);
    }
    
    void export(DataExport export, boolean outputExcel2007, List dataRows, Map columnRemap,
			    Writer responseWriterStream, Map userContext, DataSource ds) throws Exception {
        export(export, outputExcel2007, dataRows, columnRemap, responseWriterStream, null, null, null, userContext, 
			   ds);
    }
    
 	void export(DataExport export, boolean outputExcel2007, List dataRows, Map columnRemap,
		        Writer responseWriterStream, Writer inputInfoStream, Map userContext, DataSource ds) throws Exception {
 		export(export, outputExcel2007, dataRows, columnRemap, responseWriterStream, inputInfoStream, 
			   null, null, userContext, ds); 
	}

    public void export(final DataExport export, final boolean outputExcel2007, final List dataRows, 
					   final Map columnRemapArg, final Writer responseWriterStream, 
                       final Writer inputInfoStream, final OutputStream responseOutputStream, 
                       final OutputStream inputInfoOutputStream,
					   final Map userContext, final DataSource ds) 
		throws Exception {
        Object exportObject = getExportObject(export, outputExcel2007, dataRows, 
											  columnRemapArg, userContext, ds);
        writeExportObject(exportObject, responseWriterStream, inputInfoStream, responseOutputStream, 
						  inputInfoOutputStream);
    }
    
	private Workbook workbook;
    
    public Object getExportObject(final DataExport export, final boolean xlsx, final List dataRows, 
								  Map columnRemap, Map userContext, final DataSource ds) 
		throws Exception {
		try {
            if (xlsx) {
                try {
                    // Loading XSSF classes can fail at runtime when the OOXML jars are absent,
                    // which surfaces as NoClassDefFoundError rather than an exception.
                    workbook = OOXMLDataExport.getXSSFWorkbook();
                } catch (NoClassDefFoundError ncdfe) {
                    throw new Exception("Trouble loading Apache POI OOXML classes - are the poi-ooxml " + 
										"and poi-ooxml-schemas .jar files deployed?  These are required " + 
										"in addition to the base POI .jar if you want to export in Excel " +
										"2007 format", ncdfe);
                }
            } else {
                workbook = new HSSFWorkbook();
            }

			if (userContext == null) {
				userContext = new HashMap();
				// Settings fall back to the empty context so later calls on export.settings don't
				// hit null when no user context was given.
				if (export.settings == null) export.settings = userContext;
			}

            Sheet worksheet = workbook.createSheet();
			int rowIndex = 0;
				
			Collection columns;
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
                if (columnRemap == null) columnRemap = export.getColumnNames(dataRows);
                columns = columnRemap.keySet();
                headers = new ArrayList(columnRemap.values());
            }
           
            int cellIndex = 0;
            
            String exportHeader = (String)userContext.get("exportHeader");
            if ((exportHeader != null) && !exportHeader.equals("")) {
                Row row = worksheet.createRow(rowIndex++);
                // The title row is merged across all header columns; with headers empty this range
                // ends at column -1.
                worksheet.addMergedRegion(new CellRangeAddress(0, 0, 0, headers.size()-1));
                Cell cell = row.createCell(0, 1);
                cell.setCellValue(exportHeader);
                
                row = worksheet.createRow(rowIndex++);
            }

			boolean headerless = false;
			if (userContext.get("exportHeaderless") != null) {
				headerless = (DataTools.asBoolean(userContext.get("exportHeaderless"), false));
			}

			if (!headerless) {
				headerSpanStyle = workbook.createCellStyle();
				headerSpanStyle.setAlignment(CellStyle.ALIGN_CENTER);
				// Span rows are written above the column header row, so rowIndex advances past
				// them before the header row is created.
				rowIndex = calcHeaderSpans(worksheet, export, rowIndex);
				calcOtherFields(worksheet, export, rowIndex);
				
                rowIndex++;
				Row row = worksheet.createRow(rowIndex);
				for (Iterator h = headers.iterator(); h.hasNext();) {
					String header = (String)h.next();
					// Columns whose name contains "$style" hold style data for another column and
					// never get a header cell or a cellIndex slot, matching the skip in the data
					// loop.
					if (header.indexOf("$style") != -1) continue;
					if (header != null) {
						Cell cell = row.createCell(cellIndex, 1);
						cell.setCellValue(header);
					}
					
					cellIndex++;
				}
			}
				
            CellStyle wrapStyle = workbook.createCellStyle();
            wrapStyle.setWrapText(true);
            
            List<Map> formulaFields = (List<Map>)userContext.get("formulaFields");
            List<Map> formulaRemap = (List<Map>)userContext.get("formulaRemap");
            
            Map<String, Integer> indexedColumns = new HashMap<String, Integer>();
            Integer index = 0;
            
            for (Iterator i= columns.iterator();i.hasNext();) {
                indexedColumns.put((String) i.next(), index++);
            }
            
            FormulaEvaluator evaluator = null;
            Map<String, Map> formulas = new HashMap<String, Map>();
           
            if(formulaFields != null){
                
                CreationHelper createHelper = workbook.getCreationHelper();
                 evaluator = createHelper.createFormulaEvaluator();
                 
                for(int i = 0; i < formulaFields.size();i++){
                    
                    Map formulaField = formulaFields.get(i);
                    String text = (String)formulaField.get("text");
                    Map<String, String> vars = (Map<String, String>)formulaField.get("formulaVars");
                    Map<String, Integer> newVars = new HashMap<String, Integer>();
                    if(vars != null){
                        for(String key :vars.keySet()){
                            if(!newVars.containsKey(key)){
                                // Looks up which exported column the variable's field name maps to
                                // via formulaRemap's name-to-title pairs, then takes that title's
                                // position in the column order. If formulaRemap is null while vars
                                // is non-empty this loop throws.
                                for( Map<String, String> remap :formulaRemap){
                                    if(vars.get(key).equals(remap.get("name"))){
                                        newVars.put(key,indexedColumns.get(remap.get("title")));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                   
                    formulaField.put("newVars", newVars);
                    formulas.put((String)formulaField.get("title"), formulaField);
                } 
            }
           
				
			// Stops at 65536 rows for .xls because the HSSF format holds at most 65536 rows
			// (indices 0 to 65535); XLSX is not capped here. Header, span and title rows count
			// toward the limit, so fewer data rows fit when those are present.
			for (Iterator rowIterator = dataRows.iterator(); rowIterator.hasNext() && 
									(xlsx || rowIndex < 65536);) {

				Object o = rowIterator.next();
				Map record;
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

				if (record == null) continue;
				
                Row row = worksheet.createRow(rowIndex++);
				
				cellIndex = 0;
				for (Iterator c = columns.iterator(); c.hasNext(); ) {
					String columnName = (String)c.next();
                    
					if (columnName.indexOf("$style") != -1) { // skip anything that isnt just the value
						continue;
					}
					Object cellValue = record.get(columnName);
					String stringifiedValue = (cellValue == null) ? null : cellValue.toString();
					Cell cell = null;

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
                    
                    Map formula = (Map)formulas.get(columnName);
                    if(formula != null){
                        String text = (String)formula.get("text");
                        Map<String, Integer> vars = (Map<String, Integer>)formula.get("newVars");
                        // Every word-character run in the formula text is a candidate variable;
                        // only runs that match a key of newVars are replaced, others are copied
                        // through unchanged by appendTail.
                        Pattern pattern = Pattern.compile("(\\w+)");
                        Matcher matcher = pattern.matcher(text);
                        StringBuffer buffer = new StringBuffer();
                       
                        while(matcher.find()){
                            for(String var : vars.keySet()){
                                if(var.equals(matcher.group())){
                                    int mappedIndex = vars.get(var);
                                    // The variable becomes a reference to the same row and the
                                    // column index recorded for its remapped title, e.g. row 4 and
                                    // column 2 format as "C5".
                                    String newVar = new CellReference(row.getRowNum(), mappedIndex).formatAsString();
                                    matcher.appendReplacement(buffer, newVar);
                                }
                            }  
                        }
                        
                        matcher.appendTail(buffer);
                        String transformedFormula = ExcelFormulaParser.transform(buffer.toString());
                        cell = row.createCell(cellIndex, 2);
                        cell.setCellFormula(transformedFormula);

                        // A formula that evaluates to an error is cleared so the cell falls
                        // through to the plain-value path below; formulaWasSet stays false in that
                        // case.
                        if(evaluator.evaluateFormulaCell(cell) == Cell.CELL_TYPE_ERROR){
                            cell.setCellFormula(null);
                        } else {
                            formulaWasSet = true;
                        }    
                    }
                    
					normalizeBackgroundColor(styles);

					Map styleElements = null;
					if (styles != null) {
						styleElements = (Map)styles.get(0);
					}
                    
					if (!formulaWasSet && (cellValue != null || styleElements != null)) { // there is data
						
						// A rawValue in the first style entry overrides the record value, so
						// styled cells can carry a typed value separate from their display text.
						if (styleElements != null && styleElements.get("rawValue") != null) {
							cellValue = styleElements.get("rawValue");
						}
						
						// A string that starts with "0" after trimming stays text, so "007" keeps
						// its leading zeros; other strings are tried as numbers and left as
						// strings when parsing fails. This also keeps "0.5" as text.
						if (cellValue instanceof String) { // if it is a padded number don't convert, otherwise leading 0s disappear
							if (!(((String)cellValue).trim().indexOf("0") == 0)) {
								try {
									cellValue = new Double((String)cellValue);
								} catch (NumberFormatException e) {}
							}
						}

						if (cellValue instanceof Number) {
							cell = row.createCell(cellIndex, 0);
							cell.setCellValue(((Number)cellValue).doubleValue());
						} else if (cellValue instanceof Date) {
							// With exportDatesAsFormattedString set, the date is written later as
							// its toString() text; no cell is created in this branch, so the cell
							// stays null.
							if (DataTools.getBoolean(userContext, "exportDatesAsFormattedString")) {
								cellValue = stringifiedValue;
							} else {
								cell = row.createCell(cellIndex, 0);
								double excelDateValue = DateUtil.getExcelDate((Date)cellValue);
								cell.setCellValue(excelDateValue);
							}
						} else {
							cell = row.createCell(cellIndex, 1);
							cell.setCellValue((cellValue == null) ? null : cellValue.toString());
						}
	
                        // style cell or apply special cell style for Date types
						if (styleElements != null) {
							if (styleElements.get("style") != null) {
								styleElements = (Map)styleElements.get("style");
							}							
							// Dates with a style but no dateFormatter are only swapped to their
							// string form here; the cell itself is not restyled.
							if (cellValue instanceof Date) {
								String dateFormatter = (String)styleElements.get("dateFormatter");
								if (dateFormatter != null) {
									cell.setCellStyle(getCellStyle(styleElements, false, null));
								} else {
									cellValue = stringifiedValue;
								}
							} else {
								cell.setCellStyle(getCellStyle(styleElements, false, null));
							}
						} else if (cellValue instanceof Date) {
							String dsfDateFormatter = null;
							if (ds != null) {
								DSField field = ds.getField(columnName);
								if (field != null) {
									dsfDateFormatter = (String)field.getProperty("dateFormatter");
								}
							}
							// Unstyled dates get a date format from the DataSource field's
							// dateFormatter if any, else the default Excel pattern from
							// excelFormatFromSmartClientDateFormatter.
							cell.setCellStyle(getCellStyle(null, true, dsfDateFormatter));
						} else {
							cell.setCellStyle(wrapStyle);
						}
	
                        // Support spans of text formatting
						if (styles != null && styles.size() > 1) {
							// Multiple style entries mean the value was rendered as several
							// differently formatted spans, so the plain value is replaced by rich
							// text built from those spans.
							cell.setCellValue(buildRichTextString(styles, stringifiedValue));
						}
					}
					
				    cellIndex++;
				}
			}
			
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
				// The footer needs two rows (a blank one, then the text), so on .xls it is dropped
				// unless both still fit below row 65535.
				if (xlsx || rowIndex < 65535) {
                    Row row = worksheet.createRow(rowIndex++);
                    row = worksheet.createRow(rowIndex);
                    worksheet.addMergedRegion(new CellRangeAddress(rowIndex, rowIndex, 0, headers.size()-1));
					Cell cell = row.createCell(0, 1);
					cell.setCellValue(exportFooter);
				}
			}

			// Spans are written last because outputHeaderSpans reuses or creates rows by index
			// after all data rows exist.
			outputHeaderSpans(worksheet);
                
		} catch (java.lang.Throwable e) {
			e.printStackTrace();
		}
		return workbook;
	}
    
    // -------------------------------- Header Spans Definition
    List headers;
    List<HeaderSpan> headerSpans = new ArrayList<HeaderSpan>();
    
    CellStyle headerSpanStyle;
    
    /** Calc the header spans from the "exportHeaderSpans" setting, unless
     * "exportShowHeaderSpanTitles" is false.
     */
    protected int calcHeaderSpans(Sheet worksheet, DataExport export, int rowIndex) {
        List spans = (List)export.settings.get("exportHeaderSpans");
        boolean exportSpans = true;
        if (export.settings.containsKey("exportShowHeaderSpanTitles")) {
            exportSpans = DataTools.asBoolean(export.settings.get("exportShowHeaderSpanTitles"));
        }
        if ((spans == null) || !exportSpans) return rowIndex;
        return _calcHeaderSpans(worksheet, spans, rowIndex, 0);
    }

    private class HeaderSpan {
        public int row;
		public int endRow = -1;
        public int startCol;
        public int endCol;
        public String title;
    }

    protected int _calcHeaderSpans(Sheet worksheet, List spans, int rowIndex, int colIndex) {
        // Spans with children place their child spans one row lower; the deepest row reached is
        // returned so the header row goes below every span level.
        int tmpRowIndex = rowIndex + 1; // the row used for any spans with child columns
        
        for (Iterator i = spans.iterator(); i.hasNext(); ) {
            Map span = (Map)i.next();
            String title = (String)span.get("title");
            
            List columnsSpanned = getColumnsSpanned(span);
            
            List subSpans = (List)span.get("spans");
            if (subSpans != null) {
                // The recursive call already returns a row index, so adding rowIndex again offsets
                // nested depths further.
                tmpRowIndex = Math.max(tmpRowIndex, rowIndex + _calcHeaderSpans(worksheet, subSpans, 
                        rowIndex+1, colIndex));
            } else {
                List fields = (List)span.get("fields");
                if (fields != null) {
                    for (Iterator k = fields.iterator(); k.hasNext(); ) {
                        Map field = (Map)k.next();
                        HeaderSpan hs = new HeaderSpan();
                        hs.row = rowIndex + 1;
                        hs.endCol = hs.startCol = ((Number)field.get("fieldNum")).intValue();
                        hs.title = (String)field.get("title");
                        headerSpans.add(hs);
                    }
                }
            }

            colIndex += columnsSpanned.size();
            
            int first = -1;
            int last = -1;
            // Column indices are sorted ascending; any gap means the span's columns are not
            // adjacent and cannot be merged as one region.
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
					// Columns are found by name in headers, so this depends on headers already
					// being built and on names matching header values.
					int colNum = headers.indexOf(fieldName);
					if (colNum == -1) {
						log.warn("headerSpan definition names an unknown field '" + fieldName + "' - ignoring");
						continue;
					}
					columns.add(new Integer(colNum));
				}
			}
        }
        
        Collections.sort(columns);
        return columns;
    }
    
	protected void rearrangeSpannedColumns(List cols) {
		List copyHeaders = new ArrayList(headers);
		int first = (Integer)cols.get(0);
		int last = first;

        for (int i = 1; i < cols.size(); i++) {
            int colNum = (Integer)cols.get(i);
			if (colNum != (last + 1)) {
				String colName = (String)headers.get(colNum);
				String lastColName = (String)headers.get(last);
				copyHeaders.remove(colName);
				// Each out-of-place column is moved to sit immediately after the last contiguous
				// column, e.g. columns 1,2,5 become 1,2,3 with the former column 5 now at 3.
				copyHeaders.add(copyHeaders.indexOf(lastColName) + 1, colName);
			}
		}
		headers = copyHeaders;
	}

    protected void calcOtherFields(Sheet worksheet, DataExport export, int rowIndex) {
        Map otherFields = (Map)export.settings.get("exportOtherFields");
        if (otherFields == null) return;
        
        for (Iterator i = otherFields.values().iterator(); i.hasNext(); ) {
            Map field = (Map)i.next();
            HeaderSpan hs = new HeaderSpan();
            // Non-span fields get a header cell merged vertically from the top row down to the
            // column header row.
            hs.row = 0;
            hs.endRow = rowIndex;
            hs.endCol = hs.startCol = ((Number)field.get("fieldNum")).intValue();
            hs.title = (String)field.get("title");
            headerSpans.add(hs);
        }
    }

    protected void outputHeaderSpans(Sheet worksheet) {
        for (Iterator<HeaderSpan> i = headerSpans.iterator(); i.hasNext(); ) {
            HeaderSpan hs = i.next();
            Row row = worksheet.getRow(hs.row);
            if (row == null) {
                row = worksheet.createRow(hs.row);
            }
            for (int j = hs.startCol; j <= hs.endCol; j++) {
                Cell cell = row.createCell(j, 1);
                if (j == hs.startCol) cell.setCellValue(hs.title);
                cell.setCellStyle(headerSpanStyle);
            }
			// A merge is only added when the span covers more than one cell; single cells need no
			// merged region.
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

		// The export object must be an instance of this workbook's own class or a subclass, so a
		// workbook from the other format is rejected.
		if (!workbook.getClass().isAssignableFrom(exportObject.getClass())) {
			throw new Exception("The supplied export object is of type " + exportObject.getClass().getName() +
				".  We were expecting an object of type " + workbook.getClass().getName() + 
				" (or a subclass)"); 
		}

        if (responseOutputStream != null) {
            workbook.write(responseOutputStream);
            if (inputInfoOutputStream != null) {
                workbook.write(inputInfoOutputStream);
            }
		} else {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			workbook.write(outputStream);
			byte[] byteArray = outputStream.toByteArray();
			char[] charArray = new char[byteArray.length];
			// Each byte is widened to a char from 0 to 255, so a writer using a one-byte-per-char
			// encoding such as ISO-8859-1 reproduces the binary file unchanged.
			for (int i=0; i<byteArray.length; i++) {
				charArray[i] = (char)(byteArray[i] & 0xFF);
			}
			responseWriterStream.write(charArray);	
            if (inputInfoStream != null) {
                inputInfoStream.write(charArray);
            }
		}
    }
        
    public void setExportObject(Object exportObject) throws Exception {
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
		if (styles == null) return;
		Map firstStyle = (Map)styles.get(0);
		if (firstStyle.get("value") == null) return;
		// From here firstStyle holds the inner "style" map, not the outer entry, and may be null.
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
		if (colorCache.get(targetColor) != null) {
			return (Short)colorCache.get(targetColor);
		}

		// Expects "#RRGGBB"; shorter forms, names or a missing "#" throw on parse.
		int red = Integer.parseInt(targetColor.substring(1, 3), 16);
		int green = Integer.parseInt(targetColor.substring(3, 5), 16);
		int blue = Integer.parseInt(targetColor.substring(5), 16);
		int[] targetHsl = rgbToHsl(red, green, blue);
		Hashtable excelColors = HSSFColor.getIndexHash();
		// The largest possible delta is 240 × 3 = 720, so 960 is always beaten by the first
		// palette color.
		float smallestDelta = 960;
		short closestColor = 64;
		for (Iterator i = excelColors.keySet().iterator(); i.hasNext(); ) {
			Integer excelColorIndex = (Integer)i.next();
			HSSFColor excelColor = (HSSFColor)excelColors.get(excelColorIndex);
			short[] triplet = excelColor.getTriplet();
			int[] hsl = rgbToHsl(triplet[0], triplet[1], triplet[2]);
			// Hue is compared linearly, not around the circle, so hues 2 and 238 count as far
			// apart.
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
			if (l < 0.5) {
				s = (max - min) / (max + min);
			} else {
				s = (max - min) / (2 - max - min);
			}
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
		if (h < 0) {
			h += 240;
		}
		s = Math.floor((s * 240) + 0.5);
		l = Math.floor((l * 240) + 0.5);
		
		int[] rtnVal = new int[3];
		rtnVal[0] = (int)h;
		rtnVal[1] = (int)s;
		rtnVal[2] = (int)l;
		return rtnVal;
	}

	private Map styleCache = new HashMap();
	private Map fontCache = new HashMap();
	private Map formatCache = new HashMap();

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

		// The cache key joins the three values as strings, nulls included, e.g. "null#FF0000null";
		// fonts set by other properties are not in the key.
		String combo = color + backgroundColor + dateFormatter;
		if (styleCache.get(combo) != null) {
			style = (CellStyle)styleCache.get(combo);
		} else {
			font = getFont(cellStyleElements);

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
				style.setFillPattern(CellStyle.SOLID_FOREGROUND);
			}
			if (font != null) style.setFont(font);
			if (format != null) {
				short dataFormat = format.getFormat(excelFormatFromSmartClientDateFormatter(dateFormatter));
				style.setDataFormat(dataFormat);
			}
			style.setWrapText(true);
			styleCache.put(combo, style);
		}
		return style;

	}

	private Font getFont(Map cellStyleElements) {
		Font font = null;

		if (cellStyleElements != null) {
			String color = (String)cellStyleElements.get("color");
			String fontFamily = (String)cellStyleElements.get("fontFamily");
			String fontWeight = (String)cellStyleElements.get("fontWeight");
			String fontSize = (String)cellStyleElements.get("fontSize");	
			String fontStyle = (String)cellStyleElements.get("fontStyle");
			if ((color != null) || (fontFamily != null) || (fontWeight != null) || (fontSize != null) || (fontStyle != null)) {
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
						font.setBoldweight(mapFontWeight(fontWeight));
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
		return cssFontName;
	} 
	
	/* Map CSS font weight values (fontWeight) to one the POI constants defines - Font.BOLDWEIGHT_BOLD, Font.BOLDWEIGHT_NORMAL
	 Also will accept any of the following fontWeight values - normal, bold, bolder, lighter, 100, 200, 300, 400, 500, 600, 700, 800,
	 900 and will map values between 500 and 900 to bold
	 */
	protected short mapFontWeight(String fontWeight) {
		// Numeric weights are compared as strings, so "500" to "900" match, and so do strings like
		// "6" or "55" that fall between them lexically.
		if (("bold".equals(fontWeight)) || ("bolder".equals(fontWeight)) || 
		    (("500".compareTo(fontWeight) <= 0) && ("900".compareTo(fontWeight) >= 0))) {
			return Font.BOLDWEIGHT_BOLD; 
		}
		return Font.BOLDWEIGHT_NORMAL;
	} 
	
	/* The default implementation applies the value as-is and expects it to be handles gracefully by POI */
	protected short mapFontSize(String fontSize) {
		// Throws NumberFormatException for units such as "12px"; only plain integers work.
		return Short.parseShort(fontSize);
	}

	protected boolean isFontItalic(String fontStyle) {
		return ("italic".equals(fontStyle) || "oblique".equals(fontStyle));
	}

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
		return "\"" + formattedString + "\";\"" + formattedString +"\"";
	}

	private RichTextString buildRichTextString(List styles, String stringValue) throws Exception {

		Object o;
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
		String firstValue = (String)((Map)styles.get(0)).get("value");
		// Rich-text offsets are character positions into stringValue; this assumes the entry
		// values concatenate to exactly that string.
		int offset = firstValue.length();

		for (int i = 1; i < styles.size(); i++) {
			Map style = (Map)styles.get(i);
			String styledValue = (String)style.get("value");
			style = (Map)style.get("style");
			Font font = getFont(style);
			if (font != null) {
				((RichTextString)o).applyFont(offset, offset + styledValue.length(), font);
			}
			offset += styledValue.length();
		}
		
		return (RichTextString)o;

	}
}
