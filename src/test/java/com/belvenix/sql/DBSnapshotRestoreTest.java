/*
 * On each of three databases, runs a page between testStart and testEnd that updates, adds and
 * removes stockItem rows and creates a table. It then checks that the rows, the tables and the key
 * sequence are back. A second test takes a snapshot, adds a column, drops a table and deletes
 * rows, then checks that restoreDB undoes all of it.
 */
package com.belvenix.sql;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSourceManager;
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
 * A test page's databases put back as they were before it (AdminConsole.testStart/testEnd over
 * DBSnapshotRegistry and the drivers' snapshots: row copies on HSQLDB, pg_dump/psql on
 * PostgreSQL, mysqldump/mysql on MariaDB), and snapshotDB/restoreDB on their own.
 */
public class DBSnapshotRestoreTest {

    @BeforeAll
    static void init() throws Exception {
        DatabaseTestSupport.init();
    }

    @AfterAll
    static void restore() throws Exception {
        restoreDefaultDatabase();
    }

    /**
     * The rows as comparable strings over key, name and cost, so before and after can be compared
     * with equals.
     */
    private static List<String> items() throws Exception {
        return records("stockItem", "itemId", "itemName", "unitCost");
    }

    @ParameterizedTest
    @ValueSource(strings = {"hsqldb", "postgresql", "mariadb"})
    void testEndPutsRowsAndTablesBack(String db) throws Exception {
        useDatabase(db);
        AdminConsole.importDataSources(list("stockItem", "stockMovement"), true, true);
        // Quietly drops a table that a failed earlier run may have left, so the CREATE below does
        // not fail.
        sqlQuietly(db, "DROP TABLE page_scratch");
        DBSnapshotRegistry.forgetBaseline(db);
        List<String> before = items();

        // The alias default stands for the database useDatabase selected, as the restore list
        // shows.
        AdminConsole.testStart("/page/one", list("default"), null);
        assertTrue(DBSnapshotRegistry.currentState().running);
        assertEquals(list(db), DBSnapshotRegistry.currentState().restoreDBList);

        DSRequest update = new DSRequest("stockItem", "update");
        update.setCriteria(DataTools.buildMap("itemId", 2));
        update.setValues(DataTools.buildMap("itemName", "Changed"));
        update.execute();
        DSRequest add = new DSRequest("stockItem", "add");
        add.setValues(DataTools.buildMap("itemName", "Added"));
        add.execute();
        DSRequest remove = new DSRequest("stockItem", "remove");
        remove.setCriteria(DataTools.buildMap("itemId", 1));
        remove.execute();
        sql(db, "CREATE TABLE page_scratch (x INTEGER)");
        assertNotEquals(before, items());

        AdminConsole.testEnd("/page/one");
        assertEquals(before, items());
        // The table created during the page is gone, so reading it fails.
        assertThrows(Exception.class, () -> sql(db, "SELECT * FROM page_scratch"));
        assertFalse(DBSnapshotRegistry.currentState().running);
        assertTrue(DBSnapshotRegistry.currentState().restoreDBList.isEmpty());

        // the key sequence is back too: the next add gets the key after the restored ones
        DSRequest next = new DSRequest("stockItem", "add");
        next.setValues(DataTools.buildMap("itemName", "Next"));
        // Four is the key after the restored rows, not after the row the page itself added.
        assertEquals(4L, ((Number) next.execute().getDataMap().get("itemId")).longValue());
    }

    @ParameterizedTest
    @ValueSource(strings = {"hsqldb", "postgresql", "mariadb"})
    void restoreUndoesSchemaChanges(String db) throws Exception {
        useDatabase(db);
        AdminConsole.importDataSources(list("stockItem", "stockMovement"), true, true);
        DBSnapshotRegistry.forgetBaseline(db);
        List<String> before = items();

        // The snapshot is taken before the schema changes, and restoreDB brings the database back
        // to it.
        AdminConsole.snapshotDB(list(db));
        sql(db, "ALTER TABLE stock_item ADD extra_col INTEGER");
        sql(db, "DROP TABLE stock_movement");
        sql(db, "DELETE FROM stock_item");

        AdminConsole.restoreDB(list(db));
        clearDataSources();
        assertEquals(before, items());
        SQLDataSource ds = (SQLDataSource) DataSourceManager.getDataSource("stockItem");
        try {
            // Seven columns: the added extra_col is gone again.
            assertEquals(7, ds.getTableColumns().size(), ds.getTableColumns().toString());
        } finally {
            DataSourceManager.free(ds);
        }
        // An empty answer means neither DataSource needs rebuilding after the restore.
        assertTrue(((List) AdminConsole.dataSourcesNeedingRebuild(list("stockItem", "stockMovement")).getData()).isEmpty());
    }
}
