/*
 * Tests HttpUtil against a JDK HttpServer on loopback, bound to a free port that is started before
 * each test and stopped after it. Three contexts serve the tests. "/echo" replies 201 with the
 * request's method, raw query, three headers and body joined by "|", plus two Location headers.
 * "/missing" answers 404 to its first two calls and 200 afterwards. "/slow" waits a second before
 * answering. Per-test call counters let the tests check how many requests actually reached the
 * server, for example to tell retries apart from single calls.
 */
package com.belvenix.util;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * HttpUtil against a small in-JVM HTTP server on loopback that echoes what it receives.
 */
public class HttpUtilTest {

    private HttpServer server;
    private String base;
    private final List<String> seen = new ArrayList<String>();
    /**
     * These counters are atomic because handlers run on server threads while the test thread reads
     * them.
     */
    private final AtomicInteger missingCalls = new AtomicInteger();
    private final AtomicInteger slowCalls = new AtomicInteger();

    @BeforeEach
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The field order is fixed: method, query, Authorization, X-Test, Content-Type, body,
            // then "ü". Tests index into it, and an absent header prints as "null".
            String reply = exchange.getRequestMethod() + "|" + exchange.getRequestURI().getRawQuery() + "|" +
                exchange.getRequestHeaders().getFirst("Authorization") + "|" +
                exchange.getRequestHeaders().getFirst("X-Test") + "|" +
                exchange.getRequestHeaders().getFirst("Content-Type") + "|" + body + "|ü";
            // Two values are sent under one header name so that a test can check both are kept.
            exchange.getResponseHeaders().add("Location", "http://example.invalid/queue/1");
            exchange.getResponseHeaders().add("Location", "http://example.invalid/queue/2");
            send(exchange, 201, reply);
        });
        server.createContext("/missing", exchange -> {
            int n = missingCalls.incrementAndGet();
            // With n counting calls, calls 1 and 2 get 404 and call 3 gets 200 with "found after
            // 3".
            if (n < 3) send(exchange, 404, "not yet");
            else send(exchange, 200, "found after " + n);
        });
        server.createContext("/slow", exchange -> {
            slowCalls.incrementAndGet();
            try {
                // One second is well past the 200 ms socket timeout that the client uses in the
                // timeout test.
                Thread.sleep(1000);
                send(exchange, 201, "late");
            } catch (Exception e) {
                // If the sleep or the send fails, the exchange is closed without a response.
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The declared length is the UTF-8 byte count, not the character count, so multi-byte text is
     * sent whole.
     */
    private static void send(HttpExchange exchange, int status, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @AfterEach
    public void stop() {
        server.stop(0);
    }

    @Test
    public void getSendsParamsHeadersAndBasicAuth() throws Exception {
        Map opts = DataTools.buildMap("params", DataTools.buildMap("a", "1 2", "b", 3),
                                      "headers", DataTools.buildMap("X-Test", "yes"),
                                      "username", "user", "password", "pw");
        SimpleHttpResponse response = HttpUtil.httpGet(base + "/echo", opts);
        assertEquals(201, response.getStatusCode());
        assertTrue(response.isSuccess());
        // A limit of -1 keeps trailing empty fields, so an empty body still occupies index 5.
        String[] parts = response.getBodyAsString().split("\\|", -1);
        assertEquals("GET", parts[0]);
        // The space is encoded as "+", and the integer 3 is sent as its text.
        assertEquals("a=1+2&b=3", parts[1]);
        // The expected value is the Basic header that results from the username and password
        // options.
        assertEquals("Basic dXNlcjpwdw==", parts[2]);
        assertEquals("yes", parts[3]);
        // The trailing character only decodes correctly if the response is read in the charset
        // declared in its Content-Type.
        assertEquals("ü", parts[6]);
    }

    @Test
    public void bodyIsSentInTheContentTypeCharset() throws Exception {
        Map opts = DataTools.buildMap("body", "{\"name\":\"Øst\"}",
                                      "headers", DataTools.buildMap("Content-Type", "application/json; charset=UTF-8"));
        // DELETE is also expected to carry the body here.
        for (String method : new String[] {"POST", "PUT", "PATCH", "DELETE"}) {
            SimpleHttpResponse response = HttpUtil.httpRequest(method, base + "/echo", opts);
            String[] parts = response.getBodyAsString().split("\\|", -1);
            assertEquals(method, parts[0]);
            assertEquals("application/json; charset=UTF-8", parts[4]);
            assertEquals("{\"name\":\"Øst\"}", parts[5]);
        }
    }

    @Test
    public void postParamsWithoutBodyAreAForm() throws Exception {
        SimpleHttpResponse response = HttpUtil.httpPost(base + "/echo",
            DataTools.buildMap("params", DataTools.buildMap("x", "é")));
        String[] parts = response.getBodyAsString().split("\\|", -1);
        // A raw query of null shows that the params went into the body, not the URL.
        assertEquals("null", parts[1]);
        assertTrue(parts[4].startsWith("application/x-www-form-urlencoded"));
        // The value is percent-encoded from its UTF-8 bytes.
        assertEquals("x=%C3%A9", parts[5]);
    }

    @Test
    public void headersAreKept() throws Exception {
        SimpleHttpResponse response = HttpUtil.httpGet(base + "/echo", null);
        // The lower-case name still finds "Location", so the lookup ignores case. Both values are
        // kept, in the order they were sent.
        HeaderIterator locations = response.headerIterator("location");
        assertEquals("http://example.invalid/queue/1", ((Header) locations.next()).getValue());
        assertEquals("http://example.invalid/queue/2", ((Header) locations.next()).getValue());
        assertFalse(locations.hasNext());
        boolean contentType = false;
        for (Header header : response.getAllHeaders()) {
            if (header.getName().equalsIgnoreCase("Content-Type")) contentType = true;
        }
        assertTrue(contentType);
    }

    @Test
    public void retriesWhileNotFound() throws Exception {
        // Up to 5 retries with a 1 ms delay are allowed, and the third call succeeds, so two
        // retries were used.
        SimpleHttpResponse response = HttpUtil.httpGet(base + "/missing",
            DataTools.buildMap("numRetriesFileNotFound", 5, "retryDelayFileNotFound", 1));
        assertEquals(200, response.getStatusCode());
        assertEquals("found after 3", response.getBodyAsString());

        // Once the counter is reset, a request without retry options returns the first 404 as is.
        missingCalls.set(0);
        response = HttpUtil.httpGet(base + "/missing", new HashMap());
        assertEquals(404, response.getStatusCode());
        assertFalse(response.isSuccess());
    }

    @Test
    public void unreachableServerGivesNullAfterRetries() throws Exception {
        int port;
        // The socket is closed right after its port is read, so the request goes to a port where
        // nothing is listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        long start = System.currentTimeMillis();
        assertNull(HttpUtil.httpGet("http://127.0.0.1:" + port + "/x",
            DataTools.buildMap("numRetriesServerDown", 2, "retryDelayServerDown", 50)));
        // 2 retries at 50 ms each take at least 100 ms, which shows the delay was applied between
        // attempts.
        assertTrue(System.currentTimeMillis() - start >= 100);
    }

    @Test
    public void slowAnswerToAPostIsAReadTimeoutNotAnUnreachableServer() throws Exception {
        try (CloseableHttpClient client = HttpClients.custom()
                .setDefaultRequestConfig(RequestConfig.custom().setSocketTimeout(200).build()).build()) {
            // The read timeout surfaces as an exception instead of being retried as a server that
            // is down, even though numRetriesServerDown is 2.
            assertThrows(java.net.SocketTimeoutException.class, () -> HttpUtil.httpPost(base + "/slow",
                DataTools.buildMap("httpClient", client, "body", "x", "numRetriesServerDown", 2)));
            // the client's own timeout still holds when redirects are turned off
            assertThrows(java.net.SocketTimeoutException.class, () -> HttpUtil.httpPost(base + "/slow",
                DataTools.buildMap("httpClient", client, "body", "x", "redirectStrategy", "none")));
        }
        // The wait lets both slow handlers finish. A count of 2 for two posts means neither post
        // was sent again.
        Thread.sleep(2200);
        assertEquals(2, slowCalls.get());
    }

    @Test
    public void ownClientForRedirectAndTrustOptions() throws Exception {
        // These options make HttpUtil build a client of its own. An unknown redirectStrategy value
        // is rejected with IllegalArgumentException.
        SimpleHttpResponse response = HttpUtil.httpRequest("GET", base + "/echo",
            DataTools.buildMap("redirectStrategy", "lax", "sslTrustStrategy", "trustAll"));
        assertEquals(201, response.getStatusCode());
        assertThrows(IllegalArgumentException.class, () -> HttpUtil.httpRequest("GET", base + "/echo",
            DataTools.buildMap("redirectStrategy", "sideways")));
    }

    @Test
    public void sharedClientIsReused() {
        // Repeated calls return the same client instance.
        assertSame(HttpUtil.getHttpClient(), HttpUtil.getHttpClient());
    }
}
