package com.belvenix.test;

import com.belvenix.base.Config;
import com.belvenix.embedded_tomcat.EmbeddedTomcat85;
import com.belvenix.sql.SQLConnectionManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

/**
 * Starts the server once per test JVM the way the README's start command does: EmbeddedTomcat85's
 * main deploying webapp/ at the root context, on a free port. The default database is an HSQLDB
 * file database in a temporary folder, holding the tables of the shipped DataSources that the
 * tests use.
 */
public class TestServer {

    private static int port = -1;

    private static String databaseUrl;

    public static synchronized String baseUrl() throws Exception {
        if (port == -1) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            useTemporaryDatabase();
            String home = Files.createTempDirectory("tomcat").toString();
            String webapp = new File("webapp").getAbsolutePath();
            Thread server = new Thread(() -> {
                try {
                    EmbeddedTomcat85.main(new String[]{"-c", home, "-w", "/=" + webapp, "-p", String.valueOf(port)});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            server.setDaemon(true);
            server.start();
            long deadline = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < deadline) {
                try {
                    if (status("/") > 0) break;
                } catch (Exception e) {
                    Thread.sleep(200);
                }
            }
            createTables();
        }
        return "http://127.0.0.1:" + port;
    }

    /** Points the default database at the shipped URL (a file database) in a temporary folder. */
    public static synchronized void useTemporaryDatabase() throws Exception {
        if (databaseUrl == null) {
            Properties shipped = new Properties();
            try (InputStream in = TestServer.class.getResourceAsStream("/server.properties")) {
                shipped.load(in);
            }
            databaseUrl = shipped.getProperty("sql.hsqldb.driver.url")
                    .replace("$webRoot", Files.createTempDirectory("webRoot").toString());
        }
        Config.getGlobal().put("sql.hsqldb.driver.url", databaseUrl);
    }

    private static void createTables() throws Exception {
        sql("CREATE TABLE animals (commonName VARCHAR(128), scientificName VARCHAR(128) PRIMARY KEY,"
                + " lifeSpan INTEGER, status VARCHAR(64))",
            "INSERT INTO animals VALUES ('Lion', 'Panthera leo', 15, 'Vulnerable'),"
                + " ('Tiger', 'Panthera tigris', 16, 'Endangered'), ('Koala', 'Phascolarctos cinereus', 15, 'Not Endangered')");
    }

    /** Runs the statements on the server's default database (HSQLDB). */
    public static void sql(String... statements) throws Exception {
        baseUrl();   // the server points the default database at its temporary one
        Connection conn = SQLConnectionManager.getConnection("hsqldb");
        try (Statement stmt = conn.createStatement()) {
            for (String statement : statements) stmt.execute(statement);
        } finally {
            SQLConnectionManager.free(conn);
        }
    }

    public static int status(String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        return conn.getResponseCode();
    }

    public static String get(String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
        try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
