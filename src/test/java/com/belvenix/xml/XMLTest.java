/*
 * Checks XML.toDSRecords, which reads XML from a path or a Reader into nested maps, lists and
 * typed values. It reads a shipped DataSource definition and a shipped app definition. It also
 * reads an XML client transaction, where xsi:type, xsi:nil and the element text decide the Java
 * type of each value. Finally it checks that a DOCTYPE and badly nested tags are refused with
 * XMLParsingException.
 */
package com.belvenix.xml;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * XML definitions and transactions read into records: the shipped DataSource and app files, the
 * XML form of a client transaction, and what the parser refuses.
 */
public class XMLTest {

    /**
     * Wraps the XML string in a Reader for the Reader overload.
     */
    static Object read(String xml) throws Exception {
        return XML.toDSRecords(new StringReader(xml));
    }

    @Test
    public void readsDataSourceAndAppDefinitions() throws Exception {
        Map ds = (Map) XML.toDSRecords("webapp/shared/ds/animalsDMI.ds.xml");
        // The root element's name is stored under the key "__autoConstruct".
        assertEquals("DataSource", ds.get("__autoConstruct"));
        assertEquals("sql", ds.get("serverType"));
        Map fields = (Map) ds.get("fields");
        // Fields come back as a map keyed by field name, and keySet keeps document order.
        assertEquals("[commonName, scientificName, lifeSpan, status]", fields.keySet().toString());
        assertEquals(Boolean.TRUE, ((Map) fields.get("scientificName")).get("primaryKey"));
        List bindings = (List) ds.get("operationBindings");
        // Repeated operationBinding elements become a list in document order, so index 1 is the
        // second binding.
        assertEquals(3, bindings.size());
        Map update = (Map) bindings.get(1);
        assertEquals("updateWithFooParameter", update.get("serverMethod"));
        assertEquals("com.belvenix.examples.server.WorldOperations", ((Map) update.get("serverObject")).get("className"));
        // dropExtraFields comes back as a Boolean, not as text.
        assertEquals(Boolean.FALSE, ((Map) bindings.get(0)).get("dropExtraFields"));
        // A values element with only fieldName and value becomes a plain map.
        assertEquals(Map.of("fieldName", "status", "value", "updateMultiple"), ((Map) bindings.get(2)).get("values"));

        Map app = (Map) XML.toDSRecords("webapp/shared/app/secureApp.app.xml");
        Map binding = (Map) ((List) app.get("rpcBindings")).get(0);
        assertEquals("SecureAppDMI", binding.get("ID"));
        List methods = (List) binding.get("visibleMethods");
        assertEquals(3, methods.size());
        assertEquals("logout", ((Map) methods.get(2)).get("name"));
    }

    @Test
    public void readsTypedValuesOfATransaction() throws Exception {
        Map tx = (Map) read("<transaction xmlns:xsi=\"http://www.w3.org/2000/10/XMLSchema-instance\">"
            + "<transactionNum>7</transactionNum><operations xsi:type=\"xsd:List\"><elem xsi:type=\"xsd:Object\">"
            + "<operation>animals_fetch</operation><criteria xsi:type=\"xsd:Object\"/>"
            + "<values><lifeSpan>015</lifeSpan><name>12</name><gone xsi:nil=\"true\"/><at xsi:type=\"xsd:date\">2024-05-02</at>"
            + "<n xsi:type=\"xsd:long\">5</n><t xsi:type=\"xsd:string\">true</t><s><![CDATA[ a<b ]]></s></values>"
            + "</elem></operations></transaction>");
        // Untyped text can come back as a number: transactionNum 7 is the Integer 7.
        assertEquals(7, tx.get("transactionNum"));
        List ops = (List) tx.get("operations");
        assertEquals(1, ops.size());
        Map op = (Map) ops.get(0);
        // An empty element typed xsd:Object becomes an empty map.
        assertEquals(Map.of(), op.get("criteria"));
        Map values = (Map) op.get("values");
        assertEquals("015", values.get("lifeSpan"));          // not a canonical number: kept as text
        assertEquals("12", values.get("name"));                // names stay text
        // xsi:nil="true" keeps the key but maps it to null.
        assertTrue(values.containsKey("gone") && values.get("gone") == null);
        assertTrue(values.get("at") instanceof com.belvenix.util.ISCDate);
        // xsd:long gives the Long 5, and xsd:string keeps "true" as text instead of a Boolean.
        assertEquals(5L, values.get("n"));
        assertEquals("true", values.get("t"));
        // CDATA keeps the leading and trailing spaces and the literal '<'.
        assertEquals(" a<b ", values.get("s"));
    }

    @Test
    public void refusesDoctypesAndBrokenXML() {
        // A DOCTYPE declaring an external entity is refused outright, as is the mismatched closing
        // tag.
        assertThrows(XMLParsingException.class, () -> read("<!DOCTYPE x [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><x>&e;</x>"));
        assertThrows(XMLParsingException.class, () -> read("<x><y></x>"));
    }
}
