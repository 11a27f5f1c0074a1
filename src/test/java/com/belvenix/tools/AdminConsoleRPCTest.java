/*
 * Drives AdminConsole's builtin methods over HTTP against the shared test server. call serializes
 * one operation into a transaction, posts it as the _transaction form field and parses the first
 * response out of the marked-up reply. The tests then check status and data and, for saves, both
 * the settings file and the live Config. startServer must run first: it starts the server, points
 * ConfigLoader.server at a temporary copy of server.properties and records the default database.
 * restoreSettings puts these back and checks that the real file is byte-for-byte unchanged.
 */
package com.belvenix.tools;

import com.belvenix.base.Config;
import com.belvenix.base.ConfigLoader;
import com.belvenix.js.JSTranslater;
import com.belvenix.test.TestServer;
import com.belvenix.util.DataTools;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The database console's methods called as a browser calls them: builtin RPC DMI requests
 * (appID isc_builtin, see isc_builtin.app.xml) posted to the running server's IDACall, allowed by
 * RPCManager.enabledBuiltinMethods. Saved settings go to a copy of server.properties.
 */
public class AdminConsoleRPCTest {

    /**
     * State captured in startServer and undone in restoreSettings; originalDefault also serves as
     * the expected default database in the tests.
     */
    static File settingsCopy;
    static String originalSettingsFile;
    static byte[] originalSettings;
    static String originalDefault;

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.baseUrl();
        File source = new File("src/main/resources/server.properties");
        originalSettings = Files.readAllBytes(source.toPath());
        settingsCopy = File.createTempFile("server", ".properties");
        // REPLACE_EXISTING is needed because createTempFile has already created an empty file at
        // that path.
        Files.copy(source.toPath(), settingsCopy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        originalSettingsFile = ConfigLoader.server;
        // From here on, settings saved over RPC go to the copy instead of the source tree.
        ConfigLoader.server = settingsCopy.getPath();
        originalDefault = Config.getGlobal().getString("sql.defaultDatabase");
    }

    @AfterAll
    static void restoreSettings() throws Exception {
        ConfigLoader.server = originalSettingsFile;
        Config.getGlobal().put("sql.defaultDatabase", originalDefault);
        // saveDBConfig adds sql.scratchdb keys to the live Config, and this removes them once all
        // tests have run.
        Config.getGlobal().clearSubtree("sql.scratchdb");
        settingsCopy.delete();
        // Fails if any save reached the real settings file instead of the copy.
        assertArrayEquals(originalSettings, Files.readAllBytes(new File("src/main/resources/server.properties").toPath()));
    }

    /** one builtin RPC: the response's status and data */
    static Map call(String serverObject, String method, Object... args) throws Exception {
        // The arguments are copied into a mutable ArrayList; a null argument stays a null element,
        // as in testDB's second argument.
        Map operation = DataTools.buildMap("appID", "isc_builtin", "className", serverObject, "methodName", method,
                "arguments", new ArrayList(Arrays.asList(args)), "is_ISC_RPC_DMI", Boolean.TRUE);
        String transaction = JSTranslater.strict().toJS(DataTools.buildMap("transactionNum", 1,
                "operations", Collections.singletonList(operation)));
        // The transaction is sent as a single form-encoded _transaction field, the same shape that
        // ServletDoubles.rpcRequest presents.
        HttpURLConnection conn = (HttpURLConnection) new URL(TestServer.baseUrl() + "/svc/IDACall?isc_rpc=1").openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("_transaction=" + URLEncoder.encode(transaction, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        String body;
        // On a status of 400 or more the body comes from the error stream, so it can still be
        // parsed or shown in the failure message.
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The response list sits between the first "-->" and the last "//isc_RPCResponseEnd". For
        // "x-->[{status:0}]//isc_RPCResponseEnd", start is 1 and end is 16, and the substring from
        // start+3 is "[{status:0}]".
        int start = body.indexOf("-->"), end = body.lastIndexOf("//isc_RPCResponseEnd");
        assertTrue(start >= 0 && end > start, body);
        List responses = (List) JSTranslater.instance().fromJS(body.substring(start + 3, end));
        // Only one operation is sent, so only the first response is read.
        return (Map) responses.get(0);
    }

    static int status(Map response) {
        // Takes intValue of whatever Number the parser produced for status.
        return ((Number) response.get("status")).intValue();
    }

    static Map entry(List databases, String dbName) {
        // Linear search by dbName, returning null when nothing matches; dbName itself must not be
        // null.
        for (Object o : databases) if (dbName.equals(((Map) o).get("dbName"))) return (Map) o;
        return null;
    }

    @Test
    void listsAndTestsTheDefinedDatabases() throws Exception {
        // With TRUE, each database in DATABASES must be listed with dbStatus OK and without
        // driver_password. getDeclaredDatabases below, called without the argument, reports "Not
        // tested".
        Map response = call("AdminConsole", "getDefinedDatabases", Boolean.TRUE);
        assertEquals(0, status(response), String.valueOf(response.get("data")));
        List databases = (List) response.get("data");
        for (String db : DatabaseTestSupport.DATABASES) {
            Map entry = entry(databases, db);
            assertNotNull(entry, db);
            assertEquals("OK", entry.get("dbStatus"), db);
            assertNull(entry.get("driver_password"), db);
        }
        // originalDefault was read from the live Config in startServer, so the entry flagged
        // isDefault must be that one.
        assertEquals(Boolean.TRUE, entry(databases, originalDefault).get("isDefault"));

        Map declared = call("AdminConsole", "getDeclaredDatabases");
        assertEquals("Not tested", entry((List) declared.get("data"), "mariadb").get("dbStatus"));

        Map one = (Map) call("AdminConsole", "getDefinedDatabase", "postgresql", Boolean.TRUE).get("data");
        assertEquals("OK", one.get("dbStatus"));
        assertEquals("PostgreSQL", one.get("dbProductName"));
        // An unknown database name answers with null data.
        assertNull(call("AdminConsole", "getDefinedDatabase", "noSuchDatabase", Boolean.TRUE).get("data"));
    }

    @Test
    void testsAGoodAndABadConnection() throws Exception {
        Map good = call("AdminConsole", "testDB", "mariadb", null);
        assertEquals(0, status(good));
        assertEquals("Database 'mariadb' is OK.", good.get("data"));

        // The map overrides this call's settings: a wrong driver_password makes the connection
        // fail with status -1 and a "Failure:" message.
        Map bad = call("AdminConsole", "testDB", "postgresql", DataTools.buildMap("driver_password", "wrong"));
        assertEquals(-1, status(bad));
        assertTrue(((String) bad.get("data")).startsWith("Failure: Unable to connect to database 'postgresql'"),
                String.valueOf(bad.get("data")));
    }

    @Test
    void savesSettingsToTheFileAndTheLiveConfig() throws Exception {
        // webRoot is part of the submitted form but must not end up in the saved file.
        Map form = DataTools.buildMap("dbName", "scratchdb", "database_type", "hsqldb", "interface_type", "driverManager",
                "driver", "org.hsqldb.jdbc.JDBCDriver", "driver_url", "jdbc:hsqldb:mem:scratchdb", "driver_user", "SA",
                "webRoot", "/somewhere/else");
        Map saved = call("AdminConsole", "saveDBConfig", form);
        assertEquals(0, status(saved), String.valueOf(saved.get("data")));

        String file = new String(Files.readAllBytes(settingsCopy.toPath()), StandardCharsets.UTF_8);
        assertTrue(file.contains("sql.scratchdb.driver.url: jdbc:hsqldb:mem:scratchdb"), file);
        assertTrue(file.contains("sql.scratchdb.database.type: hsqldb"));
        assertFalse(file.contains("/somewhere/else"));
        // The save takes effect without a reload: Config already holds the URL, and testDB and
        // getDeclaredDatabases below find the new database.
        assertEquals("jdbc:hsqldb:mem:scratchdb", Config.getGlobal().getString("sql.scratchdb.driver.url"));

        // the new database is live: listed and connectable
        Map tested = call("AdminConsole", "testDB", "scratchdb", null);
        assertEquals("Database 'scratchdb' is OK.", tested.get("data"));
        assertNotNull(entry((List) call("AdminConsole", "getDeclaredDatabases").get("data"), "scratchdb"));
    }

    @Test
    void setsTheDefaultDatabase() throws Exception {
        assertEquals("postgresql", call("AdminConsole", "setDefaultDB", "postgresql").get("data"));
        // The finally restores the original default over RPC even when an assertion fails, and the
        // check after it confirms that the restore reached the live Config.
        try {
            assertEquals("postgresql", Config.getGlobal().getString("sql.defaultDatabase"));
            String file = new String(Files.readAllBytes(settingsCopy.toPath()), StandardCharsets.UTF_8);
            assertTrue(file.contains("sql.defaultDatabase: postgresql"));
        } finally {
            call("AdminConsole", "setDefaultDB", originalDefault);
        }
        assertEquals(originalDefault, Config.getGlobal().getString("sql.defaultDatabase"));
    }

    @Test
    void refusesAMethodThatIsNotEnabled() throws Exception {
        // testStart is in isc_builtin.app.xml but not in RPCManager.enabledBuiltinMethods
        Map refused = call("AdminConsole", "testStart", "/page", new ArrayList(), null);
        assertNotEquals(0, status(refused));
        assertTrue(String.valueOf(refused.get("data")).contains("DENIED"), String.valueOf(refused.get("data")));
        // The global snapshot state staying not running shows that testStart's body never ran.
        assertFalse(com.belvenix.sql.DBSnapshotRegistry.globalState().running);
    }
}
