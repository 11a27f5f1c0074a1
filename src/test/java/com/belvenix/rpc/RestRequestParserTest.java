/*
 * Drives RestRequestParser without a server. Req records the HTTP method, the path info, the
 * parameters, the body and the charset, and http() exposes them through a dynamic-proxy
 * HttpServletRequest. parser() overrides getDataSource to return in-memory DataSources: countryDS
 * with a single integer key pk, and orderItem with two keys. parse first asks the parser for the
 * data format and then for the request properties, the same order a caller would use. The error
 * tests check that a failed parse returns null and leaves errorStatusCode and getErrorResponse
 * set; a parser instance records one request's outcome, which is why they build a fresh parser
 * before each second request.
 */
package com.belvenix.rpc;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * How RestRequestParser maps the HTTP method, the path info, the parameters and the body of a
 * request to DSRequest properties, and the error responses and HTTP statuses of requests that
 * can't become an operation. DataSources are stand-ins; no server runs.
 */
public class RestRequestParserTest {

    /** A request double: what the parser reads, nothing else. */
    static class Req {
        /**
         * Defaults: GET with no path info, no content type, UTF-8 and an empty body.
         */
        String method = "GET";
        String pathInfo;
        String contentType;
        String encoding = "UTF-8";
        byte[] body = new byte[0];
        /**
         * Insertion order is kept, so getParameterNames lists the names in the order the test gave
         * them.
         */
        Map<String, String> params = new LinkedHashMap<String, String>();

        static Req of(String method, String pathInfo, String... nameValues) {
            Req r = new Req();
            r.method = method;
            r.pathInfo = pathInfo;
            // Names and values alternate; a trailing name without a value is dropped, since the
            // loop needs i + 1 within bounds.
            for (int i = 0; i + 1 < nameValues.length; i += 2) r.params.put(nameValues[i], nameValues[i + 1]);
            return r;
        }

        /**
         * Encodes the text as UTF-8, matching the default encoding; a test that needs another
         * charset sets body and encoding directly.
         */
        Req body(String text, String contentType) {
            this.body = text.getBytes(StandardCharsets.UTF_8);
            this.contentType = contentType;
            return this;
        }

        HttpServletRequest http() {
            // Only the methods in the switch below are answered; the lambda reads the Req fields
            // at call time, so later changes to them are seen.
            return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {HttpServletRequest.class}, (p, m, args) -> {
                    switch (m.getName()) {
                        case "getMethod": return method;
                        case "getPathInfo": return pathInfo;
                        case "getContentType": return contentType;
                        case "getCharacterEncoding": return encoding;
                        // Parameter values are single strings; a missing name yields null.
                        case "getParameter": return params.get(args[0]);
                        // The names are copied into a new list so the enumeration doesn't depend
                        // on the live map.
                        case "getParameterNames": return Collections.enumeration(new ArrayList<String>(params.keySet()));
                        // A fresh stream is built on each call, so every call starts again at the
                        // first byte.
                        case "getInputStream": return stream(body);
                        case "toString": return "Req " + method + " " + pathInfo;
                        // Identity hashCode and equals let the proxy act as a normal object, for
                        // example as a map key.
                        case "hashCode": return System.identityHashCode(p);
                        case "equals": return p == args[0];
                        // Every other method returns null; the proxy can't turn that null into a
                        // primitive, so a call to a method with a primitive return type would
                        // throw NullPointerException.
                        default: return null;
                    }
                });
        }
    }

    /**
     * Only the single-byte read is overridden, so bulk reads go through InputStream's default loop
     * over read().
     */
    static ServletInputStream stream(byte[] bytes) {
        final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        return new ServletInputStream() {
            // Finished once the underlying array has no bytes left; a read after that returns -1.
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) { }
            public int read() throws IOException { return in.read(); }
        };
    }

    /** A DataSource stand-in with the given fields ({name, type, primaryKey}). */
    static DataSource dataSource(final String id, final Map... fieldDefs) {
        // Fields are kept in definition order under their names; getField returns null for any
        // name not defined.
        final Map<String, DSField> fields = new LinkedHashMap<String, DSField>();
        final List<String> pks = new ArrayList<String>();
        for (Map def : fieldDefs) {
            DSField field = new DSField(def);
            fields.put((String) def.get("name"), field);
            // Only an explicit Boolean TRUE under primaryKey marks a key field; the keys are
            // collected in definition order.
            if (Boolean.TRUE.equals(def.get("primaryKey"))) pks.add((String) def.get("name"));
        }
        return new DataSource() {
            public String getID() { return id; }
            // Returns a new list on each call, so a caller that changes it doesn't change the
            // DataSource.
            public List getPrimaryKeys() { return new ArrayList<String>(pks); }
            public DSField getField(String name) { return fields.get(name); }
            // An empty config, so no DataSource-level settings take part in parsing.
            public DataTypeMap getConfig() { return new DataTypeMap(); }
        };
    }

    /**
     * primaryKey is added only when true, so a non-key field's definition has no primaryKey entry
     * at all.
     */
    static Map field(String name, String type, boolean primaryKey) {
        Map def = new HashMap();
        def.put("name", name);
        def.put("type", type);
        if (primaryKey) def.put("primaryKey", Boolean.TRUE);
        return def;
    }

    /** A parser that knows countryDS (integer key "pk") and orderItem (two keys). */
    static RestRequestParser parser(String defaultFormat) {
        // The second constructor argument is null here, so the data format is read from
        // isc_dataFormat, as dataFormatComesFromTheConfiguredParameter shows.
        return new RestRequestParser(defaultFormat, null) {
            protected DataSource getDataSource(String dsName) {
                if ("countryDS".equals(dsName)) {
                    return dataSource(dsName, field("pk", "integer", true), field("name", "text", false));
                }
                if ("orderItem".equals(dsName)) {
                    return dataSource(dsName, field("orderId", "integer", true), field("line", "integer", true),
                                      field("qty", "integer", false));
                }
                // Any other name has no DataSource, which unknownDataSourceIs404 turns into a 404.
                return null;
            }
        };
    }

    /**
     * One proxy serves both calls, and the format found first is passed on to the property
     * parsing.
     */
    static Map parse(RestRequestParser parser, Req req) throws Exception {
        HttpServletRequest http = req.http();
        return parser.parseRequestProperties(http, parser.getDataFormat(http));
    }

    // ---------------------------------------------------------------- method to operation type

    @Test
    public void httpMethodMapListsTheVerbsOfEachOperationType() {
        // The verbs are compared as lists, so their order also counts: put comes before patch.
        assertEquals(Arrays.asList("get"), new ArrayList(RestRequestParser.HTTP_METHOD_MAP.get("fetch")));
        assertEquals(Arrays.asList("post"), new ArrayList(RestRequestParser.HTTP_METHOD_MAP.get("add")));
        assertEquals(Arrays.asList("put", "patch"), new ArrayList(RestRequestParser.HTTP_METHOD_MAP.get("update")));
        assertEquals(Arrays.asList("delete"), new ArrayList(RestRequestParser.HTTP_METHOD_MAP.get("remove")));
        // The map can't be changed; put throws UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> RestRequestParser.HTTP_METHOD_MAP.put("x", null));
    }

    @Test
    public void rawMethodsMapToOperationTypes() {
        // Verbs are matched without regard to case, since both "PUT" and "patch" map to update.
        assertEquals("fetch", RestRequestParser.getOperationTypeForMethod("GET"));
        assertEquals("add", RestRequestParser.getOperationTypeForMethod("POST"));
        assertEquals("update", RestRequestParser.getOperationTypeForMethod("PUT"));
        assertEquals("update", RestRequestParser.getOperationTypeForMethod("patch"));
        assertEquals("remove", RestRequestParser.getOperationTypeForMethod("DELETE"));
        // HEAD and a null method have no operation type; the result is null, not an exception.
        assertNull(RestRequestParser.getOperationTypeForMethod("HEAD"));
        assertNull(RestRequestParser.getOperationTypeForMethod(null));
    }

    // ---------------------------------------------------------------- raw REST

    @Test
    public void rawGetFetchesWithParametersAsCriteriaAndPrefixedOnesAsMetaData() throws Exception {
        // Parameters without the "_" prefix become criteria; prefixed ones become properties under
        // the name without the prefix, kept as strings.
        Map props = parse(parser("json"), Req.of("GET", "/countryDS", "name", "Norway", "_startRow", "0",
                                                 "_endRow", "10", "_sortBy", "-name"));
        assertEquals("countryDS", props.get("dataSource"));
        assertEquals("fetch", props.get("operationType"));
        assertEquals("countryDS_fetch", props.get("operation"));
        assertEquals(Collections.singletonMap("name", "Norway"), props.get("criteria"));
        assertEquals("0", props.get("startRow"));
        assertEquals("10", props.get("endRow"));
        assertEquals("-name", props.get("sortBy"));
        // A fetch has criteria only; no values map is built.
        assertNull(props.get("values"));
    }

    @Test
    public void rawGetWithAKeyFetchesThatRecord() throws Exception {
        Map props = parse(parser("json"), Req.of("GET", "/countryDS/5"));
        assertEquals("fetch", props.get("operationType"));
        // For a fetch, the key from the path becomes criteria on the single key field and stays
        // the string "5".
        assertEquals(Collections.singletonMap("pk", "5"), props.get("criteria"));
    }

    @Test
    public void rawPutUpdatesTheKeyedRecordWithTheBodyDecodedInTheRequestCharset() throws Exception {
        // The body is decoded with the request's encoding (UTF-8 here), so Å and Ø must survive.
        Map props = parse(parser("json"), Req.of("PUT", "/countryDS/5").body("{\"name\":\"Åland Øst\"}", "application/json"));
        assertEquals("update", props.get("operationType"));
        Map values = (Map) props.get("values");
        assertEquals("Åland Øst", values.get("name"));
        // The path key is copied into values as the string "5", while the criteria get it as
        // Integer 5, converted by the integer type of pk.
        assertEquals("5", values.get("pk"));
        assertEquals(Collections.singletonMap("pk", Integer.valueOf(5)), props.get("criteria"));
    }

    @Test
    public void rawBodyInAnotherCharset() throws Exception {
        Req req = Req.of("POST", "/countryDS");
        // The body is ISO-8859-1 bytes, and the declared encoding must be used to decode them, or
        // Æ and ø would come out garbled.
        req.body = "{\"name\":\"Ærø\"}".getBytes(StandardCharsets.ISO_8859_1);
        req.contentType = "application/json";
        req.encoding = "ISO-8859-1";
        Map props = parse(parser("json"), req);
        assertEquals("Ærø", ((Map) props.get("values")).get("name"));
    }

    @Test
    public void rawPatchAlsoUpdates() throws Exception {
        Map props = parse(parser("json"), Req.of("PATCH", "/countryDS/9").body("{\"name\":\"x\"}", "application/json"));
        assertEquals("update", props.get("operationType"));
        // PATCH maps to update like PUT, and the path key again becomes integer criteria.
        assertEquals(Collections.singletonMap("pk", Integer.valueOf(9)), props.get("criteria"));
    }

    @Test
    public void rawDeleteRemovesByKey() throws Exception {
        Map props = parse(parser("json"), Req.of("DELETE", "/countryDS/7"));
        assertEquals("remove", props.get("operationType"));
        assertEquals("countryDS_remove", props.get("operation"));
        // DELETE needs no body; the operation ID is built as "<dataSource>_remove".
        assertEquals(Collections.singletonMap("pk", Integer.valueOf(7)), props.get("criteria"));
    }

    @Test
    public void rawPostAddsTheBodyRecord() throws Exception {
        // The trailing slash adds no key, so an add takes its key from the body and builds no
        // criteria.
        Map props = parse(parser("json"), Req.of("POST", "/countryDS/").body("{\"name\":\"Chad\",\"pk\":3}", "application/json"));
        assertEquals("add", props.get("operationType"));
        Map values = (Map) props.get("values");
        assertEquals("Chad", values.get("name"));
        // The body's pk is a JSON number; only its numeric value is checked, not its exact type.
        assertEquals(3, ((Number) values.get("pk")).intValue());
        assertNull(props.get("criteria"));
    }

    @Test
    public void rawXmlBodyIsTheRecordPossiblyWrappedInTheDataSourceElement() throws Exception {
        // isc_dataFormat overrides the parser's JSON default; the body's root element named after
        // the DataSource is unwrapped into the record.
        Map props = parse(parser("json"), Req.of("POST", "/countryDS", "isc_dataFormat", "xml")
            .body("<countryDS><name>Norway</name></countryDS>", "text/xml"));
        assertEquals("add", props.get("operationType"));
        assertEquals("Norway", ((Map) props.get("values")).get("name"));
        // The format parameter controls parsing and must not end up in the record.
        assertFalse(((Map) props.get("values")).containsKey("isc_dataFormat"));
    }

    @Test
    public void operationTypeParameterPicksAnotherTypeOfTheSameMethod() throws Exception {
        // _operationType picks custom, which a POST may carry; _operationId then replaces the
        // built-in "countryDS_custom" ID.
        Map props = parse(parser("json"), Req.of("POST", "/countryDS", "_operationType", "custom",
                                                 "_operationId", "recalc"));
        assertEquals("custom", props.get("operationType"));
        assertEquals("recalc", props.get("operation"));
        // The operationConfig carries the operation type and the DataSource of the request.
        Map opConfig = (Map) props.get("operationConfig");
        assertEquals("custom", opConfig.get("operationType"));
        assertEquals("countryDS", opConfig.get("dataSource"));
    }

    @Test
    public void controlParametersAreNotData() throws Exception {
        // hybridMode, singularResponse and isc_dataFormat are control parameters and are left out
        // of the criteria; only name remains.
        Map props = parse(parser("json"), Req.of("GET", "/countryDS", "hybridMode", "true",
                                                 "singularResponse", "true", "isc_dataFormat", "json", "name", "a"));
        assertEquals(Collections.singletonMap("name", "a"), props.get("criteria"));
    }

    // ---------------------------------------------------------------- envelope (non-raw) requests

    @Test
    public void jsonEnvelopeNamesDataSourceAndOperation() throws Exception {
        // With no path info the body is an envelope naming the DataSource and the operation type;
        // its data becomes the fetch criteria, and _startRow is still read from the parameters.
        Map props = parse(parser("xml"), Req.of("POST", null, "isc_dataFormat", "json", "_startRow", "20")
            .body("{\"dataSource\":\"countryDS\",\"operationType\":\"fetch\",\"data\":{\"name\":\"x\"}}", "application/json"));
        assertEquals("countryDS_fetch", props.get("operation"));
        assertEquals(Collections.singletonMap("name", "x"), props.get("criteria"));
        assertEquals("20", props.get("startRow"));
    }

    @Test
    public void xmlEnvelopeWithTheRecordInAnElementNamedAfterTheDataSource() throws Exception {
        // A path info of "/" is also treated as an envelope; the record inside data is unwrapped
        // from the element named countryDS, and pk 4 becomes integer criteria.
        Map props = parse(parser("xml"), Req.of("POST", "/").body(
            "<request><dataSource>countryDS</dataSource><operationType>update</operationType>" +
            "<data><countryDS><pk>4</pk><name>Peru</name></countryDS></data></request>", "text/xml"));
        assertEquals("update", props.get("operationType"));
        assertEquals("Peru", ((Map) props.get("values")).get("name"));
        assertEquals(Collections.singletonMap("pk", Integer.valueOf(4)), props.get("criteria"));
    }

    @Test
    public void getParametersAloneMakeAnOperation() throws Exception {
        // A GET with _dataSource and _operationType, and no body, still makes an operation, here a
        // remove; the plain parameters become the values.
        Map props = parse(parser("xml"), Req.of("GET", null, "_dataSource", "countryDS", "_operationType", "remove", "pk", "3"));
        assertEquals("countryDS_remove", props.get("operation"));
        assertEquals(Collections.singletonMap("pk", "3"), props.get("values"));
        // As with the raw remove, values keep the string "3" while the criteria hold Integer 3.
        assertEquals(Collections.singletonMap("pk", Integer.valueOf(3)), props.get("criteria"));
    }

    @Test
    public void metaDataPrefixCanBeChanged() throws Exception {
        // isc_metaDataPrefix switches the prefix to "m_", so "_name" is no longer metadata and
        // becomes an ordinary criterion under its full name.
        Map props = parse(parser("xml"), Req.of("GET", null, "isc_metaDataPrefix", "m_", "m_dataSource", "countryDS",
                                                "m_operationType", "fetch", "_name", "y"));
        assertEquals("countryDS_fetch", props.get("operation"));
        assertEquals(Collections.singletonMap("_name", "y"), props.get("criteria"));
    }

    @Test
    public void dataFormatComesFromTheConfiguredParameter() throws Exception {
        // The second argument names the format parameter, so "fmt" is read and lowercased, while
        // isc_dataFormat is then ignored and the default json applies.
        RestRequestParser parser = new RestRequestParser("json", "fmt");
        assertEquals("xml", parser.getDataFormat(Req.of("GET", null, "fmt", "XML").http()));
        assertEquals("json", parser.getDataFormat(Req.of("GET", null, "isc_dataFormat", "xml").http()));
        // With no format parameter at all, the constructor's default format is returned.
        assertEquals("json", parser(("json")).getDataFormat(Req.of("GET", null).http()));
        assertEquals("xml", parser("json").getDataFormat(Req.of("GET", null, "isc_dataFormat", "xml").http()));
    }

    // ---------------------------------------------------------------- errors

    private static void assertError(RestRequestParser parser, Map props, int httpStatus, String messagePart) {
        // A failed parse returns null and records the HTTP status, plus a failure DSResponse whose
        // data contains the message.
        assertNull(props);
        assertEquals(httpStatus, parser.errorStatusCode);
        DSResponse error = parser.getErrorResponse();
        assertNotNull(error);
        assertEquals(DSResponse.STATUS_FAILURE, error.getStatus());
        assertTrue(String.valueOf(error.getData()).contains(messagePart), String.valueOf(error.getData()));
    }

    @Test
    public void unknownDataSourceIs404() throws Exception {
        RestRequestParser parser = parser("json");
        // The message is expected to name the missing DataSource.
        assertError(parser, parse(parser, Req.of("GET", "/nowhere")), 404, "nowhere");
    }

    @Test
    public void deeperPathIs404() throws Exception {
        RestRequestParser parser = parser("json");
        // Only /<dataSource> and /<dataSource>/<key> are understood; a second segment after the
        // key is a 404 that quotes the full path.
        assertError(parser, parse(parser, Req.of("GET", "/countryDS/1/2")), 404, "/countryDS/1/2");
    }

    @Test
    public void unsupportedMethodIs405() throws Exception {
        RestRequestParser parser = parser("json");
        // OPTIONS maps to no operation type, so the method itself is refused with 405.
        assertError(parser, parse(parser, Req.of("OPTIONS", "/countryDS")), 405, "OPTIONS");
    }

    @Test
    public void operationTypeThatTheMethodCantPerformIs405() throws Exception {
        RestRequestParser parser = parser("json");
        // fetch is a known type, but the POST verb doesn't perform it, so the status is 405 rather
        // than 400.
        assertError(parser, parse(parser, Req.of("POST", "/countryDS", "_operationType", "fetch")), 405, "fetch");
    }

    @Test
    public void unknownOperationTypeInRawModeIs400() throws Exception {
        RestRequestParser parser = parser("json");
        // validate is not a type the raw mode maps to any verb, so the request is malformed: 400.
        assertError(parser, parse(parser, Req.of("GET", "/countryDS", "_operationType", "validate")), 400, "validate");
    }

    @Test
    public void keyOnADataSourceWithoutASingleKeyIs400() throws Exception {
        RestRequestParser parser = parser("json");
        // A path key needs exactly one primary key; orderItem has two, and the message states the
        // count.
        assertError(parser, parse(parser, Req.of("GET", "/orderItem/5")), 400, "2 primary key");
    }

    @Test
    public void badKeyValueIs400() throws Exception {
        RestRequestParser parser = parser("json");
        // "abc" can't be converted to pk's integer type, so the request is refused and the message
        // quotes the value.
        assertError(parser, parse(parser, Req.of("DELETE", "/countryDS/abc")), 400, "abc");
    }

    @Test
    public void unreadableBodyIs400() throws Exception {
        RestRequestParser parser = parser("json");
        // Each body format reports its own parse failure: a cut-off JSON object, and below it an
        // unclosed XML element; each gets a fresh parser.
        assertError(parser, parse(parser, Req.of("POST", "/countryDS").body("{name:", "application/json")), 400, "json");
        parser = parser("json");
        assertError(parser, parse(parser, Req.of("POST", "/countryDS", "isc_dataFormat", "xml").body("<a>", "text/xml")), 400, "xml");
    }

    @Test
    public void rawBodyMustBeOneRecord() throws Exception {
        RestRequestParser parser = parser("json");
        // A raw body must hold one record; a JSON array, even with one element, is refused.
        assertError(parser, parse(parser, Req.of("POST", "/countryDS").body("[{\"a\":1}]", "application/json")), 400, "single record");
    }

    @Test
    public void unsupportedDataFormatIs400() throws Exception {
        RestRequestParser parser = parser("json");
        // Only JSON and XML are read; csv as a data format is a 400 that names the format.
        assertError(parser, parse(parser, Req.of("GET", "/countryDS", "isc_dataFormat", "csv")), 400, "csv");
    }

    @Test
    public void envelopeWithoutDataSourceOrOperationTypeIs400() throws Exception {
        RestRequestParser parser = parser("json");
        // An envelope needs both a dataSource and an operationType; each missing one is named in
        // its own message.
        assertError(parser, parse(parser, Req.of("POST", null).body("{\"operationType\":\"fetch\"}", "application/json")), 400, "dataSource");
        parser = parser("json");
        assertError(parser, parse(parser, Req.of("GET", null, "_dataSource", "countryDS")), 400, "operationType");
    }

    @Test
    public void aGoodRequestLeavesNoError() throws Exception {
        RestRequestParser parser = parser("json");
        // After a good parse no error response is kept, and the status stays at 200.
        assertNotNull(parse(parser, Req.of("GET", "/countryDS")));
        assertNull(parser.getErrorResponse());
        assertEquals(200, parser.errorStatusCode);
    }

    @Test
    public void hybridModeComesFromTheParameterElseTheDefault() {
        RestRequestParser parser = parser("json");
        // With no parameter and no default set, hybrid mode is off.
        assertFalse(parser.isHybridMode(Req.of("GET", "/countryDS").http()));
        assertTrue(parser.isHybridMode(Req.of("GET", "/countryDS", "hybridMode", "true").http()));
        parser.setHybridModeDefault(Boolean.TRUE);
        assertTrue(parser.isHybridMode(Req.of("GET", "/countryDS").http()));
        // An explicit "false" parameter wins over a default of TRUE.
        assertFalse(parser.isHybridMode(Req.of("GET", "/countryDS", "hybridMode", "false").http()));
        parser.setHybridModeDefault(null);
        // Setting the default back to null returns to off, the same as never having set it.
        assertFalse(parser.isHybridMode(Req.of("GET", "/countryDS").http()));
    }
}
