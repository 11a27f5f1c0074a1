/*
 * Checks that a DataSource definition can be read from a row of another DataSource's table instead
 * of a .ds.xml file. The test fills h26_ds_store with one XML definition and writes the definition
 * of that store into a temporary directory. It then puts that directory into project.datasources
 * for this thread, loads repoAnimals through the store and runs a fetch on it. The thread-local
 * setting is pushed before the lookup and popped in finally, so later tests see the global value
 * again.
 */
package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.base.ISCInit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static com.belvenix.test.RpcSession.*;
import static com.belvenix.test.TestServer.sql;
import static org.junit.jupiter.api.Assertions.*;

/**
 * DataSource definitions kept as records of a DataSource (a DSRepo other than the default one).
 */
public class DSRepoTest {

    @TempDir
    static Path dsDir;

    @Test
    void definitionStoredAsARecordLoadsAndRuns() throws Exception {
        ISCInit.go();
        sql("CREATE TABLE IF NOT EXISTS h26_ds_store (id VARCHAR(100) PRIMARY KEY, object VARCHAR(4000))",
            "DELETE FROM h26_ds_store",
            "INSERT INTO h26_ds_store VALUES ('repoAnimals', '<DataSource ID=\"repoAnimals\" serverType=\"sql\" "
                + "tableName=\"animals\"><fields><field name=\"scientificName\" type=\"text\" primaryKey=\"true\"/>"
                + "<field name=\"commonName\" type=\"text\"/></fields></DataSource>')");
        // The store's field ID maps to column id through nativeName, and object holds the stored
        // XML text.
        Files.writeString(dsDir.resolve("h26DefinitionStore.ds.xml"), "<DataSource ID=\"h26DefinitionStore\" "
                + "serverType=\"sql\" tableName=\"h26_ds_store\"><fields><field name=\"ID\" nativeName=\"id\" "
                + "type=\"text\" primaryKey=\"true\"/><field name=\"object\" type=\"text\" length=\"4000\"/></fields></DataSource>");
        // A comma-separated search path: the temporary directory with the store's definition
        // first, then webapp/shared/ds.
        Config.pushThreadLocal(map("project.datasources", dsDir + "," + new File("webapp/shared/ds").getAbsolutePath()));
        try {
            // Looked up through the h26DefinitionStore repository rather than a file, so a
            // matching name shows the stored XML was parsed.
            DataSource ds = DataSource.forName("repoAnimals", "h26DefinitionStore", null);
            assertEquals("repoAnimals", ds.getName());
            DSRequest fetch = new DSRequest(ds, "fetch");
            fetch.setCriteria(map("commonName", "Koala"));
            List records = fetch.execute().getDataList();
            // The record list is the failure message, showing what came back when the count is not
            // one.
            assertEquals(1, records.size(), String.valueOf(records));
            assertEquals("Phascolarctos cinereus", ((Map) records.get(0)).get("scientificName"));
        } finally {
            Config.popThreadLocal();
        }
    }
}
