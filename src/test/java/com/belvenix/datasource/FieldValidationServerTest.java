/*
 * Sends adds and updates of validatedItems to the running server, then checks the validation
 * messages or the stored row. The table validated_items is created once in hsqldb before the
 * tests. errors asserts status -4 and returns the first error map, which is keyed by field name,
 * and message reads one field's errorMessage from that map. Typed values are sent as strings, so
 * the stored row shows that the server converted them.
 */
package com.belvenix.datasource;

import com.belvenix.sql.SQLConnectionManager;
import com.belvenix.test.RpcSession;
import com.belvenix.test.TestServer;
import com.belvenix.util.DataTools;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Adds and updates of webapp/shared/ds/validatedItems.ds.xml through /svc/IDACall: the field
 * validators refuse bad values with one message per field and store good ones converted.
 */
public class FieldValidationServerTest {

    @BeforeAll
    public static void createTable() throws Exception {
        // Called before the table is created, so the server is running for the tests.
        TestServer.baseUrl();
        Connection conn = SQLConnectionManager.getConnection("hsqldb");
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE TABLE IF NOT EXISTS validated_items (itemId INTEGER PRIMARY KEY, name VARCHAR(20),"
                    + " quantity INTEGER, code VARCHAR(20), price DOUBLE, shipDate DATE, packSize INTEGER)");
        } finally {
            SQLConnectionManager.free(conn);
        }
    }

    private static Map errors(Map response) {
        assertEquals(-4, response.get("status"), response.toString());   // validation error
        // Only the first element of the errors list is read; it maps each failing field to its
        // message.
        return (Map) ((List) response.get("errors")).get(0);
    }

    private static String message(Map errors, String field) {
        return (String) ((Map) errors.get(field)).get("errorMessage");
    }

    @Test
    public void badValuesAreRefusedFieldByFieldAndGoodOnesStoredConverted() throws Exception {
        RpcSession client = new RpcSession();
        Map errors = errors(client.ds("validatedItems", "add", "values", DataTools.buildMap("itemId", 101,
                "name", "x", "quantity", "500", "code", "abc", "price", "cheap", "shipDate", "soon", "packSize", 3)));
        assertEquals("Must be between 2-20 characters long", message(errors, "name"));
        assertEquals("Must be less than 100", message(errors, "quantity"));
        assertEquals("Code must look like ABC-123", message(errors, "code"));
        assertEquals("Must be a valid decimal.", message(errors, "price"));
        assertEquals("Must be a date.", message(errors, "shipDate"));
        assertEquals("Pack size must be even", message(errors, "packSize"));
        // Exactly one entry for each failing field, with no extras.
        assertEquals(6, errors.size());

        // The missing name fails the required check, and 2000 is a valid decimal but over the
        // price limit.
        errors = errors(client.ds("validatedItems", "add", "values", DataTools.buildMap("itemId", 101, "price", "2000")));
        assertEquals("Field is required", message(errors, "name"));
        assertEquals("Price must be below 1000", message(errors, "price"));

        // Strings such as "42" and "3.5" pass validation and are stored as typed values.
        Map added = client.ds("validatedItems", "add", "values", DataTools.buildMap("itemId", 102, "name", "Widget",
                "quantity", "42", "code", "VAL-102", "price", "3.5", "shipDate", "2024-05-02", "packSize", "4"));
        assertEquals(0, added.get("status"), added.toString());
        Connection conn = SQLConnectionManager.getConnection("hsqldb");
        try (Statement stmt = conn.createStatement();
             ResultSet row = stmt.executeQuery("SELECT * FROM validated_items WHERE itemId = 102")) {
            assertTrue(row.next());
            assertEquals(42, row.getInt("quantity"));
            assertEquals(3.5, row.getDouble("price"));
            assertEquals("2024-05-02", row.getDate("shipDate").toString());
            assertEquals(4, row.getInt("packSize"));
        } finally {
            SQLConnectionManager.free(conn);
        }

        // a second record may not take the code; an update checks only the values it carries
        errors = errors(client.ds("validatedItems", "add", "values", DataTools.buildMap("itemId", 103, "name", "Other",
                "code", "VAL-102")));
        assertEquals("Value must be unique", message(errors, "code"));
        errors = errors(client.ds("validatedItems", "update", "values", DataTools.buildMap("itemId", 102, "quantity", "0"),
                "oldValues", DataTools.buildMap("itemId", 102)));
        // The update checks only quantity, which 0 breaks, and the error also suggests 1.
        assertEquals(Map.of("quantity", Map.of("errorMessage", "Must be greater than 1", "suggestedValue", 1)), errors);
        // Record 102 may keep its own code; uniqueness refuses only a value that another record
        // holds.
        Map updated = client.ds("validatedItems", "update", "values", DataTools.buildMap("itemId", 102, "code", "VAL-102"),
                "oldValues", DataTools.buildMap("itemId", 102));
        assertEquals(0, updated.get("status"), updated.toString());
    }

    @Test
    public void anImpossibleDateIsRefusedNotRolledOver() throws Exception {
        RpcSession client = new RpcSession();
        Map errors = errors(client.ds("validatedItems", "add", "values", DataTools.buildMap("itemId", 104,
                "name", "Widget", "shipDate", "2024-02-30")));
        // February 30 is refused rather than turned into a March date, and since the other fields
        // are valid it is the only error.
        assertEquals("Must be a date.", message(errors, "shipDate"));
        assertEquals(1, errors.size());
    }
}
