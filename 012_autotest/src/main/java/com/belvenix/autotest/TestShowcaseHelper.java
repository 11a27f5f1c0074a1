/*
 * Runs a showcase's tests in a browser. testAll starts one driver on the showcase base URL. With
 * usual tests on, it walks every row of the example tree, runs each normal example, then runs that
 * row's Selenium HTML scripts. Otherwise it just loads the tree and runs the script groups the
 * showcase accepts. Scripts go through testSeleniumHTMLScripts, which starts a fresh driver for
 * each script file, and each result goes to the callback as soon as it is produced. A
 * RuntimeException ends the run: the driver is stopped first, then the stack trace is written
 * under the temp directory and the exception is rethrown.
 */
package com.belvenix.autotest;

import com.belvenix.autotest.model.TestCaseResults;
import com.belvenix.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;

public class  TestShowcaseHelper extends ConfiguredBase {
    private static final String OPEN_FOR_TESTING = "?autotest=showcase";
    private static final String MAX_REPORT_LENGTH = "&autotest_report_limit=";
    private static Logger log = new Logger(TestShowcaseHelper.class.getName());
    private static String tmpDir = System.getenv("TMP_DIR") != null ? System.getenv("TMP_DIR") : "/tmp";

    protected static void testAll(String browser,
                                  boolean runSelenium,
                                  boolean runUsualTests,
                                  String[] seleniumScripts,
                                  ShowcaseSpecifier showcase,
                                  TestRunnerHelper.TestCallback callback)
    {
        String testRootPath = config.getTestRoot(showcase);
        Map<String,List<String>> scripts = showcase.getSeleniumHTMLScripts(testRootPath, seleniumScripts);
        TestRunnerWebDriver driver = new TestRunnerWebDriver(browser, config.getHttpBaseURL(showcase));
        // Holding the exception lets driver.stop() run in the finally block before the trace is
        // dumped and rethrown.
        RuntimeException fatalException = null;
        try {
            driver.start();
            // If neither flag is set, the driver is only started and stopped.
            if (runUsualTests) {
                testShowcaseExampleTree(browser, callback, driver, scripts, showcase, runSelenium);
            } else if (runSelenium) {
                // We still need to load the main showcase for the Selenium scripts to run.
                loadExampleTree(driver, showcase);
                List<String> tests = new ArrayList<>(scripts.keySet());
                for (String id : tests) {
                    // Skip Selenium tests that shouldn't be tested, according to this showcase.
                    if (!showcase.shouldTestExampleTreeNode(driver, id)) continue;
                    List<String> fileList = scripts.get(id);
                    testSeleniumHTMLScripts(fileList, browser, callback, testRootPath, showcase, id);
                }
            }
        } catch (RuntimeException e) {
            fatalException = e;
        } finally {
            driver.stop();
        }
        if (fatalException != null) {
            log.error("Test framework aborted due to exception!");
            Utils.dumpStringToFile(tmpDir + "/awstest.exception.txt",
                    ExceptionUtils.getStackTrace(fatalException));
            throw fatalException;
        }
    }

    /**
     * Waits up to 10 seconds for the tree to hold more than targetRow rows (row 5 needs
     * getTotalRows() > 5). The scroll is then attempted whether or not the wait succeeded.
     */
    private static void checkedScrollToRow(TestRunnerWebDriver driver, String exampleTree, int targetRow) {
        driver.waitForJSToSucceed(exampleTree + ".getTotalRows() > " + targetRow, 10);
        driver.getEval(exampleTree + ".scrollToRow(" + targetRow + ");");
    }

    private static String loadExampleTree(TestRunnerWebDriver driver, ShowcaseSpecifier showcase)
    {
        // Builds base URL + showcase file + "?autotest=showcase". With a maximum report length of
        // 500, "&autotest_report_limit=500" is appended; a length of 0 or less adds nothing.
        String url = config.getHttpBaseURL(showcase)
                + config.getShowcaseFile(showcase) + OPEN_FOR_TESTING;
        int length = Utils.getMaximumReportLength();
        if (length > 0) {
            url += MAX_REPORT_LENGTH + length;
        }
        driver.open(url);
        driver.waitForElementPresent(showcase.getExampleTreeScLocator(), config.getSeleniumTimeout());
        // Returns the JavaScript expression for the tree object, which callers extend with method
        // calls.
        return showcase.getExampleTreeObject();
    }

    private static void testShowcaseExampleTree(String browser, TestRunnerHelper.TestCallback callback,
                                                TestRunnerWebDriver driver, Map<String,List<String>> scripts,
                                                ShowcaseSpecifier showcase, boolean runSelenium){
        boolean saveMessages = config.shouldSaveMessages();
        String testRootPath = config.getTestRoot(showcase);

        // The row count is read once before the loop. A non-numeric result makes parseInt throw
        // NumberFormatException, which testAll catches as a fatal RuntimeException.
        int nRows = Integer.parseInt(driver.getEval(loadExampleTree(driver, showcase) + ".getTotalRows()"));

        for (int row = 0; row < nRows; row++ ){
            String exampleTree = showcase.getExampleTreeObject();

            if (saveMessages) {
                driver.clearDeveloperConsoleMessages();
            }

            checkedScrollToRow(driver, exampleTree, row);

            showcase.clearExampleResultsViewer(driver);
            showcase.clearRPCManagerState(driver);

            TestSpecifier ts;
            // Skip example tree entries that are not tests of some sort as well as those that shouldn't run,
            // according to this showcase.
            if (showcase.shouldTestExampleTreeNode(driver, row) &&
                    null != (ts = showcase.generateTestSpecifier(driver, row))) {
                // A row's scripts run only when runSelenium is set and, for a normal example, all
                // of its tests passed. Rows that yield a specifier but are not normal examples
                // keep runSelenium as it is.
                boolean runRcTests = runSelenium;
                if (showcase.isExampleTreeNodeANormalExample(driver, row)) {
                    TestCaseResults tcr = TestRunnerHelper.test(ts, browser, driver, showcase, false);
                    runRcTests &= tcr.allTestsSuccessful();
                    callback.onTestResults(tcr);
                    if (showcase.mustReloadExampleTree(tcr)) {
                        // Reload the example tree, as the current example has trashed it.
                        loadExampleTree(driver, showcase);
                    }
                }

                String sampleId = ts.getTestId();

                // Run Selenium HTML scripts if relevant
                List<String> fileList;
                // Scripts are looked up by the specifier's test ID, so rows with no matching key
                // run no scripts.
                if (runRcTests && null != (fileList = scripts.get(sampleId))) {
                    testSeleniumHTMLScripts(fileList, browser,
                                            callback, testRootPath, showcase, sampleId);
                }
            }
        }
    }

    /**
     * Uses its own driver, separate from testAll's, and starts and stops it around each file. An
     * IOException is logged and the next file still runs; any other exception propagates after
     * stop(). Each element must be a String path.
     */
    protected static void testSeleniumHTMLScripts(List testFiles, 
                                                  String browser,
                                                  TestRunnerHelper.TestCallback callback,
                                                  String testRootPath,
                                                  ShowcaseSpecifier showcase,
                                                  String smartClientId) {
        TestRunnerWebDriver driver = new TestRunnerWebDriver(browser);

        for (Object object : testFiles) {
            try {
                driver.start();
                TestCaseResults tcr = TestRunnerHelper.testRctest(
                        config.getHttpBaseURL(showcase),
                        testRootPath,
                        (String) object,
                        driver,
                        showcase,
                        smartClientId);
                callback.onTestResults(tcr);
            } catch (IOException e) {
                log.error("Problems with selenium test: " + object, e);
            } finally {
                driver.stop();
            }
        }
    }
}
