/*
 * Exercises file upload and download for the documents DataSource through the running server. The
 * upload helpers build the JSON of one add or update by hand and send it as a multipart request,
 * with the file in the part attachment. download asks IDACall for a record's file by docId. stored
 * reads the row straight from the hsqldb table, so the tests check what was written rather than
 * what the server reports. The table is created once before all tests, and each test uses a random
 * title so that rows from other runs never match.
 */
package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.rpc.ExportJobTest;
import com.belvenix.sql.SQLConnectionManager;
import com.belvenix.test.RpcSession;
import com.belvenix.test.RpcSession.Reply;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Files of the binary field of webapp/shared/ds/documents.ds.xml through the running server: a
 * multipart add or update stores them, downloadFile and viewFile send them back, and a file over
 * the field's maxFileSize is refused; a copy whose field sets encodeInResponse sends the contents as base64.
 */
public class DSRequestUploadTest {

    @BeforeAll
    static void table() throws Exception {
        ExportJobTest.createDocumentsTable();
    }

    /**
     * Shortcut for the documents DataSource.
     */
    static Reply upload(String opType, String values, String fileName, byte[] content) throws Exception {
        return upload("documents", opType, values, fileName, content);
    }

    static Reply upload(String dataSource, String opType, String values, String fileName, byte[] content) throws Exception {
        // The operation is named dataSource_opType. The attachment value is a browser-style fake
        // path ending in the file name; the doubled backslashes in the source become single
        // escaped backslashes in the JSON text.
        return new RpcSession().upload("{\"appID\":\"builtinApplication\",\"operation\":\"" + dataSource + "_" + opType
                + "\",\"dataSource\":\"" + dataSource + "\",\"operationType\":\"" + opType + "\",\"values\":{" + values
                + ",\"attachment\":\"C:\\\\fakepath\\\\" + fileName + "\"}}", "attachment", fileName, content);
    }

    static Reply download(String opType, long docId, String fileName) throws Exception {
        // The file name is appended to the URL path, and download_fieldname and download_filename
        // in the criteria name the field and file to send.
        return new RpcSession().idaCall("/" + fileName, "{\"appID\":\"builtinApplication\",\"operation\":\"documents_"
                + opType + "\",\"dataSource\":\"documents\",\"operationType\":\"" + opType + "\",\"criteria\":{"
                + "\"docId\":" + docId + ",\"download_fieldname\":\"attachment\",\"download_filename\":\"" + fileName + "\"}}");
    }

    /** The stored row with the title: filename, filesize, date_created, content; null when none. */
    static Object[] stored(String title) throws Exception {
        // The connection is freed in finally, even when the query fails or finds no row.
        Connection conn = SQLConnectionManager.getConnection("hsqldb");
        try (PreparedStatement stmt = conn.prepareStatement("SELECT attachment_filename, attachment_filesize,"
                + " attachment_date_created, attachment FROM documents WHERE title = ?")) {
            stmt.setString(1, title);
            ResultSet rs = stmt.executeQuery();
            // A null here is how the size-limit test shows that a refused upload stored nothing.
            if (!rs.next()) return null;
            // Columns in select order: name, size as a long, creation time and raw bytes.
            return new Object[] {rs.getString(1), rs.getLong(2), rs.getTimestamp(3), rs.getBytes(4)};
        } finally {
            SQLConnectionManager.free(conn);
        }
    }

    @Test
    public void uploadedFileIsStoredDownloadedAndViewed() throws Exception {
        String title = "upload-" + UUID.randomUUID();
        byte[] content = new byte[300];
        // The 300 bytes count 0 to 255 and then wrap to 0 to 43, so every byte value appears in
        // the content.
        for (int i = 0; i < content.length; i++) content[i] = (byte) i;
        // One second of slack, so a timestamp that is slightly behind the client clock still
        // passes the later check.
        long before = System.currentTimeMillis() - 1000;
        String added = upload("add", "\"title\":\"" + title + "\"", "first.bin", content).text();
        assertTrue(added.contains("status:0"), added);
        // The add response is text rather than parsed JSON, so the new key is taken with a regex
        // on docId: followed by digits.
        Matcher id = Pattern.compile("docId:(\\d+)").matcher(added);
        assertTrue(id.find(), added);
        long docId = Long.parseLong(id.group(1));

        byte[] notes = "Lions sleep 20 hours a day.\n".getBytes("UTF-8");
        // Replaces the 300-byte first.bin with a text file; the stored row must now describe
        // notes.txt.
        String updated = upload("update", "\"docId\":" + docId, "notes.txt", notes).text();
        assertTrue(updated.contains("status:0"), updated);
        Object[] row = stored(title);
        assertEquals("notes.txt", row[0]);
        assertEquals((long) notes.length, row[1]);
        // date_created must be no earlier than the time taken just before the add.
        assertTrue(((java.util.Date) row[2]).getTime() >= before, "date_created keeps its time: " + row[2]);
        assertArrayEquals(notes, (byte[]) row[3]);

        // responses carry the file's name and size, not its contents (no encodeInResponse)
        Map fetched = (Map) ((List) RpcSession.call("documents", "fetch", RpcSession.map("criteria",
                RpcSession.map("docId", docId))).get("data")).get(0);
        assertEquals("notes.txt", fetched.get("attachment_filename"));
        assertEquals(notes.length, ((Number) fetched.get("attachment_filesize")).intValue());
        // Neither the fetched record nor the update response may include the binary field itself.
        assertFalse(fetched.containsKey("attachment") || updated.contains("attachment:["), updated);

        Reply file = download("downloadFile", docId, "notes.txt");
        assertEquals(200, file.status);
        // downloadFile sends the file as an attachment; viewFile below sends it inline.
        assertEquals("attachment; fileName=notes.txt", file.contentDisposition);
        // Content-Length is the 28 bytes of notes, trailing newline included.
        assertEquals(String.valueOf(notes.length), file.contentLength);
        assertTrue(file.contentType.startsWith("text/plain"), file.contentType);
        assertArrayEquals(notes, file.body);

        Reply view = download("viewFile", docId, "notes.txt");
        assertEquals("inline; fileName=notes.txt", view.contentDisposition);
        assertArrayEquals(notes, view.body);
    }

    @Test
    public void encodeInResponseSendsTheContentsAsBase64(@TempDir Path dsDir) throws Exception {
        // A copy of documents.ds.xml in a temporary directory, with a new ID and encodeInResponse
        // added to its binary field.
        Files.writeString(dsDir.resolve("documentsEncoded.ds.xml"), Files.readString(Paths.get("webapp/shared/ds/documents.ds.xml"))
                .replace("ID=\"documents\"", "ID=\"documentsEncoded\"").replace("type=\"binary\"", "type=\"binary\" encodeInResponse=\"true\""));
        // The global setting is saved and then restored in finally, so other tests keep the
        // original search path.
        Object saved = Config.getGlobal().get("project.datasources");
        Config.getGlobal().put("project.datasources", dsDir + "," + new File("webapp/shared/ds").getAbsolutePath());
        try {
            String title = "encoded-" + UUID.randomUUID();
            String added = upload("documentsEncoded", "add", "\"title\":\"" + title + "\"", "hello.txt",
                    "hello binary\n".getBytes("UTF-8")).text();
            // The add response already carries the uploaded bytes as base64 text under the field's
            // name.
            assertTrue(added.contains("attachment:\"aGVsbG8gYmluYXJ5Cg==\""), added);
            Map fetched = (Map) ((List) RpcSession.call("documentsEncoded", "fetch", RpcSession.map("criteria",
                    RpcSession.map("title", title))).get("data")).get(0);
            assertEquals("aGVsbG8gYmluYXJ5Cg==", fetched.get("attachment"));
        } finally {
            Config.getGlobal().put("project.datasources", saved);
        }
    }

    @Test
    public void sizeLimitAppliesToTheFileNotTheRequest() throws Exception {
        String title = "limit-" + UUID.randomUUID();
        // Exactly 1048576 bytes must be accepted, even though the multipart request that wraps
        // them is larger.
        byte[] max = new byte[1048576];   // the field's maxFileSize; the request around it is larger
        Arrays.fill(max, (byte) 'x');
        assertTrue(upload("add", "\"title\":\"" + title + "\"", "max.bin", max).text().contains("status:0"));
        assertEquals(1048576L, stored(title)[1]);

        String tooLarge = "big-" + UUID.randomUUID();
        // One byte over the limit.
        String reply = upload("add", "\"title\":\"" + tooLarge + "\"", "big.bin", Arrays.copyOf(max, max.length + 1)).text();
        assertTrue(reply.contains("status:-4"), reply);
        // The size in the message is rounded, so 1048577 bytes still reads as 1 MB.
        assertTrue(reply.contains("Size of 'big.bin' (1 MB) exceeded maximum allowed file size of 1 MB"), reply);
        // A refused file leaves no row behind.
        assertNull(stored(tooLarge));
    }
}
