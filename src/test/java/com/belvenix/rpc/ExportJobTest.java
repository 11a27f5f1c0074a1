/*
 * Runs exports of the animals fetch through an RPC session against the running test server and
 * checks what the client receives as CSV, XML, .xls and .xlsx. It also checks that JSON is refused
 * on animals but allowed through the documents exportJSON operation. exportAnimals builds every
 * request from the shared ANIMALS fragment and appends the format-specific properties before the
 * closing brace. The filesystem test points export.location in the global Config at a temporary
 * folder and restores the earlier value in finally. createDocumentsTable and insertDocument write
 * straight through the hsqldb connection, so the JSON export has a known row to find by its unique
 * title.
 */
package com.belvenix.rpc;

import com.belvenix.base.Config;
import com.belvenix.sql.SQLConnectionManager;
import com.belvenix.test.RpcSession;
import com.belvenix.test.RpcSession.Reply;
import com.belvenix.test.TestServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.UUID;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Exports of a client fetch through the running server's /svc/IDACall: to the client in every
 * format, and to the folder in export.location.
 */
public class ExportJobTest {

    /**
     * Request properties shared by every animals export: a fetch with empty criteria, only two of
     * the animals fields exported, and a header and footer whose placement each format test
     * checks. The text has no surrounding braces and no trailing comma, so extra properties must
     * start with a comma.
     */
    static final String ANIMALS = "\"appID\":\"builtinApplication\",\"operation\":\"animals_fetch\","
            + "\"dataSource\":\"animals\",\"operationType\":\"fetch\",\"criteria\":{},\"exportResults\":true,"
            + "\"exportFields\":[\"commonName\",\"lifeSpan\"],\"exportHeader\":\"Zoo list\",\"exportFooter\":\"end\"";

    /**
     * Wraps ANIMALS plus the caller's extra properties in braces; for example
     * ",\"exportAs\":\"csv\"" yields one JSON object ending in "exportAs":"csv".
     */
    static Reply exportAnimals(String more) throws Exception {
        return new RpcSession().idaCall("", "{" + ANIMALS + more + "}");
    }

    @Test
    public void fetchIsExportedToTheClientInEachFormat() throws Exception {
        Reply csv = exportAnimals(",\"exportAs\":\"csv\"");
        assertEquals("attachment; fileName=export.csv", csv.contentDisposition);
        assertTrue(csv.contentType.startsWith("text/csv"), csv.contentType);
        String text = csv.text();
        // The CSV layout these assertions expect is the header line, one blank line, the column
        // titles, the data rows, another blank line and then the footer, with every line ending in
        // CRLF.
        assertTrue(text.startsWith("Zoo list\r\n\r\nAnimal,Life Span\r\n"), text);
        assertTrue(text.contains("\r\nLion,15\r\n") && text.endsWith("\r\n\r\nend\r\n"), text);
        // scientificName is not in exportFields, so "Panthera" appearing anywhere would mean a
        // field outside the list leaked into the output.
        assertFalse(text.contains("Panthera"), text);

        String xml = exportAnimals(",\"exportAs\":\"xml\"").text();
        // In XML the header becomes a comment, and each column title becomes an element name with
        // its space dropped ("Life Span" becomes LifeSpan).
        assertTrue(xml.contains("<!-- Zoo list -->") && xml.contains("<Animal>Lion</Animal>")
                && xml.contains("<LifeSpan>15</LifeSpan>") && !xml.contains("Panthera"), xml);

        for (String format : new String[] {"xls", "ooxml"}) {
            Reply excel = exportAnimals(",\"exportAs\":\"" + format + "\"");
            // The file suffix follows the format: xls keeps its own name, while ooxml is sent as
            // .xlsx.
            assertEquals("attachment; fileName=export." + (format.equals("xls") ? "xls" : "xlsx"), excel.contentDisposition);
            try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(excel.body))) {
                Sheet sheet = wb.getSheetAt(0);
                assertEquals("Zoo list", sheet.getRow(0).getCell(0).getStringCellValue());
                assertEquals("Animal", sheet.getRow(2).getCell(0).getStringCellValue());
                assertEquals("Life Span", sheet.getRow(2).getCell(1).getStringCellValue());
                Row lion = null;
                // Row 0 holds the header and row 2 the titles, so data starts at row 3; the loop
                // stops before the last row, which holds the footer.
                for (int r = 3; r < sheet.getLastRowNum(); r++) {
                    Row row = sheet.getRow(r);
                    if (row.getCell(0) != null && "Lion".equals(row.getCell(0).getStringCellValue())) lion = row;
                }
                assertEquals(CellType.NUMERIC, lion.getCell(1).getCellType());
                assertEquals(15.0, lion.getCell(1).getNumericCellValue());
                // The footer is expected in the sheet's very last row, after all data rows.
                assertEquals("end", sheet.getRow(sheet.getLastRowNum()).getCell(0).getStringCellValue());
            }
        }

        // JSON only where an operation binding names it: not on animals, but on documents' exportJSON
        assertTrue(exportAnimals(",\"exportAs\":\"json\"").text().contains("client is not allowed to specify exportAs: 'json'"));
        // A random title makes the criteria match only the row inserted here, even when earlier
        // runs left other documents in the table.
        String title = "export-" + UUID.randomUUID();
        insertDocument(title, Timestamp.valueOf("2024-03-05 14:30:00"));
        String json = new RpcSession().idaCall("", "{\"appID\":\"builtinApplication\",\"operation\":\"exportJSON\","
                + "\"operationConfig\":{\"dataSource\":\"documents\",\"operationType\":\"fetch\"},"
                + "\"criteria\":{\"title\":\"" + title + "\"},\"exportResults\":true,\"exportAs\":\"json\","
                + "\"exportFields\":[\"title\",\"attachment\",\"attachment_date_created\"],"
                + "\"dateFormatter\":\"toJapanShortDateTime\"}").text();
        // The expected JSON shows the field titles as keys, no entry for the binary attachment,
        // and the timestamp written by toJapanShortDateTime as 2024/03/05 14:30.
        assertEquals("[\n{\"Title\":\"" + title + "\",\"Uploaded\":\"2024/03/05 14:30\"}\n]\n", json);
    }

    @Test
    public void exportToFilesystemWritesUnderExportLocationOnly() throws Exception {
        // Called for its side effect of having the server running before the export request is
        // sent.
        TestServer.baseUrl();
        File location = Files.createTempDirectory("exports").toFile();
        // The global Config is shared by every test in the JVM, so the old value is kept here for
        // restoring in finally.
        Object saved = Config.getGlobal().get("export.location");
        Config.getGlobal().put("export.location", location.getAbsolutePath());
        try {
            String toFile = ",\"exportAs\":\"csv\",\"exportToFilesystem\":true,\"exportToClient\":false,"
                    + "\"exportFilename\":\"animals.csv\",\"exportPath\":";
            // exportPath "reports" is resolved under export.location, so the file is expected at
            // location/reports/animals.csv.
            String reply = exportAnimals(toFile + "\"reports\"").text();
            File written = new File(location, "reports/animals.csv");
            assertTrue(reply.contains("Successfully exported"), reply);
            assertTrue(new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8).contains("Animal,Life Span"));

            // "../escaped" would resolve to a sibling of the temporary folder; the reply must
            // refuse it, and no file may appear there.
            reply = exportAnimals(toFile + "\"../escaped\"").text();
            assertTrue(reply.contains("is outside the export location"), reply);
            assertFalse(new File(location.getParentFile(), "escaped/animals.csv").exists());
        } finally {
            // A key that was absent before is removed rather than set to null, so later tests see
            // the same Config as before this one.
            if (saved == null) Config.getGlobal().remove("export.location");
            else Config.getGlobal().put("export.location", saved);
        }
    }

    /** Creates the table of webapp/shared/ds/documents.ds.xml when missing. */
    public static void createDocumentsTable() throws Exception {
        // Ensures the server, and with it the hsqldb connection pool, is up before a connection is
        // requested.
        TestServer.baseUrl();
        Connection conn = SQLConnectionManager.getConnection("hsqldb");
        try (Statement stmt = conn.createStatement()) {
            // IF NOT EXISTS lets every test call this without checking first; docId is generated,
            // so inserts leave it out.
            stmt.execute("CREATE TABLE IF NOT EXISTS documents (docId INTEGER GENERATED BY DEFAULT AS IDENTITY"
                    + " PRIMARY KEY, title VARCHAR(200), attachment BLOB, attachment_filename VARCHAR(255),"
                    + " attachment_filesize BIGINT, attachment_date_created TIMESTAMP)");
        } finally {
            // Returns the connection to the manager even when the statement fails; the connection
            // is taken before the try, so a failing getConnection has nothing to free.
            SQLConnectionManager.free(conn);
        }
    }

    static void insertDocument(String title, Timestamp created) throws Exception {
        // The table is created first so the insert also works on a database that has never held
        // documents.
        createDocumentsTable();
        Connection conn = SQLConnectionManager.getConnection("hsqldb");
        try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO documents (title, attachment,"
                + " attachment_filename, attachment_filesize, attachment_date_created) VALUES (?, ?, ?, ?, ?)")) {
            stmt.setString(1, title);
            // A three-byte attachment, with a filesize of 3 to match it.
            stmt.setBytes(2, new byte[] {1, 2, 3});
            stmt.setString(3, "a.bin");
            stmt.setLong(4, 3);
            stmt.setTimestamp(5, created);
            stmt.executeUpdate();
        } finally {
            SQLConnectionManager.free(conn);
        }
    }
}
