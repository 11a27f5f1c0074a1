/*
 * Tests the start and end of a solo test page. Starting points the project DataSources at a new
 * workspace directory and records the page in the global Config. Ending restores the database
 * rows, deletes the workspace and clears those settings. Both tests run on hsqldb, which is
 * switched in before all tests and restored after.
 */
package com.belvenix.tools;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.sql.DBSnapshotRegistry;
import com.belvenix.util.DataTools;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.List;

import static com.belvenix.tools.DatabaseTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * ReifyTestTools around a test page: a temporary project workspace the project DataSources are
 * pointed at, the page's databases restored at its end (through AdminConsole.testStart/testEnd).
 */
public class ReifyTestToolsTest {

    @BeforeAll
    static void init() throws Exception {
        useDatabase("hsqldb");
    }

    @AfterAll
    static void restore() throws Exception {
        restoreDefaultDatabase();
    }

    @Test
    void soloStartAndEndBracketATestPage() throws Exception {
        AdminConsole.importDataSources(list("stockItem"), true, true);
        DBSnapshotRegistry.forgetBaseline("hsqldb");
        List<String> before = records("stockItem", "itemId", "itemName");
        Config config = Config.getGlobal();

        ReifyTestTools.testReifySoloStart("/page/solo", list("default"), null);
        // The value has the form "/projectFileLocations[1], <directory>", so the workspace path is
        // everything after that prefix.
        String location = config.getString("datasources.vbScreens.config.xpath.set");
        assertNotNull(location);
        assertTrue(location.startsWith("/projectFileLocations[1], "), location);
        File workspace = new File(location.substring("/projectFileLocations[1], ".length()));
        assertTrue(workspace.isDirectory());
        // The location checked above on vbScreens must be set identically on these three
        // DataSources as well.
        for (String ds : new String[] {"vbProjects", "vbDataSources", "vbSettings"}) {
            assertEquals(location, config.getString("datasources." + ds + ".config.xpath.set"));
        }
        assertEquals("/page/solo", config.getString("autotest.instance.testURL"));
        assertTrue(config.getBoolean("autotest.instance.running", false));

        // the page changes data
        DSRequest update = new DSRequest("stockItem", "update");
        // Renaming row 3 makes a visible change, which the end of the page must undo.
        update.setCriteria(DataTools.buildMap("itemId", 3));
        update.setValues(DataTools.buildMap("itemName", "Teapot"));
        update.execute();
        assertNotEquals(before, records("stockItem", "itemId", "itemName"));

        ReifyTestTools.testReifySoloEnd("/page/solo");
        // The rows must match the snapshot taken before the start, so the change made during the
        // page is rolled back.
        assertEquals(before, records("stockItem", "itemId", "itemName"));
        assertFalse(workspace.exists());
        assertNull(config.get("datasources.vbScreens.config.xpath.set"));
        assertNull(config.get("autotest.instance.testURL"));
        // After the end, the snapshot registry reports that no test is running.
        assertFalse(DBSnapshotRegistry.currentState().running);
    }

    @Test
    void aStartWithoutEndIsClosedByTheNextStart() throws Exception {
        // Nothing ends this start, which mimics a page that crashed partway through.
        ReifyTestTools.testReifySoloStart("/page/crashed", list(), null);
        String first = Config.getGlobal().getString("datasources.vbScreens.config.xpath.set");
        File firstWorkspace = new File(first.substring("/projectFileLocations[1], ".length()));

        ReifyTestTools.testReifySoloStart("/page/next", list(), null);
        // The second start must first close the stale one, which removes its workspace.
        assertFalse(firstWorkspace.exists());
        assertEquals("/page/next", Config.getGlobal().getString("autotest.instance.testURL"));
        ReifyTestTools.testReifySoloEnd("/page/next");
        assertNull(Config.getGlobal().get("autotest.instance.testURL"));
    }
}
