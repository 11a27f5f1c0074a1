/*
 * Seeds the two SQL tables behind the shipped customerDirectory view and drives it through RPC
 * calls. It checks that an add writes into both member DataSources, that fetches join each
 * customer to its contact record, and that the view refuses an update. All seeded ids lie in
 * 7100–7199.
 */
package com.belvenix.datasource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.belvenix.test.RpcSession.*;
import static com.belvenix.test.TestServer.sql;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The shipped view customerDirectory (type "view") over the SQL DataSources customersEurope and
 * customerContacts, used by a client.
 */
public class VirtualDataSourceTest {

    @BeforeAll
    static void tables() throws Exception {
        // Rows in 7100–7199 are deleted before the inserts, so a rerun on the same database starts
        // from the same rows. 7101 has a contact record and 7102 does not.
        sql("CREATE TABLE IF NOT EXISTS customers_europe (id INTEGER PRIMARY KEY, name VARCHAR(100), city VARCHAR(100))",
            "CREATE TABLE IF NOT EXISTS customer_contacts (customerId INTEGER PRIMARY KEY, email VARCHAR(100), phone VARCHAR(40))",
            "DELETE FROM customers_europe WHERE id BETWEEN 7100 AND 7199",
            "DELETE FROM customer_contacts WHERE customerId BETWEEN 7100 AND 7199",
            "INSERT INTO customers_europe VALUES (7101, 'Vdirk', 'Lyon'), (7102, 'Vanna', 'Oslo')",
            "INSERT INTO customer_contacts VALUES (7101, 'dirk@example.org', '111')");
    }

    @Test
    void fetchesJoinedRecordsAndAddsIntoEachMember() throws Exception {
        Map added = call("customerDirectory", "add", map("values",
                map("id", 7103, "name", "Vbea", "city", "Lyon", "email", "bea@example.org", "phone", "333")));
        assertEquals(0, added.get("status"), String.valueOf(added));

        // After the add there are two Lyon customers, and sorted by name descending Vdirk comes
        // before Vbea.
        Map fetched = call("customerDirectory", "fetch", map("criteria", map("city", "Lyon"),
                "sortBy", Arrays.asList("-name"), "startRow", 0, "endRow", 10));
        assertEquals(0, fetched.get("status"), String.valueOf(fetched));
        List data = (List) fetched.get("data");
        assertEquals(2, data.size(), String.valueOf(data));
        assertEquals(map("id", 7101, "name", "Vdirk", "city", "Lyon", "email", "dirk@example.org", "phone", "111"), data.get(0));
        assertEquals("bea@example.org", ((Map) data.get(1)).get("email"));

        // criteria on the other member's fields keep only customers with such a contact record
        Map byPhone = call("customerDirectory", "fetch", map("criteria", map("phone", "333")));
        // Only 7103 has phone 333. 7102 has no contact record, so it can't match a criterion on
        // contact fields.
        assertEquals(Arrays.asList(7103), ids((List) byPhone.get("data")));
        // a customer without a contact record is still listed
        assertEquals(map("id", 7102, "name", "Vanna", "city", "Oslo"),
                ((List) call("customerDirectory", "fetch", map("criteria", map("id", 7102))).get("data")).get(0));
    }

    @Test
    void updateThroughTheViewIsRefused() throws Exception {
        Map resp = call("customerDirectory", "update", map("criteria", map("id", 7102), "values", map("city", "Bergen")));
        // A negative status marks the refusal, and the follow-up fetch shows 7102 still has city
        // Oslo.
        assertTrue((Integer) resp.get("status") < 0, String.valueOf(resp));
        assertEquals(Arrays.asList(7102), ids((List) call("customerDirectory", "fetch",
                map("criteria", map("city", "Oslo"))).get("data")));
    }

    /**
     * Pulls each record's id so results can be compared as a list.
     */
    private static List ids(List records) {
        return records.stream().map(r -> ((Map) r).get("id")).toList();
    }
}
