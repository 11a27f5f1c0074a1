/*
 * Runs one add, update and remove sequence on stockMovement against each of three databases. It
 * checks that each write's response holds the values sent plus the record's key, and that the
 * table ends with only the updated row. Records are compared after normalized, so driver-specific
 * number types do not matter.
 */
package com.belvenix.sql.cachesync;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.tools.AdminConsole;
import com.belvenix.tools.DatabaseTestSupport;
import com.belvenix.util.DataTools;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.belvenix.tools.DatabaseTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The sqlGetKeys cache sync strategy of stockMovement (webapp/shared/ds/stockMovement.ds.xml):
 * adds, updates and removes report the values sent completed with the records' keys.
 */
public class SQLGetKeysStrategyTest {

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
    void writesReportTheirRecordsWithKeys(String db) throws Exception {
        // The expected keys 1 and 2 assume that importing stockMovement leaves the table empty
        // with its key counter at its start.
        useDatabase(db);
        AdminConsole.importDataSources(list("stockMovement"), true, true);

        DSRequest add = new DSRequest("stockMovement", "add");
        add.setValues(DataTools.buildMap("itemId", 3, "quantity", 5));
        DSResponse added = add.execute();
        // The itemId and quantity sent come back with the generated movementId 1.
        assertEquals(normalized(DataTools.buildMap("itemId", 3, "quantity", 5, "movementId", 1)), normalized(added.getDataMap()));
        DSRequest second = new DSRequest("stockMovement", "add");
        second.setValues(DataTools.buildMap("itemId", 2, "quantity", 1, "note", "restock"));
        assertEquals(2L, ((Number) second.execute().getDataMap().get("movementId")).longValue());

        DSRequest update = new DSRequest("stockMovement", "update");
        update.setCriteria(DataTools.buildMap("movementId", 1));
        update.setValues(DataTools.buildMap("quantity", 6));
        // Only the changed quantity and the key are reported, not itemId.
        assertEquals(normalized(DataTools.buildMap("quantity", 6, "movementId", 1)), normalized(update.execute().getDataMap()));

        DSRequest remove = new DSRequest("stockMovement", "remove");
        remove.setCriteria(DataTools.buildMap("movementId", 2));
        List removed = remove.execute().getDataList();
        assertEquals(1, removed.size());
        // Remove reports the deleted record's key, 2, in a one-element list.
        assertEquals(2L, ((Number) ((Map) removed.get(0)).get("movementId")).longValue());

        // Movement 2 is gone and movement 1 holds the updated quantity.
        assertEquals(java.util.Arrays.asList("movementId=1 quantity=6"), records("stockMovement", "movementId", "quantity"));
    }

    /** numbers as longs, so records compare across JDBC drivers */
    private static Map normalized(Map record) {
        Map result = new HashMap();
        for (Object key : record.keySet()) {
            Object value = record.get(key);
            // Integer 5 and Long 5 both become 5L, so equals matches whatever number type the
            // driver returned.
            result.put(key, value instanceof Number ? (Object) ((Number) value).longValue() : value);
        }
        return result;
    }
}
