/*
 * Checks the allCustomers union against real tables: a client fetch through the running server
 * must merge both member tables, drop duplicate rows, then sort, page and count the merged result.
 * The generated SQL must be one SELECT per member, with matching column lists.
 */
package com.belvenix.sql;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSourceManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.belvenix.test.RpcSession.*;
import static com.belvenix.test.TestServer.sql;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The shipped union allCustomers (serverType "sqlUnion") over customersEurope and
 * customersAmerica, used by a client.
 */
public class SQLUnionDataSourceTest {

    @BeforeAll
    static void tables() throws Exception {
        // The tables outlive a run, so the 7200-7299 id range is cleared before inserting; 7205 is
        // the same row in both tables.
        sql("CREATE TABLE IF NOT EXISTS customers_europe (id INTEGER PRIMARY KEY, name VARCHAR(100), city VARCHAR(100))",
            "CREATE TABLE IF NOT EXISTS customers_america (id INTEGER PRIMARY KEY, name VARCHAR(100), city VARCHAR(100))",
            "DELETE FROM customers_europe WHERE id BETWEEN 7200 AND 7299",
            "DELETE FROM customers_america WHERE id BETWEEN 7200 AND 7299",
            "INSERT INTO customers_europe VALUES (7201, 'Uxa', 'Paris'), (7202, 'Uxb', 'Rome'), (7205, 'Uxe', 'Paris')",
            "INSERT INTO customers_america VALUES (7203, 'Uxc', 'Paris'), (7204, 'Uxd', 'Lima'), (7205, 'Uxe', 'Paris')");
    }

    @Test
    void fetchesTheUnionWithCriteriaSortPagingAndTotals() throws Exception {
        Map first = call("allCustomers", "fetch", map("criteria", map("city", "Paris"),
                "sortBy", Arrays.asList("-id"), "startRow", 0, "endRow", 2));
        assertEquals(0, first.get("status"), String.valueOf(first));
        // The Paris rows are 7201, 7203 and 7205 twice; after dropping the duplicate and sorting
        // by descending id, rows 0-1 are 7205 and 7203.
        assertEquals(Arrays.asList(7205, 7203), ids(first));   // 7205 is in both tables: listed once
        assertEquals(3, first.get("totalRows"));
        Map second = call("allCustomers", "fetch", map("criteria", map("city", "Paris"),
                "sortBy", Arrays.asList("-id"), "startRow", 2, "endRow", 4));
        assertEquals(Arrays.asList(7201), ids(second));
        // Rows 2-3 are requested, but only three rows exist, so the page ends at 3.
        assertEquals(3, second.get("endRow"));
    }

    @Test
    void membersSelectTheSameColumnsJoinedByUnion() throws Exception {
        SQLUnionDataSource union = (SQLUnionDataSource) DataSourceManager.getDataSource("allCustomers");
        try {
            DSRequest req = new DSRequest(union, "fetch");
            req.setCriteria(map("city", "Paris"));
            // Builds the SQL without running it; the member selects are joined by UNION on a line
            // of its own.
            String[] selects = union.processSQLUnionDataSource(union, req).split("\nUNION\n");
            assertEquals(2, selects.length);
            assertTrue(selects[0].contains("FROM customers_europe") && selects[1].contains("FROM customers_america"),
                    Arrays.toString(selects));
            // Criteria are written into the SQL as literals.
            for (String select : selects) assertTrue(select.contains("'Paris'"), select);
            // With each table name replaced by t, the text before FROM must be identical, so the
            // UNION lines up the same columns.
            assertEquals(selects[0].substring(0, selects[0].indexOf(" FROM")).replace("customers_europe", "t"),
                    selects[1].substring(0, selects[1].indexOf(" FROM")).replace("customers_america", "t"));
        } finally {
            // Gives back the DataSource taken from the manager even when an assertion fails.
            DataSourceManager.free(union);
        }
    }

    private static List ids(Map response) {
        // The id of each record, in response order.
        return ((List) response.get("data")).stream().map(r -> ((Map) r).get("id")).toList();
    }
}
