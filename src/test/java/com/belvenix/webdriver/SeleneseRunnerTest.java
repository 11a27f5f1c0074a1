/*
 * Runs SeleneseRunner.main as a child JVM on this test's class path and checks its exit code and
 * combined output. One test runs it against pages served from src/test/resources/selenese by an
 * in-process HttpServer. Two others use translation mode, reading the generated Java from standard
 * output. The server is started once before all tests and stopped after them, and its randomly
 * chosen port is recorded in baseUrl.
 */
package com.belvenix.webdriver;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * SeleneseRunner's main, run as its own process, against pages served on loopback, driving
 * headless chromium through chromedriver.
 */
public class SeleneseRunnerTest {

    private static final File PAGES = new File("src/test/resources/selenese");
    private static HttpServer server;
    private static String baseUrl;

    @BeforeAll
    public static void servePages() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request's URL path is read as a file under PAGES, so "/page.html" serves
            // src/test/resources/selenese/page.html.
            byte[] body = Files.readAllBytes(new File(PAGES, exchange.getRequestURI().getPath()).toPath());
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    public static void stop() {
        server.stop(0);
    }

    /**
     * Returns a two-element array: the exit code as an Integer, then everything the process wrote.
     */
    private static Object[] run(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), SeleneseRunner.class.getName()));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output, and the stream is read to its end before
        // waitFor, so a full pipe cannot block the child while the test waits for it.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Object[]{process.waitFor(), output};
    }

    @Test
    public void runsEveryCommandAndExitsByTheVerifications() throws Exception {
        // The passing page must exit 0 and report "with status: PASS"; the output is the failure
        // message if it does not.
        Object[] pass = run("-ch", baseUrl, new File(PAGES, "pass.rctest.html").getPath());
        assertEquals(0, pass[0], (String) pass[1]);
        assertTrue(((String) pass[1]).contains("with status: PASS"));

        Object[] fail = run("-q", "-ch", baseUrl, new File(PAGES, "fail.rctest.html").getPath());
        // The failing page is expected to end with exit code 255.
        assertEquals(255, fail[0], (String) fail[1]);
    }

    @Test
    public void translatesToJava() throws Exception {
        // With "-s -" the generated Java is read from the process output, so the output must hold
        // the translated source.
        Object[] result = run("-q", "-s", "-", "src/test/resources/selenese/pass.rctest.html");
        String java = (String) result[1];
        assertEquals(0, result[0], java);
        assertTrue(java.contains("@Test\npublic void "), java);
        assertTrue(java.contains("driver.get(\"page.html\");"), java);
        assertTrue(java.contains("driver.click(ByScLocator.scLocator(\"go\"));"), java);
        // The target "grid.1.0" yields the long operands 1L and 0L after the locator "grid".
        assertTrue(java.contains("driver.verifyTable(ByScLocator.scLocator(\"grid\"), 1L, 0L, \"c\");"), java);
    }

    @Test
    public void namesTheTestMethodAfterTheFileNotItsFolder() throws Exception {
        Object[] result = run("-q", "-s", "-", "src/test/resources/selenese/pass.rctest.html");
        String java = (String) result[1];
        assertEquals(0, result[0], java);
        // The method name comes from the file name pass.rctest.html, giving "pass" rather than the
        // folder name "selenese".
        assertTrue(java.contains("@Test\npublic void pass() {"), java);
    }
}
