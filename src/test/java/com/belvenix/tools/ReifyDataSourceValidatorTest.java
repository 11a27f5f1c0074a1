/*
 * Tests a tool that pairs each mock DataSource definition with the live definition of the same ID
 * and reports how their fields differ. A setup that runs once for the class writes three mock
 * files and two live files into a temporary directory. "part" differs in several fields, "same" is
 * identical on both sides, and "lonely" exists only as a mock. One test reads the returned
 * ErrorReport list directly. The other runs the command-line entry point and checks the log4j
 * lines it writes.
 */
package com.belvenix.tools;

import com.belvenix.util.ErrorMessage;
import com.belvenix.util.ErrorReport;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The command that compares mock DataSource definitions with the live ones of the same name:
 * -r runtime directory, -d live definitions, -m mock definitions (default: the live directory's
 * "mock" folder).
 */
public class ReifyDataSourceValidatorTest {

    /**
     * The directory is static, so JUnit creates it once and every test in the class reads the same
     * definition files.
     */
    @TempDir
    static Path dir;

    static File live, mock;

    @BeforeAll
    static void writeDefinitions() throws Exception {
        DatabaseTestSupport.init();
        live = dir.resolve("live").toFile();
        // The mock folder is named "mocks" rather than the default "mock" under the live
        // directory, so both tests must pass its path explicitly.
        mock = dir.resolve("mocks").toFile();
        live.mkdirs();
        mock.mkdirs();
        // The live "part" has a float "price" titled "Price" with an editRequiresRole attribute,
        // and an "extra" field the mock lacks.
        Files.writeString(new File(live, "part.ds.xml").toPath(),
                "<DataSource ID=\"part\"><fields>"
                + "<field name=\"id\" type=\"integer\" primaryKey=\"true\"/>"
                + "<field name=\"name\" type=\"text\" title=\"Name\"/>"
                + "<field name=\"price\" type=\"float\" title=\"Price\" editRequiresRole=\"admin\"/>"
                + "<field name=\"extra\" type=\"text\"/>"
                + "</fields></DataSource>");
        // Here "price" differs from live in type, title and role, and the first test expects
        // exactly three errors on it. "gone" has no live counterpart.
        Files.writeString(new File(mock, "part.ds.xml").toPath(),
                "<DataSource ID=\"part\"><fields>"
                + "<field name=\"id\" type=\"integer\" primaryKey=\"true\"/>"
                + "<field name=\"name\" type=\"text\" title=\"Name\"/>"
                + "<field name=\"price\" type=\"integer\" title=\"Cost\"/>"
                + "<field name=\"gone\" type=\"text\"/>"
                + "</fields></DataSource>");
        // This pair is identical, so it must produce neither a report nor a log line.
        Files.writeString(new File(mock, "same.ds.xml").toPath(),
                "<DataSource ID=\"same\"><fields><field name=\"a\" type=\"text\"/></fields></DataSource>");
        Files.writeString(new File(live, "same.ds.xml").toPath(),
                "<DataSource ID=\"same\"><fields><field name=\"a\" type=\"text\"/></fields></DataSource>");
        // There is no live "lonely.ds.xml", so this mock has nothing to be compared against.
        Files.writeString(new File(mock, "lonely.ds.xml").toPath(),
                "<DataSource ID=\"lonely\"><fields><field name=\"a\" type=\"text\"/></fields></DataSource>");
    }

    @Test
    void reportsTheDifferencesOfEachPair() throws Exception {
        ReifyDataSourceValidator validator = new ReifyDataSourceValidator(new File("webapp").getAbsolutePath(), live.getPath());
        validator.setMockDataSourcesBasePath(mock.getPath());
        // Three mocks are compared, but only two reports are expected, because a pair without
        // differences yields no report.
        List<ErrorReport> reports = validator.verify();

        assertEquals(2, reports.size(), reports.toString());
        ErrorReport part = null, lonely = null;
        for (ErrorReport r : reports) {
            if ("part".equals(r.getDataSourceId())) part = r;
            if ("lonely".equals(r.getDataSourceId())) lonely = r;
        }
        assertNotNull(part);
        assertNotNull(lonely);
        // A field found only in the mock is a WARN, while a field found only in live is an INFO.
        assertEquals(ErrorMessage.Severity.WARN, part.getErrors("gone").get(0).getSeverity());
        assertEquals("Field is present in mock but not live.", part.getErrors("gone").get(0).getErrorString());
        assertEquals(ErrorMessage.Severity.INFO, part.getErrors("extra").get(0).getSeverity());
        String price = part.getErrors("price").toString();
        assertEquals(3, part.getErrors("price").size(), price);
        // A mock without a live counterpart has its error keyed by the DataSource ID instead of a
        // field name.
        assertEquals(ErrorMessage.Severity.INFO, lonely.getErrors("lonely").get(0).getSeverity());
    }

    @Test
    void theCommandLogsTheDifferences() throws Exception {
        StringWriter out = new StringWriter();
        // SimpleLayout writes each event as "LEVEL - message", which is the form the assertions
        // below search for.
        WriterAppender appender = new WriterAppender(new SimpleLayout(), out);
        Logger logger = Logger.getLogger(ReifyDataSourceValidator.class.getName());
        logger.addAppender(appender);
        // The level is saved and, in the finally block, restored and the appender removed, so the
        // logger is left as it was even if main throws.
        Level level = logger.getLevel();
        logger.setLevel(Level.INFO);
        try {
            ReifyDataSourceValidator.main(new String[] {"-r", new File("webapp").getAbsolutePath(), "-d", live.getPath(),
                    "-m", mock.getPath()});
        } finally {
            logger.removeAppender(appender);
            logger.setLevel(level);
        }
        String log = out.toString();
        // Each logged message is prefixed with "dataSourceId.fieldName: ".
        assertTrue(log.contains("WARN - part.gone: Field is present in mock but not live."), log);
        assertTrue(log.contains("WARN - part.price: Field in live has different title ('Price') than mock ('Cost')."), log);
        assertTrue(log.contains("INFO - part.extra: Field in live is not present in mock."), log);
        assertTrue(log.contains("INFO - lonely: There is no equivalent of the 'lonely' mock DataSource"), log);
        // No line may mention "same" at all, which confirms the identical pair is skipped
        // silently.
        assertFalse(log.contains("same"), log);
    }
}
