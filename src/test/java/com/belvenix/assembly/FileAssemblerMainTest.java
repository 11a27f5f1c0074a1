/*
 * Runs FileAssembler's main in a child JVM against a fresh copy of the test webroot, then checks
 * the built files and their gzip copies, the reuse and rebuild of cached output, and the usage and
 * error exits. prepare gives each test a webroot and a settings directory whose server.properties
 * is the shipped text with servlet.compress added. run puts that settings directory ahead of the
 * test classpath and waits for the child. It returns the exit code and the merged output, which
 * the tests pass as the assertion message so a failure shows the child's log.
 */
package com.belvenix.assembly;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * FileAssembler's main, run as its own process on src/test/resources/assembly/fileAssembly.js,
 * with the shipped settings plus servlet.compress on (a server.properties ahead on the classpath).
 */
public class FileAssemblerMainTest {

    /**
     * JUnit makes a new directory for each test, so webroot, settings, out and run.log never carry
     * over from one test to the next.
     */
    @TempDir
    Path dir;

    private Path webRoot;

    @BeforeEach
    public void prepare() throws Exception {
        webRoot = dir.resolve("webroot");
        FileAssemblerTest.copyWebRoot(webRoot);
        Path settings = Files.createDirectories(dir.resolve("settings"));
        // The compress line is appended after the whole shipped text, so the child gets every
        // shipped setting plus servlet.compress, and that key is read last.
        Files.writeString(settings.resolve("server.properties"),
                Files.readString(Paths.get("src/main/resources/server.properties")) + "\nservlet.compress: true\n");
    }

    /**
     * Returns {exit code as Integer, combined stdout and stderr as String}, and callers cast each
     * element.
     */
    private Object[] run(String... args) throws Exception {
        // The child uses the java binary of the running JVM. Its classpath starts with the
        // settings directory, so that directory's server.properties is found before any other copy
        // on the test classpath.
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                dir.resolve("settings") + File.pathSeparator + System.getProperty("java.class.path"),
                FileAssembler.class.getName()));
        command.addAll(Arrays.asList(args));
        File output = dir.resolve("run.log").toFile();
        // Merging stderr into run.log puts the error messages that
        // printsUsageAndRefusesAMissingWebRootOrConfig looks for into the returned text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
        // A hung child fails the test after two minutes instead of blocking the build, and
        // exitValue is only reached once waitFor has returned true.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "FileAssembler did not finish");
        return new Object[]{process.exitValue(), Files.readString(output.toPath())};
    }

    /**
     * Decompresses a whole .gz file into a UTF-8 string so it can be compared with the plain file
     * built beside it.
     */
    private static String gunzip(Path gz) throws Exception {
        try (InputStream in = new GZIPInputStream(Files.newInputStream(gz))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void buildsEachPathWithItsGzipAndReusesTheCache() throws Exception {
        String[] args = {"-c", new File("src/test/resources/assembly/fileAssembly.js").getAbsolutePath(),
                         "-w", webRoot.toString(), "-o", dir.resolve("out").toString()};
        Object[] first = run(args);
        assertEquals(0, first[0], (String) first[1]);

        Path bundle = dir.resolve("out/js/bundle.js");
        Path animals = dir.resolve("out/virtualXML/shared/ds/animals.ds.xml.js");
        String js = Files.readString(bundle);
        // The bundle must hold the module marker, code from both sources and the version line with
        // its comment, and it must lack console.log and the text marked to be dropped.
        assertTrue(js.contains("isc.module_modules=1;"), js);
        assertTrue(js.contains("return \"Hello, \" + name;"), js);
        assertTrue(js.contains("app.version = \"1.0\"; // kept with its comment"), js);
        assertFalse(js.contains("console.log"), js);
        assertFalse(js.contains("dropped when built"), js);
        String ds = Files.readString(animals);
        assertTrue(ds.contains("isc.DataSource.create(") && ds.contains("commonName"), ds);
        // The .gz files exist only because servlet.compress is on, and each must decompress to
        // exactly the plain file.
        assertEquals(js, gunzip(Paths.get(bundle + ".gz")));
        assertEquals(ds, gunzip(Paths.get(animals + ".gz")));

        // nothing changed since: the second run leaves the built file alone
        long stamp = (System.currentTimeMillis() / 1000 + 60) * 1000;
        // The stamp is a whole second about a minute ahead. For example, now at 1000.4 s gives
        // (1000 + 60) * 1000 = 1060000 ms, so a rewrite during the second run could not leave the
        // same time.
        assertTrue(bundle.toFile().setLastModified(stamp));
        Object[] second = run(args);
        assertEquals(0, second[0], (String) second[1]);
        // The unchanged time shows that the second run reused the cached bundle rather than
        // writing it again.
        assertEquals(stamp, bundle.toFile().lastModified());
    }

    @Test
    public void buildsDataSourceOnlyAndMixedPathsAndRebuildsThemWhenTheDataSourceChanges() throws Exception {
        String[] args = {"-c", new File("src/test/resources/assembly/fileAssembly.js").getAbsolutePath(),
                         "-w", webRoot.toString(), "-o", dir.resolve("out").toString()};
        Object[] first = run(args);
        assertEquals(0, first[0], (String) first[1]);
        // ds/animals.js is built from the DataSource alone, while js/withAnimals.js mixes the
        // DataSource with script.
        Path alone = dir.resolve("out/ds/animals.js"), mixed = dir.resolve("out/js/withAnimals.js");
        assertTrue(Files.readString(alone).contains("isc.DataSource.create({ID:\"animals\""), (String) first[1]);
        assertTrue(Files.exists(dir.resolve("out/stripped/shared/ds/animals.ds.xml")));

        Path source = webRoot.resolve("shared/ds/animals.ds.xml");
        // Retitling the DataSource gives the rebuilt output a visible change, and dating the
        // source a minute after the mixed output makes it newer than the cached file.
        Files.writeString(source, Files.readString(source).replace("title=\"Animal\"", "title=\"Beast\""));
        assertTrue(source.toFile().setLastModified(mixed.toFile().lastModified() + 60000));
        Object[] second = run(args);
        assertEquals(0, second[0], (String) second[1]);
        // Both the DataSource-only path and the mixed path must carry the new title, so a change
        // to one shared source rebuilds every path that uses it.
        assertTrue(Files.readString(alone).contains("title:\"Beast\""));
        String js = Files.readString(mixed);
        assertTrue(js.contains("app.greet") && js.contains("title:\"Beast\""), js);
    }

    @Test
    public void printsUsageAndRefusesAMissingWebRootOrConfig() throws Exception {
        Object[] help = run("-h");
        assertEquals(0, help[0], (String) help[1]);
        assertTrue(((String) help[1]).contains("usage: FileAssembler [options]"), (String) help[1]);
        assertTrue(((String) help[1]).contains("--outputDir"), (String) help[1]);

        String missingDir = dir.resolve("missing").toString();
        // A missing webroot must end the child with a non-zero code and name the path in the
        // message.
        Object[] noWebRoot = run("-w", missingDir);
        assertNotEquals(0, noWebRoot[0]);
        assertTrue(((String) noWebRoot[1]).contains("Specified webRoot '" + missingDir + "' does not exist"),
                (String) noWebRoot[1]);

        String missingConfig = dir.resolve("missing.js").toString();
        // The third run gives a real webroot, so the only error left is the missing config file.
        Object[] noConfig = run("-c", missingConfig, "-w", webRoot.toString());
        assertNotEquals(0, noConfig[0]);
        assertTrue(((String) noConfig[1]).contains("Specified configFile: " + missingConfig + " does not exist"),
                (String) noConfig[1]);
    }
}
