package com.belvenix.tools;

import com.belvenix.datasource.DSRequest;
import com.belvenix.rpc.RPCResponse;
import com.belvenix.sql.SQLDataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.util.DataTools;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.util.Arrays;
import java.util.List;

import static com.belvenix.tools.DatabaseTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * AdminConsole's DataSource import on each database: tables created from the DataSources'
 * fields and filled with their test data (XML and CSV), reloaded by truncateAndImportDataSources,
 * and dataSourcesNeedingRebuild finding tables that no longer match.
 */
public class ImportDataSourcesTest {

    @BeforeAll
    static void init() throws Exception {
        DatabaseTestSupport.init();
    }

    @AfterAll
    static void restore() throws Exception {
        restoreDefaultDatabase();
    }

    @ParameterizedTest
    @ValueSource(strings = {"hsqldb", "postgresql", "mariadb"})
    void importCreatesTablesAndLoadsTestData(String db) throws Exception {
        useDatabase(db);
        RPCResponse response = AdminConsole.importDataSources(list("stockItem", "stockCategory"), true, true);
        assertEquals(0, response.getStatus(), String.valueOf(response.getData()));
        assertEquals("DataSources imported: [stockItem, stockCategory]", response.getData());

        assertEquals(Arrays.asList("itemId=1 itemName=Pencil inStock=true", "itemId=2 itemName=Stapler inStock=false",
                                   "itemId=3 itemName=Kettle inStock=true"),
                     records("stockItem", "itemId", "itemName", "inStock"));
        // CSV test data, with a quoted value holding commas and quotes
        assertEquals(Arrays.asList("category=Kitchen aisle=7 note=null", "category=Office aisle=3 note=Paper, pens and \"desk\" things"),
                     records("stockCategory", "category", "aisle", "note"));

        // the key sequence follows the loaded keys
        DSRequest add = new DSRequest("stockItem", "add");
        add.setValues(DataTools.buildMap("itemName", "Mug"));
        assertEquals(4L, ((Number) add.execute().getDataMap().get("itemId")).longValue());

        // a reload puts the test data back
        DSRequest remove = new DSRequest("stockItem", "remove");
        remove.setCriteria(DataTools.buildMap("itemId", 1));
        remove.execute();
        RPCResponse reload = AdminConsole.truncateAndImportDataSources(list("stockItem"));
        assertEquals("DataSources truncated and reimported: [stockItem]", reload.getData());
        assertEquals(Arrays.asList("itemId=1 itemName=Pencil", "itemId=2 itemName=Stapler", "itemId=3 itemName=Kettle"),
                     records("stockItem", "itemId", "itemName"));

        // importing again into the existing table: the test rows clash with the loaded ones, so the
        // retry empties the table and loads it again - nothing is there twice
        RPCResponse again = AdminConsole.importDataSources(list("stockCategory"), false, false);
        assertEquals(0, again.getStatus());
        assertEquals(2, records("stockCategory", "category").size());
    }

    @ParameterizedTest
    @ValueSource(strings = {"hsqldb", "postgresql", "mariadb"})
    void rebuildCheckFindsTablesThatNoLongerMatch(String db) throws Exception {
        useDatabase(db);
        AdminConsole.importDataSources(list("stockItem", "stockCategory"), false, true);
        List fresh = (List) AdminConsole.dataSourcesNeedingRebuild(list("stockItem", "stockCategory")).getData();
        assertTrue(fresh.isEmpty(), fresh.toString());

        // a column gone, a table gone, a DataSource that is not defined
        sql(db, "ALTER TABLE stock_item DROP COLUMN description");
        sql(db, "DROP TABLE stock_category");
        clearDataSources();
        List stale = (List) AdminConsole.dataSourcesNeedingRebuild(list("stockItem", "stockCategory", "noSuchDataSource")).getData();
        assertEquals(Arrays.asList("stockItem", "stockCategory", "noSuchDataSource"), stale);

        AdminConsole.importDataSources(list("stockItem", "stockCategory"), true, true);
        assertTrue(((List) AdminConsole.dataSourcesNeedingRebuild(list("stockItem", "stockCategory")).getData()).isEmpty());
        SQLDataSource ds = (SQLDataSource) DataSourceManager.getDataSource("stockItem");
        try {
            assertEquals(7, ds.getTableColumns().size());
        } finally {
            DataSourceManager.free(ds);
        }
    }
}
