/*
 * Builds a five-row Parquet file of products in a temporary directory and serves it from a
 * loopback HTTP server. It then points parquet.fetchUrl at that file, so the shipped
 * parquetProducts DataSource reads it through an RPC fetch. The teardown puts the setting back and
 * stops the server, so the change lasts only for this class.
 */
package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.sun.net.httpserver.HttpServer;

import org.apache.parquet.conf.PlainParquetConfiguration;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.io.LocalOutputFile;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.belvenix.test.RpcSession.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The shipped parquetProducts used by a client: its fetchUrl setting points at a .parquet file
 * served over HTTP on loopback.
 */
public class ParquetServedTest {

    @TempDir
    static Path dir;
    static HttpServer http;
    /**
     * The fetchUrl value found before setup overrode it, or null when none was set, which the
     * teardown treats as a removal.
     */
    static Object savedUrl;

    @BeforeAll
    static void serveFile() throws Exception {
        MessageType schema = MessageTypeParser.parseMessageType("message product { required int32 id; "
                + "required binary name (UTF8); optional double price; required boolean inStock; }");
        Path file = dir.resolve("products.parquet");
        try (ParquetWriter<Group> writer = ExampleParquetWriter.builder(new LocalOutputFile(file))
                .withType(schema).withConf(new PlainParquetConfiguration()).build()) {
            SimpleGroupFactory groups = new SimpleGroupFactory(schema);
            String[] names = {"Apple", "Banana", "Cherry", "Date", "Elder"};
            // Row i gets id i+1, price 1.0+i and inStock true for even i. So Apple, Cherry and
            // Elder (prices 1.0, 3.0, 5.0) are in stock, and Banana and Date are not.
            for (int i = 0; i < names.length; i++) {
                writer.write(groups.newGroup().append("id", i + 1).append("name", names[i])
                        .append("price", 1.0 + i).append("inStock", i % 2 == 0));
            }
        }
        byte[] bytes = Files.readAllBytes(file);
        // Port 0 lets the system pick a free port, which is read back from getAddress() when the
        // URL is built.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/data/products.parquet", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        call("animals", "fetch", map());   // the server is up, so its settings are loaded
        // Saved before the overwrite so the teardown can restore it.
        savedUrl = Config.getGlobal().get("parquet.fetchUrl");
        Config.getGlobal().put("parquet.fetchUrl", "http://127.0.0.1:" + http.getAddress().getPort() + "/data/products.parquet");
    }

    @AfterAll
    static void stop() {
        // With no earlier value the key is removed rather than given null.
        if (savedUrl == null) Config.getGlobal().remove("parquet.fetchUrl");
        else Config.getGlobal().put("parquet.fetchUrl", savedUrl);
        if (http != null) http.stop(0);
    }

    @Test
    void fetchesWithCriteriaSortAndPaging() throws Exception {
        // Sorted by price descending, the three in-stock rows are Elder 5.0, Cherry 3.0 and Apple
        // 1.0. Rows 1 up to 3 skip Elder and leave Cherry and Apple, while totalRows still counts
        // all three matches.
        Map resp = call("parquetProducts", "fetch", map("criteria", map("inStock", true),
                "sortBy", Arrays.asList("-price"), "startRow", 1, "endRow", 3));
        assertEquals(0, resp.get("status"), String.valueOf(resp));
        List data = (List) resp.get("data");
        assertEquals(Arrays.asList("Cherry", "Apple"), data.stream().map(r -> ((Map) r).get("name")).toList());
        assertEquals(3, resp.get("totalRows"));
        assertEquals(1, resp.get("startRow"));
    }
}
