/*
 * Sends operations on the animalsScripted DataSource through the IDACall endpoint and checks that
 * its Groovy and JavaScript operation bindings answer in place of the built-in SQL operations. A
 * second test writes a DataSource definition with broken scripts into a temporary directory. It
 * points project.datasources there for the current thread and checks that the script errors report
 * line numbers of that file.
 */
package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.base.ISCInit;
import com.belvenix.sql.SQLConnectionManager;
import com.belvenix.test.TestServer;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.*;

/** Operation bindings whose script answers instead of the built-in operation (DataSourceDMI). */
public class ScriptedOperationTest {

    /** Posts one operation on animalsScripted to /svc/IDACall and returns the XHR response text. */
    private static String operation(String operationType, String dataJson) throws Exception {
        // dataJson is a raw JSON fragment such as "criteria":{...}, spliced in after
        // operationType. It must carry its own key and be valid JSON.
        String transaction = "{\"transactionNum\":1,\"operations\":[{\"appID\":\"builtinApplication\","
                + "\"operation\":\"animalsScripted_" + operationType + "\",\"dataSource\":\"animalsScripted\","
                + "\"operationType\":\"" + operationType + "\"," + dataJson + "}]}";
        HttpURLConnection conn = (HttpURLConnection) new URL(TestServer.baseUrl()
                + "/svc/IDACall?isc_rpc=1&isc_v=&isc_xhr=1").openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("_transaction=" + URLEncoder.encode(transaction, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // For status 400 and above getInputStream throws, so the error stream is read instead and
        // error responses also come back as text.
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void groovyAndJavascriptBindingsAnswerFromTheScript() throws Exception {
        // Only animals the script picks for minLifeSpan 16 appear: Tiger does, and Koala does not.
        String fetch = operation("fetch", "\"criteria\":{\"minLifeSpan\":16}");
        assertTrue(fetch.contains("Tiger") && fetch.contains("operation:\"fetch\""), fetch);
        assertFalse(fetch.contains("Koala"), fetch);

        String add = operation("add", "\"values\":{\"commonName\":\"Okapi\",\"scientificName\":\"Okapia h27\"}");
        assertTrue(add.contains("Okapi (Okapia h27)") && add.contains("connected:true"), add);
        Connection conn = SQLConnectionManager.getConnection("hsqldb");
        // A row here would mean the built-in add also ran; zero rows shows that only the script
        // answered.
        try (ResultSet rs = conn.createStatement().executeQuery(
                "SELECT COUNT(*) FROM animals WHERE scientificName = 'Okapia h27'")) {
            rs.next();
            assertEquals(0, rs.getInt(1), "the script answers instead of the built-in add");
        } finally {
            SQLConnectionManager.free(conn);
        }
    }

    @Test
    public void scriptErrorsNameTheLineOfTheDefinitionFile() throws Exception {
        ISCInit.go();
        Path dir = Files.createTempDirectory("scriptedDS");
        Files.write(dir.resolve("brokenScript_h27.ds.xml"), ("<DataSource ID=\"brokenScript_h27\" serverType=\"sql\" tableName=\"animals\">\n"
                + "  <fields><field name=\"commonName\" type=\"text\" primaryKey=\"true\"/></fields>\n"
                + "  <operationBindings>\n"
                + "    <operationBinding operationType=\"fetch\" language=\"groovy\"><script>\n"
                + "def a = 1\n"
                + "def b = a +* 2\n"
                + "</script></operationBinding>\n"
                + "    <operationBinding operationType=\"add\" language=\"javascript\"><script>\n"
                + "var a = 1;\n"
                + "var b = ;\n"
                + "</script></operationBinding>\n"
                + "  </operationBindings>\n</DataSource>\n").getBytes(StandardCharsets.UTF_8));
        Config.pushThreadLocal(Collections.singletonMap("project.datasources", dir.toString()));
        try {
            Exception groovy = assertThrows(Exception.class, () -> new DSRequest("brokenScript_h27", "fetch").execute());
            assertTrue(groovy.getMessage().contains("DataSource brokenScript_h27: fetch/") && groovy.getMessage().contains(" line 6,"),
                    groovy.getMessage());
            Exception js = assertThrows(Exception.class, () -> new DSRequest("brokenScript_h27", "add").execute());
            assertTrue(js.getMessage().contains("(source line 10)"), js.getMessage());
        } finally {
            Config.popThreadLocal();
            // The directory comes from createTempDirectory rather than a JUnit temp folder, so its
            // file and then the directory are deleted by hand.
            for (File f : dir.toFile().listFiles()) f.delete();
            dir.toFile().delete();
        }
    }
}
