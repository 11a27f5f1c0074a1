package com.belvenix.test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A browser's session on the running test server: signed in through the AuthenticationFilter (the
 * simpleConfig user of server.properties), sending DataSource operations to /svc/IDACall as the
 * client does (an XHR transaction of one operation) and reading values out of the JS response.
 */
public class RpcCalls {

    private final String cookie;

    private RpcCalls(String cookie) {
        this.cookie = cookie;
    }

    public static RpcCalls signIn() throws Exception {
        HttpURLConnection conn = post("/login/login.html", "username=admin&password=changeme", null);
        String session = null;
        for (String header : conn.getHeaderFields().get("Set-Cookie")) {
            if (header.startsWith("JSESSIONID=")) session = header.split(";")[0];
        }
        if (conn.getResponseCode() != 302 || session == null) throw new IllegalStateException("sign-in failed");
        return new RpcCalls(session);
    }

    /**
     * One operation on a DataSource; operationId may be null; more is the rest of the operation's
     * JSON members (criteria, values...), without braces.
     */
    public String call(String dataSource, String operationType, String operationId, String more) throws Exception {
        String operation = "{\"appID\":\"builtinApplication\",\"operation\":\""
                + (operationId != null ? operationId : dataSource + "_" + operationType) + "\",\"operationConfig\":"
                + "{\"dataSource\":\"" + dataSource + "\",\"operationType\":\"" + operationType + "\"},\"dataSource\":\""
                + dataSource + "\",\"operationType\":\"" + operationType + "\"" + (more.isEmpty() ? "" : "," + more) + "}";
        String transaction = "{\"transactionNum\":1,\"operations\":[" + operation + "]}";
        HttpURLConnection conn = post("/svc/IDACall?isc_rpc=1&isc_v=&isc_xhr=1",
                "_transaction=" + URLEncoder.encode(transaction, "UTF-8"), cookie);
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The first value of a member in a response ("status", "scheduleId"; dates as milliseconds), or null. */
    public static String value(String response, String member) {
        Matcher m = Pattern.compile("\\b" + member + ":(?:new Date\\()?(\"[^\"]*\"|-?\\d+)").matcher(response);
        return m.find() ? m.group(1).replace("\"", "") : null;
    }

    private static HttpURLConnection post(String path, String body, String cookie) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(TestServer.baseUrl() + path).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        if (cookie != null) conn.setRequestProperty("Cookie", cookie);
        conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return conn;
    }
}
