/*
 * Checks how TestRunner compares a new batch of test results with the one before it, and how the
 * launcher's command-line options reach its getters. A helper builds the results, which go to
 * TestRunner.compareBatches and are then read back from TestRunner's static state: the pass ratio
 * comes from its getter and the fixed and regression lists are read by reflection. That state is
 * shared by every test in the class, so it is cleared after each one. The options test chains
 * TestRunnerLauncher.addOptions, TestRunnerConfiguration.filterAndAddOptions, a commons-cli parse
 * and installOptionValues.
 */
package com.belvenix.autotest;

import com.belvenix.autotest.model.TestResult;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Comparing a batch with the one before it (regressions, fixes and totals), and how the runner's
 * options reach its configuration.
 */
public class BatchComparisonTest {

    /**
     * Builds the result of one numbered test in a file; details stay null for the passing results
     * below.
     */
    private static TestResult result(String file, int number, String outcome, String details) {
        TestResult result = new TestResult();
        result.setTestFile(file);
        result.setTestNumber(number);
        result.setResult(outcome);
        result.setDetails(details);
        return result;
    }

    /**
     * TestRunner keeps its lists and pass ratio in static fields, so without this one test's
     * comparison would leak into the next test's assertions.
     */
    @AfterEach
    public void clear() {
        TestRunner.clearTestResults();
    }

    @Test
    public void findsRegressionsFixesAndTotals() throws Exception {
        // The newer batch is given out of order in a mutable list; compareBatches reorders it in
        // place by file and then number, which the first two assertions check.
        List<TestResult> newer = new ArrayList<TestResult>(Arrays.asList(
            result("b.test", 1, "failure", "broke"),
            result("a.test", 2, "success", null),
            result("a.test", 1, "success", null),
            result("c.test", 1, "failure", "new test fails"),
            result("d.test", 1, "failure", "still broken"),
            result("e.test", 2, "failure", "after a timeout")));
        // Against this older batch, b.test#1 went from success to failure and a.test#2 from
        // failure to success, while d.test#1 failed both times and counts as neither. c.test has
        // no older results at all. e.test#2 has no older counterpart and its file's older run
        // timed out, and it ends up in neither list.
        List<TestResult> older = Arrays.asList(
            result("b.test", 1, "success", null),
            result("a.test", 2, "failure", "was broken"),
            result("a.test", 1, "success", null),
            result("d.test", 1, "failure", "broken"),
            result("e.test", 1, "timeout", null));

        TestRunner.compareBatches(newer, older);

        assertEquals("a.test", newer.get(0).getTestFile());
        assertEquals(1, newer.get(0).getTestNumber());
        assertEquals(Arrays.asList("a.test#2"), names(changes("fixed")));
        // Traced in sorted order: b.test#1 was a success and c.test#1 is new and failing; d.test#1
        // is absent because it already failed.
        assertEquals(Arrays.asList("b.test#1", "c.test#1"), names(changes("regressions")));
        // A new test's failure is reported with a marker put in front of its own details.
        assertEquals("***Initial Failure of New Test***: new test fails",
                     changes("regressions").get(1).getDetails());
        // 2 of 6 tests passed; only a.test passed every test, of 5 files
        assertEquals(2.0 / 6, TestRunner.getPassRatio(), 1e-9);
    }

    @Test
    public void comparingABatchWithItselfGivesItsPassRatio() throws Exception {
        // Three of the four results pass, so the ratio is 3 / 4 = 0.75; since each result is
        // compared with itself, nothing is fixed or regressed.
        List<TestResult> batch = new ArrayList<TestResult>(Arrays.asList(
            result("a.test", 1, "success", null), result("a.test", 2, "success", null),
            result("b.test", 1, "failure", "x"), result("b.test", 2, "success", null)));
        TestRunner.compareBatches(batch, batch);
        assertEquals(0.75, TestRunner.getPassRatio(), 1e-9);
        assertTrue(changes("fixed").isEmpty() && changes("regressions").isEmpty());
        // Clearing resets the ratio as well as the lists, so a later comparison starts from zero.
        TestRunner.clearTestResults();
        assertEquals(0, TestRunner.getPassRatio(), 1e-9);
    }

    @Test
    public void optionsReachTheirSettersAndGetters() throws Exception {
        Options options = new Options();
        // Launcher options go in first and -re is added by hand; filterAndAddOptions then adds the
        // options taken from DriverConfiguration, and its result replaces the local set.
        TestRunnerLauncher.addOptions(options);
        options.addOption("re", "repeat-email", true, "repeat");
        options = TestRunnerConfiguration.filterAndAddOptions(options, DriverConfiguration.class);
        // the driver's -b and -ot are the launcher's own and are not added twice
        assertEquals("browser", options.getOption("b").getLongOpt());
        assertEquals("http-port", options.getOption("hp").getLongOpt());

        // -e is given twice and both addresses are kept; -hd, -br, -mt, -hp and -ot carry values,
        // while -ne and the trailing flags take none.
        CommandLine line = new PosixParser().parse(options, new String[] {
            "-e", "a@example.org", "-e", "b@example.org", "-hd", "7", "-ne", "-br", "MAIN",
            "-mt", "mail.template", "-hp", "9999", "-ot", "/tmp/tests", "-c", "-nx", "-cs"});
        TestRunnerLauncher launcher = new TestRunnerLauncher();
        launcher.installOptionValues(line);

        assertEquals("a@example.org,b@example.org", launcher.getAlertEmail());
        assertEquals(7, launcher.getHistoryDepth());
        assertFalse(launcher.shouldSendEmail());
        assertEquals("MAIN", launcher.getBranch());
        assertEquals("mail.template", launcher.getMailTemplate());
        assertEquals(9999, launcher.getHttpPort(null));
        assertEquals("http://localhost:9999/", launcher.getHttpBaseURL(null));
        assertFalse(launcher.shouldMaximizeBrowser());
        assertTrue(launcher.shouldCaptureScreenshot());
        assertFalse(launcher.shouldSaveMessages());
        // -re is a known option but is not on the command line, so its getter returns null.
        assertNull(launcher.getRepeatEmail());
        // toOptionName splits a property name before each word's capital and lowercases the parts,
        // keeping a run of capitals such as DS or URL as one word; BatchRunDS becomes
        // batch-run-ds.
        assertEquals("alert-email", TestRunnerConfiguration.toOptionName("AlertEmail"));
        assertEquals("batch-run-ds", TestRunnerConfiguration.toOptionName("BatchRunDS"));
        assertEquals("http-base-url", TestRunnerConfiguration.toOptionName("HttpBaseURL"));
    }

    /** TestRunner's list of fixed tests or regressions, as the report mail gets it. */
    private static List<TestResult> changes(String list) throws Exception {
        // The lists are static fields without getters, so they are read reflectively, and
        // get(null) works because the field is static.
        Field field = TestRunner.class.getDeclaredField(list);
        field.setAccessible(true);
        return (List<TestResult>) field.get(null);
    }

    private static List<String> names(List<TestResult> results) {
        List<String> names = new ArrayList<String>();
        // Each result is named file#number so that list comparisons show exactly which tests
        // landed in a list.
        for (TestResult result : results) names.add(result.getTestFile() + "#" + result.getTestNumber());
        return names;
    }
}
