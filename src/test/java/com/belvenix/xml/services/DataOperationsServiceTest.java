/*
 * Drives the DataOperations SOAP service of the running test server over HTTP. It first runs add,
 * fetch, update and remove on one record of its own in animals, checking the status and a fetch
 * after each step. It then runs a four-operation transaction. request and operation build the body
 * elements as strings. call wraps a body in a SOAP envelope, posts it, requires HTTP 200, parses
 * the reply namespace-aware and returns the response element. children, text and records then walk
 * that element's direct children by local name.
 */
package com.belvenix.xml.services;

import com.belvenix.test.TestServer;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The SOAP service DataOperations (WEB-INF/server-config.wsdd, AxisServlet under /svc/soap/*)
 * through the running server, on the SQL DataSource animals (table animals: commonName,
 * scientificName primary key, lifeSpan, status). The test works on records of its own.
 */
public class DataOperationsServiceTest {

    /**
     * This namespace is bound to the op prefix in every request, forms the SOAPAction header and
     * is used to find the response element.
     */
    static final String NS = "urn:DataOperations";

    @Test
    public void runsOperationsAndTransactions() throws Exception {
        // The nanoTime suffix makes the primary key unique per run, so rows left by other runs
        // never match the fetches by key below.
        String key = "Testus soapii " + System.nanoTime();

        // Adds one record with lifeSpan 7.
        Element added = call("add", request("add", "animals", "<data><commonName>Soap test</commonName><scientificName>" + key
                + "</scientificName><lifeSpan>7</lifeSpan><status>Not Endangered</status></data>"));
        assertEquals("STATUS_SUCCESS", text(added, "status"));

        // fetch: the records as XML, ours among them
        Element all = call("fetch", request("fetch", "animals", ""));
        assertEquals("STATUS_SUCCESS", text(all, "status"));
        assertFalse(records(all).isEmpty());
        // Criteria on the primary key must give exactly one record, and its lifeSpan must still be
        // 7.
        assertEquals(1, records(fetch(key)).size());
        assertEquals("7", text(records(fetch(key)).get(0), "lifeSpan"));

        // The update sends only the key and the new lifeSpan 9; the fetch after it checks that the
        // change was stored.
        Element updated = call("update", request("update", "animals", "<data><scientificName>" + key
                + "</scientificName><lifeSpan>9</lifeSpan></data>"));
        assertEquals("STATUS_SUCCESS", text(updated, "status"));
        assertEquals("9", text(records(fetch(key)).get(0), "lifeSpan"));

        Element removed = call("remove", request("remove", "animals", "<data><scientificName>" + key + "</scientificName></data>"));
        assertEquals("STATUS_SUCCESS", text(removed, "status"));
        // After remove, a fetch by the key must find nothing.
        assertTrue(records(fetch(key)).isEmpty());

        // a transaction: each operation runs in order and answers in order
        String k1 = key + " a", k2 = key + " b";
        // The four operations are add k1, add k2, remove k1 and fetch k2. Their four responses
        // come back in the same order, and transactionNum 42 is echoed back.
        Element tx = call("executeTransaction", "<op:executeTransaction xmlns:op=\"" + NS + "\"><op:transactionNum>42</op:transactionNum>"
                + operation("add", "<data><commonName>One</commonName><scientificName>" + k1 + "</scientificName></data>")
                + operation("add", "<data><commonName>Two</commonName><scientificName>" + k2 + "</scientificName></data>")
                + operation("remove", "<data><scientificName>" + k1 + "</scientificName></data>")
                + operation("fetch", "<data><scientificName>" + k2 + "</scientificName></data>")
                + "</op:executeTransaction>");
        assertEquals("42", text(tx, "transactionNum"));
        List<Element> responses = children(tx, "responses");
        assertEquals(4, responses.size());
        for (Element response : responses) assertEquals("STATUS_SUCCESS", text(response, "status"));
        // The fourth response is the fetch of k2, so its first record carries commonName "Two".
        assertEquals("Two", text(records(responses.get(3)).get(0), "commonName"));
        // k1 was added and removed inside the same transaction, so it is gone afterwards.
        assertTrue(records(fetch(k1)).isEmpty());
        // k2 is removed outside the transaction so that the test leaves none of its rows behind.
        call("remove", request("remove", "animals", "<data><scientificName>" + k2 + "</scientificName></data>"));
        assertTrue(records(fetch(k2)).isEmpty());
    }

    private static Element fetch(String scientificName) throws Exception {
        return call("fetch", request("fetch", "animals", "<data><scientificName>" + scientificName + "</scientificName></data>"));
    }

    /** The service's elements are qualified; the data element and its fields are not. */
    private static String request(String operation, String dataSource, String data) {
        // For example, request("fetch", "animals", "") gives <op:fetch
        // xmlns:op="urn:DataOperations"><op:dataSource>animals</op:dataSource></op:fetch>.
        return "<op:" + operation + " xmlns:op=\"" + NS + "\"><op:dataSource>" + dataSource + "</op:dataSource>" + data
                + "</op:" + operation + ">";
    }

    private static String operation(String operationType, String data) {
        // Each call yields one op:operations element, and the repeated elements make up the
        // transaction's operation list in order.
        return "<op:operations><op:dataSource>animals</op:dataSource><op:operationType>" + operationType
                + "</op:operationType>" + data + "</op:operations>";
    }

    /** Posts the body element in a SOAP envelope and returns the response's body element. */
    private static Element call(String operation, String body) throws Exception {
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + body + "</soapenv:Body></soapenv:Envelope>";
        // The endpoint is the test server's base URL plus the servlet path and the service name.
        HttpURLConnection conn = (HttpURLConnection) new URL(TestServer.baseUrl() + "/svc/soap/DataOperations").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        // The SOAPAction header is quoted, for example "urn:DataOperations#add".
        conn.setRequestProperty("SOAPAction", "\"" + NS + "#" + operation + "\"");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(envelope.getBytes(StandardCharsets.UTF_8));
        }
        int status = conn.getResponseCode();
        byte[] reply;
        // At status 400 and above, getInputStream throws, so the error stream is read instead and
        // the reply text can appear in the assertion message.
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            reply = in.readAllBytes();
        }
        String text = new String(reply, StandardCharsets.UTF_8);
        assertEquals(200, status, text);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS and for getLocalName in
        // children; without it getLocalName returns null and nothing would match.
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply));
        // The response element is named after the operation, such as addResponse in NS; the first
        // match is taken, and null fails the next assertion.
        Element response = (Element) doc.getElementsByTagNameNS(NS, operation + "Response").item(0);
        assertNotNull(response, text);
        return response;
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Only direct element children are compared, by local name, so prefixes are ignored
            // and text nodes are skipped.
            if (nodes.item(i) instanceof Element && localName.equals(nodes.item(i).getLocalName())) result.add((Element) nodes.item(i));
        }
        return result;
    }

    private static String text(Element parent, String localName) {
        List<Element> found = children(parent, localName);
        // Returns the text of the first matching child, or null when there is none.
        return found.isEmpty() ? null : found.get(0).getTextContent();
    }

    private static List<Element> records(Element response) {
        List<Element> data = children(response, "data");
        // Exactly one data element is required; its record children are returned, which is an
        // empty list when nothing matched.
        assertEquals(1, data.size(), "one data element");
        return children(data.get(0), "record");
    }
}
