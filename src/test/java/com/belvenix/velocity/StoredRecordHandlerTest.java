/*
 * Checks that the Velocity values clause of an update operation binding can read two records: the
 * row as stored before the update, through $storedRecord, and the incoming values, through
 * $editedRecord. The test first resets a table to one known row. It then writes a DataSource
 * definition into a temporary directory and pushes a thread-local config that lists that
 * directory. It runs the update, reads back the returned record, and pops the config in a finally
 * block.
 */
package com.belvenix.velocity;

import com.belvenix.base.Config;
import com.belvenix.base.ISCInit;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static com.belvenix.test.RpcSession.*;
import static com.belvenix.test.TestServer.sql;
import static org.junit.jupiter.api.Assertions.*;

/**
 * $storedRecord and $editedRecord in the Velocity template of an operation binding.
 */
public class StoredRecordHandlerTest {

    /**
     * JUnit fills this static field with one directory for the class, and the generated
     * h26Notes.ds.xml is written there.
     */
    @TempDir
    static Path dsDir;

    @Test
    void storedAndEditedRecordResolveInABindingTemplate() throws Exception {
        ISCInit.go();
        // Deleting and then inserting leaves exactly one row (id 1, title 'Draft', body 'old
        // body', history NULL), whatever an earlier run left in the table.
        sql("CREATE TABLE IF NOT EXISTS h26_notes (id INTEGER PRIMARY KEY, title VARCHAR(100), body VARCHAR(100),"
                + " history VARCHAR(300))",
            "DELETE FROM h26_notes",
            "INSERT INTO h26_notes VALUES (1, 'Draft', 'old body', NULL)");
        Files.writeString(dsDir.resolve("h26Notes.ds.xml"), "<DataSource ID=\"h26Notes\" serverType=\"sql\""
                + " tableName=\"h26_notes\"><fields><field name=\"id\" type=\"integer\" primaryKey=\"true\"/>"
                + "<field name=\"title\" type=\"text\"/><field name=\"body\" type=\"text\"/><field name=\"history\""
                + " type=\"text\"/></fields><operationBindings><operationBinding operationType=\"update\">"
                + "<valuesClause>title = $editedRecord.title, history = $storedRecord.title || ' (' || $editedRecord.body || ')'"
                + "</valuesClause></operationBinding></operationBindings></DataSource>");
        // The comma-joined list names the temporary directory and the shared ds folder; the push
        // must be matched by the popThreadLocal in finally, or the setting leaks into later code
        // on this thread.
        Config.pushThreadLocal(map("project.datasources", dsDir + "," + new File("webapp/shared/ds").getAbsolutePath()));
        try {
            DSRequest update = new DSRequest("h26Notes", "update");
            update.setCriteria(map("id", 1));
            // Only id and title are sent, yet the assertion below expects $editedRecord.body to
            // give 'old body'; history is then 'Draft' || ' (' || 'old body' || ')' = "Draft (old
            // body)".
            update.setValues(map("id", 1, "title", "Final"));
            DSResponse resp = update.execute();
            // Status 0 is the success case; on failure the message shows the response data.
            assertEquals(0, resp.getStatus(), String.valueOf(resp.getData()));
            Map record = resp.getRecord();
            assertEquals("Final", record.get("title"));
            assertEquals("Draft (old body)", record.get("history"));
        } finally {
            Config.popThreadLocal();
        }
    }
}
