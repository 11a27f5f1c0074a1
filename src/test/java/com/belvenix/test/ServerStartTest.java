package com.belvenix.test;

import com.belvenix.base.Config;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.*;

public class ServerStartTest {

    @Test
    public void startsInitialisesAndServesStaticFiles() throws Exception {
        String page = TestServer.get("/index.html");
        assertTrue(page.contains("The server is running."));

        // InitListener ran ISCInit: server.properties is loaded and webRoot came from the servlet context
        assertEquals("UTF-8", Config.getGlobal().getString("RPCManager.defaultCharset"));
        assertEquals(new File("webapp").getCanonicalFile(),
                new File(Config.getGlobal().getString("webRoot")).getCanonicalFile());

        // logging is up through the program's log4j configuration
        assertFalse(Collections.list(org.apache.log4j.Logger.getRootLogger().getAllAppenders()).isEmpty());
        assertNotNull(org.apache.log4j.Logger.getRootLogger().getAppender("STDOUT"));
    }
}
