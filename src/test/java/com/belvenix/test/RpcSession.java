package com.belvenix.test;

import com.belvenix.js.JSTranslater;
import com.belvenix.util.DataTools;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * A browser of the running test server: it keeps its own session cookie, follows no redirects and
 * sends client transactions to /svc/IDACall.
 */
public class RpcSession {

    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NEVER).build();

    public HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Posts the form fields (name, value, name, value...). */
    public HttpResponse<String> post(String path, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(fields[i], StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        return client.send(HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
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
        Map operation = DataTools.buildMap("appID", "builtinApplication", "operation", dataSource + "_" + operationType,
                "dataSource", dataSource, "operationType", operationType,
                "operationConfig", DataTools.buildMap("dataSource", dataSource, "operationType", operationType));
        for (int i = 0; i + 1 < properties.length; i += 2) operation.put(properties[i], properties[i + 1]);
        return call(operation);
    }

    /** Calls a method of a server object that the application's rpcBindings list. */
    public Map dmi(String appID, String className, String methodName) throws Exception {
        return call(DataTools.buildMap("appID", appID, "className", className, "methodName", methodName,
                "arguments", List.of(), "is_ISC_RPC_DMI", true));
    }

    public Map call(Map operation) throws Exception {
        String transaction = JSTranslater.strict().toJS(DataTools.buildMap("transactionNum", 1,
                "operations", List.of(operation)));
        String body = post("/svc/IDACall?isc_rpc=1&isc_v=&isc_xhr=1", "_transaction", transaction).body();
        int start = body.indexOf("-->"), end = body.lastIndexOf("//isc_RPCResponseEnd");
        List responses = (List) JSTranslater.instance().fromJS(body.substring(start + 3, end));
        return (Map) responses.get(0);
    }
}
