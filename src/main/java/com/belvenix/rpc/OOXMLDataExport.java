package com.belvenix.rpc;

import java.io.IOException;

import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Keeps every reference to the Excel 2007 (OOXML, .xlsx) classes of POI in one place, so that
 * ExcelDataExport loads them only when an .xlsx export is asked for; when the poi-ooxml jars are
 * missing the caller gets a NoClassDefFoundError it can report, and .xls exports still work.
 */
public class OOXMLDataExport {

    /** Rows an SXSSF sheet keeps in memory before flushing older ones to its temporary file. */
    private static final int STREAMING_WINDOW_SIZE = 100;

    /** A new, empty in-memory .xlsx workbook. */
    public static Workbook getXSSFWorkbook() {
        return new XSSFWorkbook();
    }

    /**
     * A new, empty streaming .xlsx workbook: only the last rows of each sheet stay in memory, so
     * large exports need little heap.  Closing it also deletes its temporary files.
     */
    public static Workbook getSXSSFWorkbook() {
        return new SXSSFWorkbook(STREAMING_WINDOW_SIZE) {
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    dispose();
                }
            }
        };
    }

    /** A rich text string for an .xlsx cell, ready for fonts applied to parts of it. */
    public static RichTextString getXSSFRichTextString(String value) {
        return new XSSFRichTextString(value);
    }

    /**
     * A streaming sheet can only auto-size columns it tracked while its rows were in memory;
     * start tracking every column.  Other sheets need nothing.
     */
    public static void trackColumnsForAutoSizing(Sheet sheet) {
        if (sheet instanceof SXSSFSheet) {
            ((SXSSFSheet)sheet).trackAllColumnsForAutoSizing();
        }
    }
}
