package com.belvenix.servlet;

import com.belvenix.test.TestServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * DataSourceLoader through the running server: the definitions it serves are evaluated by a
 * JavaScript engine standing in for the browser, whose isc.DataSource.create records them.
 */
public class DataSourceLoaderTest {

    /** Runs the served script; returns the created definitions, then the script's own value. */
    static Object[] evaluate(String js) throws Exception {
        ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
        engine.eval("var window = this; var created = [];"
            + " var isc = {DataSource: {create: function (c) { created.push(c); return c; }}};");
        Object value = engine.eval(js);
        Object created = engine.eval("Java.to(created.map(function (c) { return Java.asJSONCompatible(c); }),"
            + " 'java.util.List')");
        return new Object[] {created, value};
    }

    @Test
    public void servesTheNamedDefinitionsAsJavaScript() throws Exception {
        Object[] result = evaluate(TestServer.get("/svc/DataSourceLoader?dataSource=animals,animalsDMI"));
        List<Map<String, Object>> created = (List<Map<String, Object>>) result[0];
        assertEquals(2, created.size());
        assertEquals("animals", created.get(0).get("ID"));
        assertEquals("animalsDMI", created.get(1).get("ID"));
        List<Map<String, Object>> fields = (List<Map<String, Object>>) created.get(0).get("fields");
        assertEquals("scientificName", fields.get(1).get("name"));
        assertEquals(Boolean.TRUE, fields.get(1).get("primaryKey"));
        // the server object behind an operation stays on the server
        assertFalse(created.get(1).toString().contains("com.belvenix.examples"));
    }

    @Test
    public void reportsAnUnknownID() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(TestServer.baseUrl()
            + "/svc/DataSourceLoader?dataSource=noSuchDS").openConnection();
        assertEquals(500, conn.getResponseCode());
        try (InputStream in = conn.getErrorStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8)
                .contains("Unable to load DataSource for ID: noSuchDS"));
        }
        // without fastFail the others load and the script ends with the IDs that failed
        Object[] result = evaluate(TestServer.get("/svc/DataSourceLoader?dataSource=animals,noSuchDS&fastFail=false"));
        assertEquals(1, ((List) result[0]).size());
        assertEquals("[noSuchDS]", ((Map) result[1]).values().toString());
    }
}
