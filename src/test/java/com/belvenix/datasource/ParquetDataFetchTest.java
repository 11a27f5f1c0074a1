/*
 * Writes a four-row Parquet file to a temporary directory and queries it through a parquet
 * DataSource built from a config map. writeFile pushes a thread-local setting that holds the
 * file's URI and gives the DataSource a fetchUrl template that reads that setting. The setting
 * stays pushed for all tests and is popped once after them. fetch runs executeFetch directly with
 * criteria, sort order and row range, and asserts success. ids sorts by id and returns only the
 * ids, so each test compares plain lists.
 */
package com.belvenix.datasource;

import com.belvenix.base.Config;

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

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Parquet DataSource (serverType "parquet") on a file written here with the example Group API:
 * its fetchUrl is a template naming the setting parquet.fetchUrl; criteria, sorting and paging.
 */
public class ParquetDataFetchTest {

    @TempDir
    static Path dir;

    static DataSource ds;

    @BeforeAll
    static void writeFile() throws Exception {
        MessageType schema = MessageTypeParser.parseMessageType("message product { required int32 id; "
                + "required binary name (UTF8); optional double price; required boolean inStock; }");
        Path file = dir.resolve("products.parquet");
        try (ParquetWriter<Group> writer = ExampleParquetWriter.builder(new LocalOutputFile(file))
                .withType(schema).withConf(new PlainParquetConfiguration()).build()) {
            SimpleGroupFactory groups = new SimpleGroupFactory(schema);
            writer.write(groups.newGroup().append("id", 1).append("name", "Apple").append("price", 1.5).append("inStock", true));
            writer.write(groups.newGroup().append("id", 2).append("name", "Banana").append("price", 0.5).append("inStock", false));
            writer.write(groups.newGroup().append("id", 3).append("name", "Cherry").append("price", 6.0).append("inStock", true));
            // Pineapple leaves the optional price unset, so its price reads as null.
            writer.write(groups.newGroup().append("id", 4).append("name", "Pineapple").append("inStock", false));
        }
        Map settings = new HashMap();
        settings.put("parquet.fetchUrl", file.toUri().toString());
        Config.pushThreadLocal(settings);

        Map config = new HashMap();
        config.put("ID", "parquetProducts");
        config.put("serverType", "parquet");
        // A template resolved against the configuration, not a literal URL; it resolves only while
        // the thread-local setting is pushed.
        config.put("fetchUrl", "$config.get('parquet.fetchUrl')");
        ds = DataSource.fromConfig(config, null);
    }

    @AfterAll
    static void restore() {
        Config.popThreadLocal();
    }

    private static DSResponse fetch(Map criteria, List sortBy, long startRow, long endRow) throws Exception {
        DSRequest req = new DSRequest(ds, "fetch");
        req.setCriteria(criteria);
        if (sortBy != null) req.setSortBy(sortBy);
        // With endRow -1, as the callers pass, every row from startRow is returned.
        req.setStartRow(startRow);
        req.setEndRow(endRow);
        DSResponse resp = ds.executeFetch(req);
        assertEquals(DSResponse.STATUS_SUCCESS, resp.getStatus(), String.valueOf(resp.getData()));
        return resp;
    }

    private static List ids(String field, Object value) throws Exception {
        Map criteria = new HashMap();
        criteria.put(field, value);
        List ids = new ArrayList();
        // Sorted by id, so the order of the ids is fixed.
        for (Object record : fetch(criteria, Arrays.asList("id"), 0, -1).getDataList()) {
            ids.add(((Map) record).get("id"));
        }
        return ids;
    }

    @Test
    void isTheParquetType() {
        assertTrue(ds instanceof ParquetDataFetch);
    }

    @Test
    void unpagedFetchReturnsEveryRowSorted() throws Exception {
        // -price sorts descending: Cherry 6.0, Apple 1.5, Banana 0.5, then Pineapple with its null
        // price last.
        DSResponse resp = fetch(new HashMap(), Arrays.asList("-price"), 0, -1);
        List records = resp.getDataList();
        assertEquals(4, records.size());
        assertEquals("Cherry", ((Map) records.get(0)).get("name"));
        assertNull(((Map) records.get(3)).get("price"));
        assertEquals(4, resp.getTotalRows());
    }

    @Test
    void pagingReportsTheFilteredTotal() throws Exception {
        Map criteria = new HashMap();
        criteria.put("inStock", "true");
        // Of the two in-stock rows, ids 1 and 3, the range from row 1 leaves only id 3; totalRows
        // and endRow report 2, not the requested 5.
        DSResponse resp = fetch(criteria, Arrays.asList("id"), 1, 5);
        assertEquals(1, resp.getDataList().size());
        assertEquals(3, ((Map) resp.getDataList().get(0)).get("id"));
        assertEquals(2, resp.getTotalRows());
        assertEquals(2, resp.getEndRow());
    }

    @Test
    void listsMatchAnyValue() throws Exception {
        // A list, a pipe-separated string matched without regard to case, and a comma-separated
        // string each match any of their values.
        assertEquals(Arrays.asList(1, 3), ids("id", Arrays.asList(1, 3)));
        assertEquals(Arrays.asList(2, 3), ids("name", "banana | cherry"));
        assertEquals(Arrays.asList(1, 4), ids("id", "1,4"));
    }

    @Test
    void rangesAndComparisons() throws Exception {
        // 2..3 is an inclusive range; >=1.5 matches Apple and Cherry but not Pineapple's missing
        // price; a bare number matches by equality.
        assertEquals(Arrays.asList(2, 3), ids("id", "2..3"));
        assertEquals(Arrays.asList(1, 3), ids("price", ">=1.5"));
        assertEquals(Arrays.asList(2), ids("price", "<1"));
        assertEquals(Arrays.asList(3), ids("price", "6"));
    }

    @Test
    void booleansAndContains() throws Exception {
        // Boolean text matches in any case, and text matches by case-insensitive containment, so
        // APPLE finds both Apple and Pineapple.
        assertEquals(Arrays.asList(2, 4), ids("inStock", "FALSE"));
        assertEquals(Arrays.asList(1, 4), ids("name", "APPLE"));
        // No match gives an empty list, not an error.
        assertEquals(Arrays.asList(), ids("name", "kiwi"));
    }
}
