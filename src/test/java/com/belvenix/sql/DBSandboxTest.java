/*
 * Creates a sandbox schema for each database and routes this thread's DataSource requests to it.
 * It builds a table and writes a record there, then removes the sandbox. It checks that the
 * database's own stockItem rows stay as they were and that the sandbox's driver configuration goes
 * with it.
 */
package com.belvenix.sql;

import com.belvenix.datasource.DSRequest;
import com.belvenix.tools.AdminConsole;
import com.belvenix.tools.DatabaseTestSupport;
import com.belvenix.util.DataTools;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.util.List;

import static com.belvenix.tools.DatabaseTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * A sandbox of a database (a schema on HSQLDB and PostgreSQL) created, used by the requests of a
 * thread in place of the database, and removed.
 */
public class DBSandboxTest {

    @BeforeAll
    static void init() throws Exception {
        DatabaseTestSupport.init();
    }

    @AfterAll
    static void restore() throws Exception {
        restoreDefaultDatabase();
    }

    @ParameterizedTest
    @ValueSource(strings = {"hsqldb", "postgresql"})
    void sandboxIsCreatedUsedAndRemoved(String db) throws Exception {
        useDatabase(db);
        // Builds the stockItem table in the database itself so its names can be compared
        // afterwards.
        AdminConsole.importDataSources(list("stockItem"), true, true);
        List<String> base = records("stockItem", "itemName");

        DBSandbox sandbox = new DBSandbox(db, DBSandbox.sandboxPrefix + "unit1");
        // A sandbox left by an earlier run is removed so create starts from nothing.
        if (sandbox.exists()) sandbox.remove();
        sandbox.create();
        assertTrue(sandbox.exists());
        assertTrue(DBSandbox.isASandbox(sandbox.getSandboxName()));
        try {
            DBSandbox.setThreadSandbox(sandbox);
            assertTrue(DBSandbox.isEnabled(db));
            assertEquals(sandbox.getSandboxName(), DBSandbox.getPrevailingSandboxName(db));
            // the sandbox starts empty: its table is made there, then written
            AdminConsole.importDataSources(list("stockItem"), true, true);
            DSRequest add = new DSRequest("stockItem", "add");
            add.setValues(DataTools.buildMap("itemName", "Sandboxed"));
            add.execute();
            assertTrue(records("stockItem", "itemName").contains("itemName=Sandboxed"));
        } finally {
            // Cleared in finally so later requests of this thread go back to the database even
            // when an assertion fails.
            DBSandbox.clearThreadSandbox(db);
        }
        // the database itself is untouched
        assertEquals(base, records("stockItem", "itemName"));

        sandbox.remove();
        assertFalse(sandbox.exists());
        // Removal also drops the sandbox's name from the configured drivers.
        assertFalse(SQLDriver.isConfigured(sandbox.getSandboxName()));
    }
}
