/*
 * Drives the running server's IDACall endpoint the way a client would. post sends a transaction as
 * a form-encoded _transaction field and insists on HTTP 200. responses strips the response markers
 * and turns the JavaScript between them into a list of maps. op and tx assemble the JSON text of
 * single operations and of a whole transaction.
 */
package com.belvenix.servlet;

import com.belvenix.js.JSTranslater;
import com.belvenix.test.TestServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Client transactions posted to IDACall on the running server, the way the browser's
 * RPCManager posts them: DataSource operations (through DataSourceDMI where an operation binding
 * names a server object), RPC DMI calls, failures of single operations and empty transactions.
 */
public class IDACallTest {

    /**
     * Marks the request as an XHR RPC call; without isc_xhr the server answers with an HTML page
     * for an iframe, as the XML test shows.
     */
    static final String XHR = "isc_rpc=1&isc_v=&isc_xhr=1";

    /**
     * Redirects are not followed, so any redirect fails the 200 check instead of being silently
     * followed; a null cookie sends the request without a session.
     */
    static String post(String query, String transaction, String cookie) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(TestServer.baseUrl() + "/svc/IDACall?" + query).openConnection();
        conn.setDoOutput(true);
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (cookie != null) conn.setRequestProperty("Cookie", cookie);
        // Writing to the output stream with doOutput set makes this a POST; the whole transaction
        // is URL-encoded into the single field _transaction.
        conn.getOutputStream().write(("_transaction=" + URLEncoder.encode(transaction, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The responses of an XHR transaction, in order. */
    static List<Map<String, Object>> responses(String transaction, String cookie) throws Exception {
        String body = post(XHR, transaction, cookie);
        // Only the text between the start and end markers is JavaScript; it is parsed by
        // JSTranslater into one map per operation.
        assertTrue(body.startsWith("//isc_RPCResponseStart-->") && body.endsWith("//isc_RPCResponseEnd"), body);
        return (List<Map<String, Object>>) JSTranslater.instance().fromJS(
            body.substring("//isc_RPCResponseStart-->".length(), body.length() - "//isc_RPCResponseEnd".length()));
    }

    /**
     * Every operation names appID builtinApplication; rest is pasted in unescaped, so callers pass
     * well-formed JSON members.
     */
    static String op(String operation, String rest) {
        return "{\"appID\":\"builtinApplication\",\"operation\":\"" + operation + "\"," + rest + "}";
    }

    /**
     * transactionNum is always 1; operations are joined in the given order.
     */
    static String tx(String... operations) {
        return "{\"transactionNum\":1,\"operations\":[" + String.join(",", operations) + "]}";
    }

    @Test
    public void runsDataSourceOperationsThroughTheServerObjectsOfTheirBindings() throws Exception {
        // The record is added and removed in the same transaction, so the table ends as it started
        // when every operation succeeds.
        String pk = "Testus idacall";
        String config = "\"operationConfig\":{\"dataSource\":\"animalsDMI\",\"operationType\":";
        List<Map<String, Object>> rs = responses(tx(
            op("animals_add", "\"values\":{\"scientificName\":\"" + pk + "\",\"commonName\":\"T\",\"lifeSpan\":1}"),
            // WorldOperations.updateWithFooParameter runs the update as operation updateMultiple
            op("updateWithFoo", config + "\"update\"},\"values\":{\"scientificName\":\"" + pk + "\",\"lifeSpan\":7}"),
            // ServerDynCritTestDMI.fetch adds _relatedFieldValue for the relationalRef parameter
            op("animalsDMI_fetch", "\"criteria\":{\"scientificName\":\"" + pk + "\"},\"relationalRef\":\"commonName\""),
            op("animals_remove", "\"criteria\":{\"scientificName\":\"" + pk + "\"}")), null);
        // Operations run in order: the fetch in third place sees lifeSpan 7 from the update,
        // "updateMultiple" written into status by the bound server object, and _relatedFieldValue
        // "T", the commonName set by the add.
        assertEquals(4, rs.size());
        for (Map<String, Object> r : rs) assertEquals(0, r.get("status"), r.toString());
        assertEquals("add", rs.get(0).get("operationType"));
        Map<String, Object> fetched = ((List<Map<String, Object>>) rs.get(2).get("data")).get(0);
        assertEquals(7, fetched.get("lifeSpan"));
        assertEquals("updateMultiple", fetched.get("status"));
        assertEquals("T", fetched.get("_relatedFieldValue"));
        assertEquals("remove", rs.get(3).get("operationType"));
    }

    @Test
    public void readsXMLTransactionsAndAnswersIframeRequestsWithAPage() throws Exception {
        // An XML transaction with xsi:type annotations; the answer is JavaScript with unquoted
        // keys, so it is checked by substrings such as status:0.
        String xml = "<transaction xmlns:xsi=\"http://www.w3.org/2000/10/XMLSchema-instance\">"
            + "<transactionNum>2</transactionNum><operations xsi:type=\"xsd:List\"><elem xsi:type=\"xsd:Object\">"
            + "<appID>builtinApplication</appID><operation>animals_fetch</operation>"
            + "<criteria xsi:type=\"xsd:Object\"><commonName>Tiger</commonName></criteria></elem></operations></transaction>";
        String body = post(XHR, xml, null);
        assertTrue(body.contains("status:0") && body.contains("scientificName:\"Panthera tigris\"")
                   && !body.contains("Lion"), body);

        // Without isc_xhr the answer is an HTML page: the results sit in a read-only textarea, and
        // the jscallback runs on load with its single quotes escaped as &#39;.
        String page = post("isc_rpc=1&isc_v=", "{\"transactionNum\":3,\"jscallback\":\"done(results, 'lions')\",\"operations\":["
            + op("animals_fetch", "\"criteria\":{\"commonName\":\"Lion\"}") + "]}", null);
        assertTrue(page.contains("<BODY ONLOAD='var results = document.formResults.results.value;done(results, &#39;lions&#39;)'>"), page);
        assertTrue(page.contains("<TEXTAREA readonly name='results'>\n//isc_RPCResponseStart-->[{"), page);
        assertTrue(page.contains("Panthera leo") && page.endsWith("//isc_RPCResponseEnd</TEXTAREA></FORM>\n</BODY></HTML>"), page);
    }

    @Test
    public void callsOnlyTheVisibleMethodsOfAnRpcBinding() throws Exception {
        // sign in through the authentication filter, so that getUserInfo has a user to report
        HttpURLConnection login = (HttpURLConnection) new URL(TestServer.baseUrl() + "/login/login.html").openConnection();
        login.setDoOutput(true);
        login.setInstanceFollowRedirects(false);
        login.getOutputStream().write("username=admin&password=changeme".getBytes(StandardCharsets.UTF_8));
        // A successful login answers with a redirect (302); only the name=value part of the
        // JSESSIONID cookie is kept and sent back.
        assertEquals(302, login.getResponseCode());
        String cookie = login.getHeaderFields().get("Set-Cookie").stream()
            .filter(c -> c.startsWith("JSESSIONID=")).findFirst().get().split(";")[0];

        // Template for an RPC DMI call with no arguments; the two placeholders take the class name
        // and the method name.
        String dmi = "{\"is_ISC_RPC_DMI\":true,\"appID\":\"secureApp\",\"className\":\"%s\",\"methodName\":\"%s\",\"arguments\":[]}";
        List<Map<String, Object>> rs = responses(tx(String.format(dmi, "SecureAppDMI", "getUserInfo"),
            String.format(dmi, "SecureAppDMI", "toString"),
            String.format(dmi, "com.belvenix.examples.SecureAppDMI", "logout"),
            String.format(dmi, "SecureAppDMI", "getUserInfo")), cookie);
        // The first call reports the signed-in user; toString is refused with status -1 because it
        // is not a visible method; logout, named by full class name, succeeds; and the last
        // getUserInfo, after logout in the same transaction, returns no data.
        assertEquals(Map.of("data", Map.of("username", "admin"), "status", 0), rs.get(0));
        assertEquals(-1, rs.get(1).get("status"));
        assertTrue(((String) rs.get(1).get("data")).contains("not listed in the visibleMethods block"));
        assertEquals(0, rs.get(2).get("status"));
        assertNull(rs.get(3).get("data"));
    }

    @Test
    public void failsOnlyTheOperationThatThrows() throws Exception {
        // The unknown DataSource in the middle fails alone; the fetches around it still answer in
        // order.
        List<Map<String, Object>> rs = responses(tx(op("animals_fetch", "\"criteria\":{\"commonName\":\"Lion\"}"),
            op("noSuchDS_fetch", "\"criteria\":{}"),
            op("animals_fetch", "\"criteria\":{\"commonName\":\"Koala\"}")), null);
        assertEquals(3, rs.size());
        assertEquals(0, rs.get(0).get("status"));
        assertEquals(-1, rs.get(1).get("status"));
        assertTrue(((String) rs.get(1).get("data")).contains("noSuchDS"), rs.get(1).toString());
        assertEquals("Koala", ((List<Map<String, Object>>) rs.get(2).get("data")).get(0).get("commonName"));
    }

    @Test
    public void asksTheClientToResubmitAnEmptyTransaction() throws Exception {
        // An empty transaction gets only a script asking the client to retry, without any response
        // markers.
        String body = post(XHR, "", null);
        assertTrue(body.contains("<SCRIPT>parent.isc.RPCManager.retryOperation(window.name);</SCRIPT>"), body);
        assertFalse(body.contains("isc_RPCResponseStart"));
    }
}
