/*
 * Tests DMIs of the storedDataSources DataSource by sending DSRequests on hsqldb. Before each
 * test, the store is imported and two sample definitions are copied in through copyClassicModels,
 * so every test starts with sampleOffices and sampleEmployees stored. The helper custom sends a
 * "custom" operation whose operationId selects the DMI. The helper file fetches a stored record by
 * fileName, or null if there is none. The tests check the stored record fields, the name-collision
 * helpers, how copy and rename rewrite references, and import under a new name.
 */
package com.belvenix.tools.dmi;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.datasource.FileSourceCaches;
import com.belvenix.tools.AdminConsole;
import com.belvenix.tools.DatabaseTestSupport;
import com.belvenix.util.DataTools;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.belvenix.tools.DatabaseTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The DMIs of the storedDataSources DataSource (webapp/shared/ds/storedDataSources.ds.xml), which
 * keeps DataSource definitions as file records: SampleDataOperations.copyClassicModels stores a
 * sample definition (webapp/tools/visualBuilder/sampleDS), CustomDataSourceOperations finds free
 * names, copies, renames and imports definitions.
 */
public class CustomDataSourceOperationsTest {

    @BeforeAll
    static void init() throws Exception {
        useDatabase("hsqldb");
    }

    @AfterAll
    static void restore() throws Exception {
        restoreDefaultDatabase();
    }

    @BeforeEach
    void storeTheSamples() throws Exception {
        AdminConsole.importDataSources(list("storedDataSources"), true, true);
        for (String sample : new String[] {"sampleOffices", "sampleEmployees"}) {
            DSRequest add = new DSRequest("storedDataSources", "add");
            add.setOperationId("copyClassicModels");
            add.setValues(DataTools.buildMap("fileName", sample));
            // Status 0 is success. If either sample fails to copy, every test fails here instead
            // of further in.
            assertEquals(0, add.execute().getStatus());
        }
    }

    /**
     * Every operation uses the "custom" type, and only the operationId and values change from call
     * to call.
     */
    private static DSResponse custom(String operationId, Map values) throws Exception {
        DSRequest request = new DSRequest("storedDataSources", "custom");
        request.setOperationId(operationId);
        request.setValues(values);
        return request.execute();
    }

    private static Map file(String name) throws Exception {
        DSRequest fetch = new DSRequest("storedDataSources", "fetch");
        fetch.setCriteria(DataTools.buildMap("fileName", name));
        List files = fetch.execute().getDataList();
        // Returning null for no match lets a test assert that a file has gone, as after a rename.
        return files.isEmpty() ? null : (Map) files.get(0);
    }

    @Test
    void copiesASampleDefinitionIntoTheStore() throws Exception {
        Map stored = file("sampleOffices");
        assertEquals("ds", stored.get("fileType"));
        assertEquals("xml", stored.get("fileFormat"));
        assertTrue(((String) stored.get("fileContents")).contains("<DataSource ID=\"sampleOffices\""));
        // fileSize must equal the character length of fileContents.
        assertEquals(((String) stored.get("fileContents")).length(), ((Number) stored.get("fileSize")).intValue());

        DSRequest escape = new DSRequest("storedDataSources", "add");
        escape.setOperationId("copyClassicModels");
        // A fileName that climbs out with "../" must make the add throw instead of copying a file
        // from outside the sample folder.
        escape.setValues(DataTools.buildMap("fileName", "../../shared/ds/stockItem"));
        assertThrows(Exception.class, escape::execute);
    }

    @Test
    void findsFreeNames() throws Exception {
        List names = Arrays.asList("sampleOffices", "sampleEmployees");
        // The input order is offices, then employees, but the names already taken come back
        // sorted.
        assertEquals(Arrays.asList("sampleEmployees", "sampleOffices"),
                custom("findNonUniqueNames", DataTools.buildMap("nameSet", names)).getData());
        // Storing sampleOffices_1 takes suffix _1 for offices, so its next free suffix becomes _2
        // while employees still get _1.
        custom("copyDataSource", DataTools.buildMap("fromName", "sampleOffices", "toName", "sampleOffices_1",
                "renameMap", new HashMap()));
        List suffixes = (List) custom("findUniqueSuffixes", DataTools.buildMap("nameSet",
                new java.util.ArrayList(names))).getData();
        assertTrue(suffixes.contains(DataTools.buildMap("dsName", "sampleOffices", "suffix", "_2")), suffixes.toString());
        assertTrue(suffixes.contains(DataTools.buildMap("dsName", "sampleEmployees", "suffix", "_1")), suffixes.toString());
        // 2 is the lowest number free for both names, because _1 is taken for sampleOffices.
        assertEquals(2, custom("findCommonUniqueSuffix", DataTools.buildMap("nameSet", names)).getData());
    }

    @Test
    void copiesAndRenamesDefinitionsWithTheirReferences() throws Exception {
        DataSource store = DataSourceManager.getDataSource("storedDataSources");
        try {
            // The missing-file mark for the target name must be cleared by the copy, otherwise the
            // new file could be treated as absent.
            FileSourceCaches.noteMissing(store, "staff.ds.xml");
            DSResponse copied = custom("copyDataSource", DataTools.buildMap("fromName", "sampleEmployees", "toName", "staff",
                    "renameMap", DataTools.buildMap("sampleOffices", "branches")));
            assertEquals(0, copied.getStatus());
            assertFalse(FileSourceCaches.isKnownMissing(store, "staff.ds.xml"));
        } finally {
            // The DataSource obtained from the manager is released even if the copy fails.
            DataSourceManager.free(store);
        }
        String staff = (String) file("staff").get("fileContents");
        assertTrue(staff.contains("<DataSource ID=\"staff\""));
        // The renameMap rewrites references to sampleOffices, in both foreignKey and includeFrom,
        // to the new name.
        assertTrue(staff.contains("foreignKey=\"branches.officeCode\""), staff);
        assertTrue(staff.contains("includeFrom=\"branches.city\""), staff);
        // Copying leaves the source definition in place.
        assertNotNull(file("sampleEmployees"));

        // Unlike copy, rename removes the old record and rewrites the ID in the new one.
        custom("renameDataSource", DataTools.buildMap("fromName", "sampleOffices", "toName", "branches", "renameMap", new HashMap()));
        assertNull(file("sampleOffices"));
        assertTrue(((String) file("branches").get("fileContents")).contains("<DataSource ID=\"branches\""));
    }

    @Test
    void importsASampleUnderAnotherName() throws Exception {
        DSResponse imported = custom("importDataSourceWithRename", DataTools.buildMap("baseName", "sampleEmployees",
                "importAsName", "people", "renameMap", DataTools.buildMap("sampleOffices", "sites")));
        assertEquals(0, imported.getStatus());
        String people = (String) file("people").get("fileContents");
        assertTrue(people.contains("<DataSource ID=\"people\"") && people.contains("foreignKey=\"sites.officeCode\""), people);

        DSResponse unknown = custom("importDataSourceWithRename", DataTools.buildMap("baseName", "noSuchSample",
                "importAsName", "x", "renameMap", new HashMap()));
        // An unknown sample is reported as status -1 with a message in the data, rather than as an
        // exception.
        assertEquals(-1, unknown.getStatus());
        assertEquals("'noSuchSample' is not a sample DataSource", unknown.getData());
    }
}
