/*
 * Sends real HTTP requests through java.net.http to the running server's REST endpoints and reads
 * the answers with Jackson, plain string checks, or SnakeYAML for the OpenAPI documents. Each
 * record key gets a nanoTime suffix, and each test removes what it adds, so repeated runs do not
 * collide on the primary key. The global multi-update policy is set only inside try and always
 * removed in finally.
 */
package com.belvenix.servlet;

import com.belvenix.base.Config;
import com.belvenix.test.TestServer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

import static org.junit.jupiter.api.Assertions.*;

/**
 * RESTHandler through the running server (/svc/rest plain, /svc/jsonrest wrapped): operations on
 * the SQL DataSource animals with JSON and XML bodies and metadata parameters, raw REST by HTTP
 * method, the HTTP status of errors with and without hybrid mode, and the OpenAPI documents.
 */
public class RESTHandlerServerTest {

    /**
     * /svc/jsonrest wraps its JSON between these markers; they are cut off before parsing.
     */
    static final String PREFIX = "<SCRIPT>//'\"]]>>isc_JSONResponseStart>>", SUFFIX = "//isc_JSONResponseEnd";

    /**
     * A null content type sends no header and a null body sends none; error statuses are returned
     * rather than thrown, so tests can check them.
     */
    static HttpResponse<String> call(String method, String path, String contentType, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(TestServer.baseUrl() + path));
        if (contentType != null) request.header("Content-Type", contentType);
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The "response" object of a plain JSON answer. */
    static JsonNode json(HttpResponse<String> answer) throws Exception {
        // Plain JSON answers hold the result under "response"; get returns null when that member
        // is absent.
        return new ObjectMapper().readTree(answer.body()).get("response");
    }

    /**
     * The nanoTime suffix makes each key unique per call, so a record left by an interrupted run
     * does not clash.
     */
    static String key(String name) {
        return name + " " + System.nanoTime();
    }

    @Test
    public void operationsWithJsonAndXmlBodiesAndMetadataParameters() throws Exception {
        String key = key("Equus quagga");
        // isc_dataFormat=json asks for a JSON answer; the body itself names the DataSource,
        // operation type and record.
        JsonNode added = json(call("POST", "/svc/rest?isc_dataFormat=json", "application/json",
            "{\"dataSource\":\"animals\",\"operationType\":\"add\",\"data\":{\"commonName\":\"Zebra\",\"scientificName\":\""
            + key + "\",\"lifeSpan\":25}}"));
        assertEquals(0, added.get("status").asInt());
        assertEquals(25, added.get("data").get("lifeSpan").asInt());

        // XML is the default format of non-raw requests; _-prefixed parameters are the request's metadata
        String fetched = call("GET", "/svc/rest?_dataSource=animals&_operationType=fetch&scientificName="
            + key.replace(" ", "%20"), null, null).body();
        // (?s) lets . cross line breaks; the pattern requires status, totalRows 1 and then a
        // data/record block in that order.
        assertTrue(fetched.matches("(?s)<\\?xml.*<response>\\s*<status>0</status>.*<totalRows>1</totalRows>\\s*<data>\\s*"
            + "<record>.*<commonName>Zebra</commonName>.*</record>\\s*</data>\\s*</response>\\s*"), fetched);

        // No isc_dataFormat is given, so the update is posted as XML and answered as XML.
        String updated = call("POST", "/svc/rest", "text/xml", "<request><dataSource>animals</dataSource>"
            + "<operationType>update</operationType><data><scientificName>" + key
            + "</scientificName><lifeSpan>26</lifeSpan></data></request>").body();
        assertTrue(updated.contains("<status>0</status>") && updated.contains("<lifeSpan>26</lifeSpan>"), updated);

        // /svc/jsonrest wraps JSON in the prefix and suffix
        String removed = call("POST", "/svc/jsonrest?isc_dataFormat=json&_dataSource=animals&_operationType=remove&scientificName="
            + key.replace(" ", "%20"), null, null).body();
        // The key's spaces become %20 in the query; the remove takes its metadata and criteria
        // from parameters alone, with no body.
        assertTrue(removed.startsWith(PREFIX) && removed.endsWith(SUFFIX), removed);
        JsonNode response = new ObjectMapper().readTree(removed.substring(PREFIX.length(), removed.length() - SUFFIX.length()));
        assertEquals(0, response.get("response").get("status").asInt());
        // A fetch after the remove finds totalRows 0.
        assertEquals(0, json(call("GET", "/svc/rest?isc_dataFormat=json&_dataSource=animals&_operationType=fetch&scientificName="
            + key.replace(" ", "%20"), null, null)).get("totalRows").asInt());
    }

    @Test
    public void rawRestByHttpMethodOnDataSourceAndKey() throws Exception {
        // The path /svc/rest/<DataSource>/<key> addresses one record, and the HTTP method selects
        // the operation: POST adds to the DataSource path, GET fetches, PUT and PATCH update, and
        // DELETE removes.
        String key = key("Okapia johnstoni"), path = "/svc/rest/animals/" + key.replace(" ", "%20");
        JsonNode added = json(call("POST", "/svc/rest/animals", "application/json",
            "{\"commonName\":\"Okapi\",\"scientificName\":\"" + key + "\",\"lifeSpan\":20}"));
        assertEquals(0, added.get("status").asInt());
        assertEquals("Okapi", json(call("GET", path, null, null)).get("data").get(0).get("commonName").asText());
        assertEquals(30, json(call("PUT", path, "application/json", "{\"lifeSpan\":30}")).get("data").get("lifeSpan").asInt());
        // "status" here is a field of the record, not the response status; lifeSpan stays 30 from
        // the PUT, so PATCH changes only the fields it sends.
        JsonNode patched = json(call("PATCH", path, "application/json", "{\"status\":\"Endangered\"}")).get("data");
        assertEquals("Endangered", patched.get("status").asText());
        assertEquals(30, patched.get("lifeSpan").asInt());
        assertEquals(0, json(call("DELETE", path, null, null)).get("status").asInt());
        assertEquals(0, json(call("GET", path, null, null)).get("totalRows").asInt());
    }

    @Test
    public void rawRestErrorsAreHttpErrorsUnlessHybridMode() throws Exception {
        // An unknown DataSource gives 404 with status -1 in the body; with hybridMode=true the
        // HTTP status is 200 and the error text is in data.
        HttpResponse<String> answer = call("GET", "/svc/rest/noSuchDataSource", null, null);
        assertEquals(404, answer.statusCode());
        assertEquals(-1, json(answer).get("status").asInt());
        answer = call("GET", "/svc/rest/noSuchDataSource?hybridMode=true", null, null);
        assertEquals(200, answer.statusCode());
        assertTrue(json(answer).get("data").asText().contains("noSuchDataSource"));

        // a failing operation (a second add of the same key): 500, or 200 with the failure in hybrid mode
        String record = "{\"commonName\":\"Lion\",\"scientificName\":\"Panthera leo\"}";
        // The IDACall tests fetch Panthera leo, so it already exists and this add fails as a
        // duplicate key: 500 plainly, 200 in hybrid mode, with status -1 both times.
        answer = call("POST", "/svc/rest/animals", "application/json", record);
        assertEquals(500, answer.statusCode());
        assertEquals(-1, json(answer).get("status").asInt());
        answer = call("POST", "/svc/rest/animals?hybridMode=true", "application/json", record);
        assertEquals(200, answer.statusCode());
        assertEquals(-1, json(answer).get("status").asInt());

        // non-raw requests report failures in the body, and take no PUT, PATCH or DELETE
        assertEquals(200, call("POST", "/svc/rest?isc_dataFormat=json", "application/json",
            "{\"dataSource\":\"animals\",\"operationType\":\"add\",\"data\":" + record + "}").statusCode());
        // A path of "/" is not raw REST, so PUT and DELETE on the plain endpoint are both refused
        // with 405.
        assertEquals(405, call("PUT", "/svc/rest", "application/json", "{}").statusCode());
        assertEquals(405, call("DELETE", "/svc/rest/", null, null).statusCode());
    }

    @Test
    public void openApiDocumentsDescribeTheDataSources() throws Exception {
        // The general document is served as text/yaml in OpenAPI 3.0.2; its server URL is built
        // from the server's base URL.
        HttpResponse<String> answer = call("GET", "/svc/rest/openapi.yaml", null, null);
        assertTrue(answer.headers().firstValue("Content-Type").get().startsWith("text/yaml"));
        Map spec = (Map) new Yaml().load(answer.body());
        assertEquals("3.0.2", spec.get("openapi"));
        assertEquals(TestServer.baseUrl() + "/svc/rest", ((Map) ((List) spec.get("servers")).get(0)).get("url"));
        Map animals = (Map) ((Map) spec.get("paths")).get("/animals");
        assertTrue(animals.keySet().containsAll(List.of("get", "post")), animals.keySet().toString());
        // The first GET parameter of a DataSource path is the data format, defaulting to json.
        Map format = (Map) ((Map) ((List) ((Map) animals.get("get")).get("parameters")).get(0)).get("schema");
        assertEquals("json", format.get("default"));   // raw REST answers JSON unless asked otherwise

        // The per-DataSource document; under the default policy the collection path offers only
        // get and post.
        spec = (Map) new Yaml().load(call("GET", "/svc/rest/animals.yaml", null, null).body());
        assertEquals("3.0.2", spec.get("openapi"));
        Map paths = (Map) spec.get("paths");
        assertEquals(List.of("get", "post"), List.copyOf(((Map) paths.get("/animals")).keySet()));
        // a multi-update policy: "never" keeps update and remove to one keyed record, another allows them
        try {
            // The policy is global config; "never" leaves the collection path with get and post,
            // "always" adds put there, and the finally block restores the default for other tests.
            Config.getGlobal().put("datasources.defaultMultiUpdatePolicy", "never");
            Map never = (Map) ((Map) new Yaml().load(call("GET", "/svc/rest/animals.yaml", null, null).body())).get("paths");
            assertEquals(List.of("get", "post"), List.copyOf(((Map) never.get("/animals")).keySet()));
            Config.getGlobal().put("datasources.defaultMultiUpdatePolicy", "always");
            Map always = (Map) ((Map) new Yaml().load(call("GET", "/svc/rest/animals.yaml", null, null).body())).get("paths");
            assertTrue(((Map) always.get("/animals")).containsKey("put"), always.toString());
        } finally {
            Config.getGlobal().remove("datasources.defaultMultiUpdatePolicy");
        }
        // These checks use the document fetched before the policy changes; the keyed path is named
        // after the primary key field.
        Map keyed = (Map) paths.get("/animals/{scientificName}");
        assertTrue(keyed.keySet().containsAll(List.of("get", "put", "patch", "delete")), keyed.keySet().toString());
        Map schema = (Map) ((Map) ((Map) spec.get("components")).get("schemas")).get("animals");
        // Only the primary key is required; properties follow the DataSource's field order, and
        // lifeSpan maps to integer.
        assertEquals(List.of("scientificName"), schema.get("required"));
        Map properties = (Map) schema.get("properties");
        assertEquals(List.of("commonName", "scientificName", "lifeSpan", "status"), List.copyOf(properties.keySet()));
        assertEquals("integer", ((Map) properties.get("lifeSpan")).get("type"));

        // An unknown DataSource has no document and gets 404.
        assertEquals(404, call("GET", "/svc/rest/noSuchDataSource.yaml", null, null).statusCode());
    }
}
