package com.belvenix.datasource;

import com.belvenix.js.JSTranslater;
import com.belvenix.sql.SQLConnectionManager;
import com.belvenix.test.TestServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the DataSource-type tests share: one DataSource operation sent to the running server as a
 * client transaction (POST /svc/IDACall), its response parsed; and SQL run on the default database.
 */
public class IDACallClient {

    /** The DSResponse of the operation ("criteria", "values", "startRow"... in request). */
    public static Map call(String dataSource, String operationType, Map request) throws Exception {
        return callAs(null, dataSource, operationType, request);
    }

    /** As call, in the session of the cookie (see signIn). */
    public static Map callAs(String cookie, String dataSource, String operationType, Map request) throws Exception {
        Map operation = new HashMap(request);
        operation.put("appID", "builtinApplication");
        operation.put("operation", dataSource + "_" + operationType);
        operation.put("dataSource", dataSource);
        operation.put("operationType", operationType);
        Map transaction = new HashMap();
        transaction.put("transactionNum", 1);
        transaction.put("operations", Collections.singletonList(operation));
        String form = "_transaction=" + URLEncoder.encode(new ObjectMapper().writeValueAsString(transaction), "UTF-8");

        HttpURLConnection conn = (HttpURLConnection) new URL(TestServer.baseUrl()
                + "/svc/IDACall?isc_rpc=1&isc_v=&isc_xhr=1").openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (cookie != null) conn.setRequestProperty("Cookie", cookie);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        String body;
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int start = body.indexOf("-->"), end = body.lastIndexOf("//isc_RPCResponseEnd");
        if (start < 0 || end < 0) throw new AssertionError("Not an RPC response: " + body);
        return (Map) ((List) JSTranslater.get().fromJS(body.substring(start + 3, end))).get(0);
    }

    /**
     * Signs in as the sample user of server.properties (admin); returns the session cookie.
     */
    public static String signIn() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(TestServer.baseUrl() + "/login/login.html").openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write("username=admin&password=changeme".getBytes(StandardCharsets.UTF_8));
        }
        conn.getResponseCode();
        for (String cookie : conn.getHeaderFields().get("Set-Cookie")) {
            if (cookie.startsWith("JSESSIONID=")) return cookie.split(";")[0];
        }
        throw new AssertionError("No session: " + conn.getHeaderFields());
    }

    public static Map map(Object... keysAndValues) {
        Map map = new HashMap();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    public static void sql(String... statements) throws Exception {
        TestServer.baseUrl();   // the server points the default database at its in-memory one
        Connection conn = SQLConnectionManager.getConnection("hsqldb");
        try (Statement stmt = conn.createStatement()) {
            for (String statement : statements) stmt.execute(statement);
        } finally {
            SQLConnectionManager.free(conn);
        }
    }
}
