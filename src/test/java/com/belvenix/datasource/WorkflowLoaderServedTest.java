package com.belvenix.datasource;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static com.belvenix.test.RpcSession.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The shipped workflowLoader used by a client: process files from the project.processes setting.
 */
public class WorkflowLoaderServedTest {

    @Test
    void fetchByIdReturnsTheProcessAsJavaScript() throws Exception {
        Map resp = call("workflowLoader", "fetch", map("criteria", map("id", "orderApproval")));
        assertEquals(0, resp.get("status"), String.valueOf(resp));
        String js = (String) ((Map) resp.get("data")).get("content");
        assertNotNull(js, String.valueOf(resp));
        assertTrue(js.contains("isc.Process.create(") && js.contains("loadOrder"), js);
        assertTrue(js.contains("isc.ServiceTask.create(") && js.contains("notifyCustomer"), js);

        // no process file for the id: success without content
        Map missing = call("workflowLoader", "fetch", map("criteria", map("id", "noSuchProcess")));
        assertEquals(0, missing.get("status"), String.valueOf(missing));
        assertNull(((Map) missing.get("data")).get("content"));
    }
}
