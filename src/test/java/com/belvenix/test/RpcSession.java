package com.belvenix.test;

import com.belvenix.js.JSTranslater;
import com.belvenix.util.DataTools;

import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A browser of the running test server: it keeps its own session cookie, follows no redirects,
 * signs in through /login/login.html and sends client transactions of one operation to
 * /svc/IDACall (a form POST of _transaction, or a multipart POST carrying _transaction and a file).
 */
public class RpcSession {

    private static final String IDACALL_QUERY = "?isc_rpc=1&isc_v=&isc_xhr=1";

    private final CookieManager cookies = new CookieManager();
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies)
            .version(HttpClient.Version.HTTP_1_1).followRedirects(HttpClient.Redirect.NEVER).build();

    /** A response: HTTP status, the headers read by the tests and the body. */
    public static class Reply {
        public int status;
        public String contentType, contentDisposition, contentLength;
        public byte[] body;

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** A new session signed in as the sample user of server.properties (admin). */
    public static RpcSession signedIn() throws Exception {
        RpcSession session = new RpcSession();
        HttpResponse<String> reply = session.signIn("admin", "changeme");
        boolean hasSession = session.cookies.getCookieStore().getCookies().stream()
                .anyMatch(cookie -> cookie.getName().equals("JSESSIONID"));
        if (reply.statusCode() != 302 || !hasSession) throw new IllegalStateException("sign-in failed: " + reply.headers());
        return session;
    }

    /** Runs one DataSource operation in a session of its own (see ds). */
    public static Map call(String dataSource, String operationType, Map request) throws Exception {
        return new RpcSession().ds(dataSource, operationType, request);
    }

    public HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Posts the form fields (name, value, name, value...). */
    public HttpResponse<String> post(String path, String... fields) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form(fields))).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Posts credentials to the login page. */
    public HttpResponse<String> signIn(String username, String password) throws Exception {
        return post("/login/login.html", "username", username, "password", password);
    }

    /**
     * Runs one DataSource operation; the properties (name, value...) add criteria, values,
     * "operation" (an operationId) and the like. Returns the response (status, data, errors...).
     */
    public Map ds(String dataSource, String operationType, Object... properties) throws Exception {
        return call(operation(dataSource, operationType, map(properties)));
    }

    /** As ds, the properties ("criteria", "values", "startRow"...) in a Map. */
    public Map ds(String dataSource, String operationType, Map properties) throws Exception {
        return call(operation(dataSource, operationType, properties));
    }

    /** As ds, the response as the server wrote it (JS text: read its members with value). */
    public String dsText(String dataSource, String operationType, Object... properties) throws Exception {
        return send(operation(dataSource, operationType, map(properties)));
    }

    /** Calls a method of a server object that the application's rpcBindings list. */
    public Map dmi(String appID, String className, String methodName) throws Exception {
        return call(DataTools.buildMap("appID", appID, "className", className, "methodName", methodName,
                "arguments", List.of(), "is_ISC_RPC_DMI", true));
    }

    /** The response of the operation, parsed. */
    public Map call(Map operation) throws Exception {
        String body = send(operation);
        int start = body.indexOf("-->"), end = body.lastIndexOf("//isc_RPCResponseEnd");
        if (start < 0 || end < 0) throw new AssertionError("Not an RPC response: " + body);
        List responses = (List) JSTranslater.instance().fromJS(body.substring(start + 3, end));
        return (Map) responses.get(0);
    }

    /** The response of the operation, as the server wrote it. */
    public String send(Map operation) throws Exception {
        return idaCall("", JSTranslater.strict().toJS(operation)).text();
    }

    /** The transaction holding the operation (a JSON object). */
    public static String transaction(String operation) {
        return "{\"transactionNum\":1,\"operations\":[" + operation + "]}";
    }

    /** A form POST of the operation (JSON) to /svc/IDACall{pathSuffix} (such as "/file.txt" for downloads). */
    public Reply idaCall(String pathSuffix, String operation) throws Exception {
        return send(pathSuffix, "application/x-www-form-urlencoded",
                form("_transaction", transaction(operation)).getBytes(StandardCharsets.UTF_8));
    }

    /** A multipart POST of the operation (JSON) with the file content in the part named field. */
    public Reply upload(String operation, String field, String fileName, byte[] content) throws Exception {
        String boundary = "----idacall" + System.nanoTime();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"_transaction\"\r\n\r\n"
                + transaction(operation) + "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                + field + "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return send("", "multipart/form-data; boundary=" + boundary, out.toByteArray());
    }

    private Reply send(String pathSuffix, String contentType, byte[] body) throws Exception {
        HttpResponse<byte[]> response = client.send(HttpRequest.newBuilder(
                URI.create(TestServer.baseUrl() + "/svc/IDACall" + pathSuffix + IDACALL_QUERY))
                .header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
        Reply reply = new Reply();
        reply.status = response.statusCode();
        reply.contentType = response.headers().firstValue("Content-Type").orElse(null);
        reply.contentDisposition = response.headers().firstValue("Content-Disposition").orElse(null);
        reply.contentLength = response.headers().firstValue("Content-Length").orElse(null);
        reply.body = response.body() == null ? new byte[0] : response.body();
        return reply;
    }

    /** The first value of a member in a JS response ("status", "scheduleId"; dates as milliseconds), or null. */
    public static String value(String response, String member) {
        Matcher m = Pattern.compile("\\b" + member + ":(?:new Date\\()?(\"[^\"]*\"|-?\\d+)").matcher(response);
        return m.find() ? m.group(1).replace("\"", "") : null;
    }

    /** A Map of the keys and values (key, value, key, value...). */
    public static Map map(Object... keysAndValues) {
        Map map = new HashMap();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** A client's operation on a DataSource, with its properties. */
    public static Map operation(String dataSource, String operationType, Map properties) {
        Map operation = DataTools.buildMap("appID", "builtinApplication", "operation", dataSource + "_" + operationType,
                "dataSource", dataSource, "operationType", operationType,
                "operationConfig", DataTools.buildMap("dataSource", dataSource, "operationType", operationType));
        operation.putAll(properties);
        return operation;
    }

    private static String form(String... fields) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(fields[i], StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        return form.toString();
    }
}
