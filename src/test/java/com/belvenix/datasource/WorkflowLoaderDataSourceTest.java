/*
 * Writes two process files into a temporary directory set as project.processes for the thread
 * running the setup. It builds a WorkflowLoaderDataSource from a config map and fetches by id to
 * check the JavaScript produced. One file has a single Process root; the other has two top-level
 * elements, so it is not a single-root XML document.
 */
package com.belvenix.datasource;

import com.belvenix.base.Config;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * WorkflowLoaderDataSource turns process files (<id>.proc.xml under project.processes) into
 * JavaScript, including files with several top-level elements.
 */
public class WorkflowLoaderDataSourceTest {

    @TempDir
    static Path processes;

    static DataSource ds;

    @BeforeAll
    static void setUp() throws Exception {
        Files.writeString(processes.resolve("wfSingle.proc.xml"),
                "<Process ID=\"wfSingle\"><startElement>review</startElement></Process>");
        Files.writeString(processes.resolve("wfMulti.proc.xml"),
                "<Process ID=\"wfMulti\"/>\n<ServiceTask ID=\"notifyCustomer\" operationType=\"fetch\"/>\n");
        Map settings = new HashMap();
        settings.put("project.processes", processes.toString());
        Config.pushThreadLocal(settings);

        Map config = new HashMap();
        config.put("ID", "workflowLoader");
        config.put("serverConstructor", WorkflowLoaderDataSource.class.getName());
        ds = DataSource.fromConfig(config, null);
    }

    @AfterAll
    static void restore() {
        Config.popThreadLocal();
    }

    /**
     * Runs a fetch with the given id, or list of ids, as criteria. It requires status 0 and
     * returns the content value of the response's data map.
     */
    private static Object content(Object id) throws Exception {
        DSRequest req = new DSRequest(ds, "fetch");
        Map criteria = new HashMap();
        criteria.put("id", id);
        req.setCriteria(criteria);
        DSResponse resp = ds.executeFetch(req);
        assertEquals(0, resp.getStatus());
        return resp.getDataMap().get("content");
    }

    @Test
    void oneProcessBecomesACreateCall() throws Exception {
        String js = (String) content("wfSingle");
        assertTrue(js.contains("isc.Process.create("), js);
        // The startElement value is carried through into the JavaScript.
        assertTrue(js.contains("review"), js);
    }

    @Test
    void severalTopLevelElementsAreRetriedWrapped() throws Exception {
        String js = (String) content("wfMulti");
        // Each of the two top-level elements must become its own create call.
        assertTrue(js.contains("isc.Process.create("), js);
        assertTrue(js.contains("isc.ServiceTask.create("), js);
        assertFalse(js.contains("isomorphicXML"), js);
    }

    @Test
    void aListOfIdsGivesAListWithNullForMissingFiles() throws Exception {
        // Results follow the order of the ids, and the id with no file gives null instead of
        // failing the fetch.
        List content = (List) content(Arrays.asList("wfSingle", "wfMissing"));
        assertEquals(2, content.size());
        assertTrue(((String) content.get(0)).contains("isc.Process.create("));
        assertNull(content.get(1));
    }
}
