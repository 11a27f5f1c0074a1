package com.belvenix.sql;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * SQLBuild.main, run as its own command on the configured default database (HSQLDB), which it
 * does not bootstrap: it connects as the administrator and stops with status 1.
 */
public class SQLBuildTest {

    @Test
    public void refusesToBootstrapTheDefaultHsqldbDatabase() throws Exception {
        // outside a web application the database lies below the working directory: a temporary one
        Path dir = Files.createTempDirectory("sqlbuild");
        File log = dir.resolve("out.txt").toFile();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), SQLBuild.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log).start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        String out = Files.readString(log.toPath());
        assertEquals(1, p.exitValue(), out);
        assertTrue(out.contains("Unsupported database type hsqldb"), out);
        FileUtils.deleteDirectory(dir.toFile());
    }
}
