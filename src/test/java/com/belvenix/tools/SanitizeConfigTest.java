/*
 * Tests the filter that AdminConsole applies to database settings sent by a client, and the map
 * that DatabaseTools builds to send settings back to the client.
 */
package com.belvenix.tools;

import com.belvenix.base.Config;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.util.DataTools;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The filtering of database settings sent by a client before they are saved or tested, and the
 * form in which settings go back to the client.
 */
public class SanitizeConfigTest {

    @Test
    void keepsOnlySQLSettingsWithDotsForUnderbars() throws Exception {
        // dbName, webRoot, sql_defaultDatabase and the null driver_password are all expected to be
        // dropped, while the SQL keys are kept.
        Map form = new HashMap();
        form.put("dbName", "orders");
        form.put("database_type", "postgresql");
        form.put("interface.type", "driverManager");
        form.put("driver_url", "jdbc:postgresql://127.0.0.1/orders");
        form.put("driver", "org.postgresql.Driver");
        form.put("pool_enabled", "true");
        form.put("autoJoinTransactions", "ALL");
        form.put("driver_password", null);
        form.put("webRoot", "/etc");
        form.put("sql_defaultDatabase", "orders");

        DataTypeMap clean = AdminConsole.sanitizeConfig(form);
        // Underbars become dots, so driver_url becomes driver.url and pool_enabled becomes
        // pool.enabled. Keys without underbars pass through unchanged.
        Map expected = DataTools.buildMap("database.type", "postgresql", "interface.type", "driverManager",
                "driver.url", "jdbc:postgresql://127.0.0.1/orders", "driver", "org.postgresql.Driver",
                "pool.enabled", "true", "autoJoinTransactions", "ALL");
        // Copying into a HashMap makes the equality check compare plain key/value contents.
        assertEquals(expected, new HashMap(clean));
        // A null input yields null rather than an empty map.
        assertNull(AdminConsole.sanitizeConfig(null));
    }

    @Test
    void clientEntriesCarryTheSettingsButNoPassword() {
        Config settings = new Config();
        settings.put("database.type", "mysql");
        settings.put("interface.type", "driverManager");
        settings.put("driver.url", "jdbc:mariadb://127.0.0.1/x");
        settings.put("driver.password", "secret");
        settings.put("dbStatus", "OK");
        // The third argument equals the database name here, and the entry is expected to be marked
        // as the default.
        Map entry = DatabaseTools.toClientEntry("x", settings, "x");
        assertEquals("x", entry.get("dbName"));
        assertEquals("mysql", entry.get("type"));
        assertEquals(Boolean.TRUE, entry.get("isDefault"));
        assertEquals("OK", entry.get("dbStatus"));
        // Dotted keys go back to the client with underbars, the reverse of sanitizeConfig.
        assertEquals("jdbc:mariadb://127.0.0.1/x", entry.get("driver_url"));
        // The password value must not appear anywhere in the entry, under any key.
        assertFalse(entry.toString().contains("secret"), entry.toString());
    }
}
