/*
 * Drives the animalsRest REST DataSource through the server's IDACall endpoint, with rest.selfURL
 * aimed back at this same server. Each add, fetch, update and remove therefore passes through the
 * REST service to the SQL DataSource behind it. A second test checks how the bearer token is made,
 * cached and renewed. Both tests change global or thread-local settings and put them back in
 * finally blocks. The token test also clears the static token cache before and after, so no other
 * test sees its token.
 */
package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.base.ISCInit;
import com.belvenix.test.TestServer;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The REST DataSource animalsRest (webapp/shared/ds) against this server's own REST service at
 * rest.selfURL: its operations run through IDACall, and its bearer token comes from the auth
 * DataSource restAuthToken and is renewed once it expires.
 */
public class RESTDataSourceServerTest {

    /** One operation on animalsRest through IDACall; the answer's text. */
    static String idaCall(String operationType, String field, String record) throws Exception {
        // The record text is spliced in unescaped, so callers must pass well-formed JSON. field is
        // "values" for add and update and "criteria" for fetch and remove.
        String transaction = "{\"transactionNum\":1,\"operations\":[{\"appID\":\"builtinApplication\",\"operation\":\"animalsRest_"
            + operationType + "\",\"dataSource\":\"animalsRest\",\"operationType\":\"" + operationType + "\",\""
            + field + "\":" + record + "}]}";
        HttpRequest request = HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + "/svc/IDACall?isc_rpc=1&isc_v=&isc_xhr=1"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("_transaction=" + URLEncoder.encode(transaction, StandardCharsets.UTF_8)))
            .build();
        // The body is returned whatever the HTTP status, and callers search it for text such as
        // status:0.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    public void restDataSourceRunsItsOperationsOnThisServer() throws Exception {
        String base = TestServer.baseUrl();
        Object saved = Config.getGlobal().get("rest.selfURL");
        Config.getGlobal().put("rest.selfURL", base + "/svc/rest");
        try {
            // The nanoTime suffix keeps the primary key unique, so a row left by an earlier run
            // can't break the add or make the fetch find two rows.
            String key = "Giraffa camelopardalis " + System.nanoTime();
            String added = idaCall("add", "values", "{\"scientificName\":\"" + key + "\",\"commonName\":\"Giraffe\",\"lifeSpan\":25}");
            assertTrue(added.contains("status:0") && added.contains("Giraffe"), added);
            String fetched = idaCall("fetch", "criteria", "{\"scientificName\":\"" + key + "\"}");
            assertTrue(fetched.contains("status:0") && fetched.contains("totalRows:1") && fetched.contains("lifeSpan:25"), fetched);
            String updated = idaCall("update", "values", "{\"scientificName\":\"" + key + "\",\"lifeSpan\":26}");
            assertTrue(updated.contains("lifeSpan:26"), updated);
            // the record changed in the SQL DataSource behind the REST service
            assertTrue(TestServer.get("/svc/rest/animals/" + key.replace(" ", "%20")).contains("\"lifeSpan\":26"));
            assertTrue(idaCall("remove", "criteria", "{\"scientificName\":\"" + key + "\"}").contains("status:0"));
            assertTrue(TestServer.get("/svc/rest/animals/" + key.replace(" ", "%20")).contains("\"totalRows\":0"));
        } finally {
            Config.getGlobal().put("rest.selfURL", saved);
        }
    }

    static String bearerToken(RESTDataSource ds) throws Exception {
        // The request is only built, never sent, so the header shows which token the DataSource
        // would use at this moment.
        Object header = ds.buildRequestElements(new DSRequest("animalsRest", "fetch")).opts.getMap("headers").get("Authorization");
        assertTrue(String.valueOf(header).startsWith("Bearer "), String.valueOf(header));
        return header.toString().substring("Bearer ".length());
    }

    @Test
    public void bearerTokenComesFromTheAuthDataSourceAndIsRenewedWhenItExpires() throws Exception {
        // Called only to make sure the test server is running; the URL is not used.
        TestServer.baseUrl();
        ISCInit.go();
        Field cacheField = RESTDataSource.class.getDeclaredField("authTokenCache");
        cacheField.setAccessible(true);
        Map cache = (Map) cacheField.get(null);
        // Dropping the cached entry makes the first bearerToken call fetch a fresh token from
        // restAuthToken.
        cache.remove("restAuthToken");
        Map<String, Object> settings = new HashMap<String, Object>();
        // 32 seconds: the token counts as expired 30 seconds early, so after 2 seconds
        settings.put("rest.tokenLifetime", "32");
        Config.pushThreadLocal(settings);
        try {
            RESTDataSource ds = (RESTDataSource) DataSource.forName("animalsRest", null);
            String token = bearerToken(ds);
            String[] parts = token.split("\\.");
            String secret = Config.getGlobal().getString("rest.tokenSecret");
            // The token's second part must be the hex SHA-256 of the configured secret, a colon
            // and the first part.
            assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest((secret + ":" + parts[0]).getBytes(StandardCharsets.UTF_8))), parts[1]);
            // A second call within the lifetime gets the cached token back.
            assertEquals(token, bearerToken(ds));

            // 2.2 seconds passes the 2-second point at which a 32-second token, renewed 30 seconds
            // early, counts as expired.
            Thread.sleep(2200);
            String renewed = bearerToken(ds);
            assertNotEquals(token, renewed);
            // The renewed token's first part, read as a number, must be larger than the old one's.
            assertTrue(Long.parseLong(renewed.split("\\.")[0]) > Long.parseLong(parts[0]));
        } finally {
            Config.popThreadLocal();
            cache.remove("restAuthToken");
        }
    }
}
