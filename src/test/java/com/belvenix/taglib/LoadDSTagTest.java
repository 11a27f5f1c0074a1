package com.belvenix.taglib;

import com.belvenix.base.Config;
import com.belvenix.test.TestServer;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The loadDS tag through the running server: webapp/animals.jsp writes the animals DataSource's
 * definition into its script; an unknown ID fails with the tag's message; and DataSourceLoader's
 * $systemSchema lists the DataSources of the framework.datasources locations.
 */
public class LoadDSTagTest {

    @Test
    public void writesDefinitionsIntoThePage() throws Exception {
        String page = TestServer.get("/animals.jsp");
        int start = page.indexOf("<script>"), end = page.indexOf("</script>");
        assertTrue(start >= 0 && end > start, page);
        String script = page.substring(start, end);
        assertTrue(script.matches("(?s).*ID\\s*:\\s*\"animals\".*"), script);
        for (String field : new String[] {"commonName", "scientificName", "lifeSpan", "status"}) {
            assertTrue(script.contains(field), field + " missing from " + script);
        }

        // an ID that is neither a DataSource nor a simple type: the tag's error
        HttpURLConnection conn = (HttpURLConnection) new URL(TestServer.baseUrl() + "/animals.jsp?ds=noSuchAnimals").openConnection();
        assertEquals(500, conn.getResponseCode());
        String error = new String(conn.getErrorStream().readAllBytes(), "UTF-8");
        assertTrue(error.contains("Unable to load DataSource for ID: noSuchAnimals"), error);

        // $systemSchema: every DataSource defined in the framework.datasources locations
        List<String> framework = new ArrayList<String>();
        for (Object path : Config.getGlobal().getCommaSeparatedList("framework.datasources")) {
            File dir = new File(String.valueOf(path).trim());
            if (!dir.isAbsolute()) dir = new File(Config.getGlobal().getPath("webRoot"), dir.getPath());
            File[] files = dir.listFiles((d, name) -> name.endsWith(".ds.xml"));
            if (files != null) for (File f : files) framework.add(f.getName().replace(".ds.xml", ""));
        }
        assertFalse(framework.isEmpty(), "framework.datasources names no DataSource definitions");
        String js = TestServer.get("/svc/DataSourceLoader?dataSource=%24systemSchema");
        for (String id : framework) {
            assertTrue(js.matches("(?s).*ID\\s*:\\s*\"" + id + "\".*"), id + " missing from " + js);
        }
    }
}
