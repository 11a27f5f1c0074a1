/*
 * Builds report workbooks in-process with MultiSheetDataExport.buildWorkbook and reads them back
 * with POI. The first test passes a model with a fetched component, a component that carries its
 * own rows and caption, and a key figure, then checks for a cover sheet named Report first and one
 * sheet for each data component. The second test pushes a thread-local export.maxRows of 2 and
 * expects the animals fetch to raise ExportSizeExceededException. Both tests rely on the running
 * test server for the animals table.
 */
package com.belvenix.rpc;

import com.belvenix.base.Config;
import com.belvenix.test.TestServer;
import com.belvenix.util.DataTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A report model with a fetched component, a component carrying its rows and a key figure becomes
 * an .xlsx with a cover sheet and one sheet per data component; a fetch over the row cap fails.
 */
public class MultiSheetDataExportTest {

    /**
     * A component whose rows come from a fetch on the animals DataSource, with lifeSpan typed
     * integer so that its cells are expected as numbers.
     */
    static Map animalsComponent() {
        return DataTools.buildMap("title", "Animals", "fetch", DataTools.buildMap("dataSource", "animals"),
                "fields", Arrays.asList(DataTools.buildMap("name", "commonName", "title", "Animal"),
                        DataTools.buildMap("name", "lifeSpan", "title", "Life Span", "type", "integer")));
    }

    @Test
    public void buildWorkbookWritesCoverAndOneSheetPerComponent() throws Exception {
        TestServer.baseUrl();   // the server's start-up and the animals table
        // Three components, but only the first two carry data; the key figure gets no sheet of its
        // own, so the workbook has three sheets: the cover, Animals and Notes.
        Map model = DataTools.buildMap("report", DataTools.buildMap("title", "Zoo report"),
                "components", Arrays.asList(animalsComponent(),
                        DataTools.buildMap("title", "Notes", "caption", "Kept by hand",
                                "rows", Arrays.asList(DataTools.buildMap("note", "feed at noon")),
                                "fields", Arrays.asList(DataTools.buildMap("name", "note", "title", "Note"))),
                        DataTools.buildMap("title", "Species", "role", "keyFigure",
                                "keyFigure", DataTools.buildMap("value", 3, "calculatedAs", "count"))));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The workbook is written to bytes and closed before it is read, so the checks run against
        // the saved file rather than the in-memory objects.
        try (Workbook built = new MultiSheetDataExport().buildWorkbook(model, null)) {
            built.write(out);
        }
        try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray()))) {
            assertEquals(3, wb.getNumberOfSheets());
            Sheet cover = wb.getSheet("Report");
            assertEquals("Zoo report", cover.getRow(0).getCell(0).getStringCellValue());
            // The cover must be the first sheet, at index 0, ahead of the component sheets.
            assertEquals(0, wb.getSheetIndex(cover));

            Sheet animals = wb.getSheet("Animals");
            // Animals has no caption, so its column titles take row 0.
            assertEquals("Animal", animals.getRow(0).getCell(0).getStringCellValue());
            assertEquals("Life Span", animals.getRow(0).getCell(1).getStringCellValue());
            boolean lion = false;
            // Row order depends on the fetch, so every data row is scanned and the Lion row's
            // lifeSpan must be 15.
            for (int r = 1; r <= animals.getLastRowNum(); r++) {
                if ("Lion".equals(animals.getRow(r).getCell(0).getStringCellValue())) {
                    lion = animals.getRow(r).getCell(1).getNumericCellValue() == 15.0;
                }
            }
            assertTrue(lion);

            Sheet notes = wb.getSheet("Notes");
            // Notes has a caption, which takes row 0 and pushes the titles to row 1 and the data
            // to row 2.
            assertEquals("Kept by hand", notes.getRow(0).getCell(0).getStringCellValue());
            assertEquals("Note", notes.getRow(1).getCell(0).getStringCellValue());
            assertEquals("feed at noon", notes.getRow(2).getCell(0).getStringCellValue());
        }
    }

    @Test
    public void fetchOverTheRowCapRaisesExportSizeExceeded() throws Exception {
        TestServer.baseUrl();
        Map model = DataTools.buildMap("report", DataTools.buildMap("title", "Zoo report"),
                "components", Arrays.asList(animalsComponent()));
        // The override is set only on this thread and is popped in finally, so other tests keep
        // the normal row cap; the test relies on animals holding more than two rows.
        Config.pushThreadLocal(DataTools.buildMap("export.maxRows", "2"));
        try {
            MultiSheetDataExport.ExportSizeExceededException e = assertThrows(
                    MultiSheetDataExport.ExportSizeExceededException.class,
                    () -> new MultiSheetDataExport().buildWorkbook(model, null));
            // The message is expected to name both the cap and the DataSource that exceeded it.
            assertTrue(e.getMessage().contains("maximum of 2 rows for DataSource 'animals'"), e.getMessage());
        } finally {
            Config.popThreadLocal();
        }
    }
}
