package com.belvenix.rpc;

import com.belvenix.base.ISCInit;
import com.belvenix.datasource.DataSource;
import com.belvenix.util.DataTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The export writers' own rules, in-process: CSV quoting, XML escaping, Excel cell types and date
 * formats, the .xls row limit and header spans.
 */
public class DataExportTest {

    @BeforeAll
    static void init() throws Exception {
        ISCInit.go();
    }

    static byte[] export(Map settings, List rows, Map titles) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataExport.getDataExport(settings, null).exportResultSet(rows.iterator(), titles, out);
        return out.toByteArray();
    }

    static Map settings(Object... keysAndValues) {
        return new LinkedHashMap(DataTools.buildMap(keysAndValues));
    }

    static Map row(Object... keysAndValues) {
        return new LinkedHashMap(DataTools.buildMap(keysAndValues));
    }

    @Test
    public void csvQuotesValuesHoldingDelimitersQuotesLineBreaksOrEdgeSpaces() throws Exception {
        List rows = Arrays.asList(row("a", "x,y", "b", "say \"hi\""), row("a", "two\nlines", "b", " padded"),
                                  row("a", "plain", "b", null));
        String csv = new String(export(settings("exportAs", "csv", "exportFields", Arrays.asList("a", "b"),
                "lineBreakStyle", "unix"), rows, null), StandardCharsets.UTF_8);
        assertEquals("a,b\n\"x,y\",\"say \"\"hi\"\"\"\n\"two\nlines\",\" padded\"\nplain,\n", csv);
    }

    @Test
    public void xmlEscapesTextAndTurnsTitlesIntoElementNames() throws Exception {
        List rows = Arrays.asList(row("name", "<b>Tom & \"Jerry\"</b>\u0001", "n", 7));
        Map titles = new LinkedHashMap(DataTools.buildMap("name", "Full name", "n", "2nd"));
        String xml = new String(export(settings("exportAs", "xml", "exportHeader", "a -- b"), rows, titles),
                StandardCharsets.UTF_8);
        assertTrue(xml.contains("<!-- a - - b -->"), xml);
        assertTrue(xml.contains("<Full_name>&lt;b&gt;Tom &amp; &quot;Jerry&quot;&lt;/b&gt;</Full_name>"), xml);
        assertTrue(xml.contains("<_2nd>7</_2nd>"), xml);
    }

    @Test
    public void excelWritesNumbersAndDatesAsTypedCells() throws Exception {
        Map config = DataTools.buildMap("ID", "exportCells", "fields", Arrays.asList(
                DataTools.buildMap("name", "born", "type", "date", "dateFormatter", "toUSShortDate"),
                DataTools.buildMap("name", "count", "type", "integer"),
                DataTools.buildMap("name", "code", "type", "text")));
        DataSource ds = DataSource.fromConfig(config, null);
        java.util.Date born = new GregorianCalendar(2024, 2, 5).getTime();
        List rows = Arrays.asList(row("born", born, "count", "42", "code", "007"));
        List fields = Arrays.asList("born", "count", "code");
        for (String format : new String[] {"xls", "ooxml"}) {
            try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(
                    export(settings("exportAs", format, "dataSource", ds, "exportFields", fields), rows, null)))) {
                Row data = wb.getSheetAt(0).getRow(1);
                assertEquals(CellType.NUMERIC, data.getCell(0).getCellType(), format);
                assertTrue(DateUtil.isCellDateFormatted(data.getCell(0)), format);
                assertEquals("MM/DD/YYYY", data.getCell(0).getCellStyle().getDataFormatString(), format);
                assertEquals(born, data.getCell(0).getDateCellValue(), format);
                assertEquals(42.0, data.getCell(1).getNumericCellValue(), format);
                assertEquals("007", data.getCell(2).getStringCellValue(), format);
            }
        }
        // exportDatesAsFormattedString: the date as text, formatted as the field asks
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(export(settings("exportAs", "ooxml",
                "dataSource", ds, "exportFields", fields, "exportDatesAsFormattedString", true), rows, null)))) {
            assertEquals("03/05/2024", wb.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
        }
    }

    @Test
    public void xlsStopsAt65536Rows() throws Exception {
        List rows = new ArrayList();
        for (int i = 0; i < 65540; i++) rows.add(row("n", i));
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(
                export(settings("exportAs", "xls", "exportFooter", "end"), rows, null)))) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals(65535, sheet.getLastRowNum());
            assertEquals(65534.0, sheet.getRow(65535).getCell(0).getNumericCellValue());
        }
    }

    @Test
    public void headerSpansAreMergedAboveTheColumnTitles() throws Exception {
        List spans = Arrays.asList(DataTools.buildMap("title", "Names", "fields", Arrays.asList(
                DataTools.buildMap("name", "commonName", "title", "Animal", "fieldNum", 0),
                DataTools.buildMap("name", "scientificName", "title", "Latin", "fieldNum", 1))));
        Map titles = new LinkedHashMap(DataTools.buildMap("commonName", "Animal", "scientificName", "Latin",
                "lifeSpan", "Life Span"));
        List rows = Arrays.asList(row("commonName", "Lion", "scientificName", "Panthera leo", "lifeSpan", 15));
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(export(settings("exportAs", "ooxml",
                "exportFields", Arrays.asList("commonName", "scientificName", "lifeSpan"),
                "exportHeaderSpans", spans), rows, titles)))) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("Names", sheet.getRow(0).getCell(0).getStringCellValue());
            assertTrue(sheet.getMergedRegions().contains(new CellRangeAddress(0, 0, 0, 1)), sheet.getMergedRegions().toString());
            assertEquals("Latin", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals("Panthera leo", sheet.getRow(2).getCell(1).getStringCellValue());
        }
    }
}
