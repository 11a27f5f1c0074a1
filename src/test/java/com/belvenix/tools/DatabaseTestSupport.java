package com.belvenix.tools;

import com.belvenix.base.Config;
import com.belvenix.base.ISCInit;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.sql.SQLConnectionManager;
import com.belvenix.test.TestServer;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What the database tool tests share: the program's settings and DataSources (webapp/shared/ds),
 * running with one of the configured databases (hsqldb, postgresql, mariadb) as the default, and
 * plain SQL against it.
 */
public class DatabaseTestSupport {

    /** the databases of server.properties the tests run against */
    public static final String[] DATABASES = {"hsqldb", "postgresql", "mariadb"};

    /** the DataSources the tests use (webapp/shared/ds) */
    public static final List<String> STOCK_DATASOURCES = Arrays.asList("stockItem", "stockCategory", "stockMovement");

    private static String originalDefault;

    /** loads the settings, with the web application's directory as webRoot */
    public static void init() throws Exception {
        Config config = Config.getGlobal();
        String webRoot = config.getString("webRoot");
        if (webRoot == null || "__AUTODETECT__".equals(webRoot)) {
            config.put("webRoot", new File("webapp").getAbsolutePath());
        }
        // the embedded database of the test server (TestServer)
        if (String.valueOf(config.get("sql.hsqldb.driver.url")).startsWith("jdbc:hsqldb:file:")) {
            TestServer.useTemporaryDatabase();
        }
        ISCInit.go();
        if (originalDefault == null) originalDefault = config.getString("sql.defaultDatabase");
    }

    /** makes the database the default one, with fresh DataSource instances */
    public static void useDatabase(String dbName) throws Exception {
        init();
        Config.getGlobal().put("sql.defaultDatabase", dbName);
        clearDataSources();
    }

    /** puts the default database of the settings back */
    public static void restoreDefaultDatabase() throws Exception {
        if (originalDefault != null) Config.getGlobal().put("sql.defaultDatabase", originalDefault);
        clearDataSources();
    }

    public static void clearDataSources() throws Exception {
        for (String ds : Arrays.asList("stockItem", "stockCategory", "stockMovement", "storedDataSources")) {
            DataSourceManager.clearPooledInstances(ds);
        }
    }

    /** a list the import methods may change */
    public static List<String> list(String... names) {
        return new ArrayList<String>(Arrays.asList(names));
    }

    /** runs a statement on the database */
    public static void sql(String dbName, String statement) throws Exception {
        Connection conn = SQLConnectionManager.getConnection(dbName);
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(statement);
            if (!conn.getAutoCommit()) conn.commit();
        } finally {
            SQLConnectionManager.free(conn);
        }
    }

    /** runs a statement, ignoring failure (e.g. dropping what may not exist) */
    public static void sqlQuietly(String dbName, String statement) {
        try {
            sql(dbName, statement);
        } catch (Exception e) {
            // not there
        }
    }

    /** the records of a DataSource, as "field=value" texts sorted, for comparing states */
    public static List<String> records(String dsName, String... fields) throws Exception {
        List<String> result = new ArrayList<String>();
        for (Object o : new DSRequest(dsName, "fetch").execute().getDataList()) {
            Map record = (Map) o;
            StringBuilder row = new StringBuilder();
            for (String field : fields) row.append(field).append('=').append(record.get(field)).append(' ');
            result.add(row.toString().trim());
        }
        Collections.sort(result);
        return result;
    }
}
