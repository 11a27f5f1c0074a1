/*
 * Runs showcase tests in one shared Selenium session. testAll starts the server and session, then
 * either walks the showcase example tree or runs only the Selenium HTML scripts grouped by example
 * ID, and stops the session and server in nested finally blocks. Walking the tree loads the
 * explorer page in test mode and visits each row. For each normal example it runs
 * TestRunnerHelper.test, then the example's .rctest scripts through TestRunnerHelper.testRctest.
 * All results reach the caller through the shared TestCallback.
 */
package com.belvenix.autotest;

import com.belvenix.autotest.model.TestCaseResults;
import com.belvenix.log.Logger;
import com.thoughtworks.selenium.Selenium;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;

public class TestShowcaseHelper extends ConfiguredBase {

    private static final String OPEN_FOR_TESTING = "?autotest=showcase";
    private static final String MAX_REPORT_LENGTH = "&autotest_report_limit=";

    private static Logger log = new Logger(TestShowcaseHelper.class.getName());
    private static String tmpDir = System.getenv("TMP_DIR") != null ? System.getenv("TMP_DIR") : "/tmp";

    protected static void testAll(String browser, boolean runSelenium, boolean runUsualTests, String[] seleniumScripts,
                                  ShowcaseSpecifier showcase, TestRunnerHelper.TestCallback callback) {
        SeleniumServerHelper seleniumServerHelper = SeleniumServerHelper.getInstance();
        seleniumServerHelper.startSeleniumServer();

        String testRootPath = config.getTestRoot(showcase);
        Map<String,List<String>> scripts = showcase.getSeleniumHTMLScripts(testRootPath, seleniumScripts);

        int port = SeleniumServerHelper.getInstance().getSeleniumPort();
        TestRunnerSelenium selenium = new TestRunnerSelenium("localhost", port, browser, config.getHttpBaseURL(showcase));
        // A RuntimeException from the tests is held here so that the final browser grab and both
        // shutdowns still happen. Afterwards its stack trace is written to awstest.exception.txt
        // in the temp directory and it is rethrown.
        RuntimeException fatalException = null;
        try {
            selenium.start();
            try {
                try {
                    if (runUsualTests) {
                        testShowcaseExampleTree(browser, callback, selenium, scripts, showcase, runSelenium);
                    } else if (runSelenium) {
                        List<String> tests = new ArrayList<String>(scripts.keySet());
                        for (String id : tests) {
                            List<String> fileList = scripts.get(id);
                            testSeleniumHTMLScripts(fileList, browser, callback, seleniumServerHelper, testRootPath, showcase);
                        }
                    }
                } catch (RuntimeException e) {
                    fatalException = e;
                }

                // on an AWS server, capture the final browser state
                if (((TestRunnerLauncher)config).onAwsServer()) {
                    selenium.grab();
                }
            } finally {
                selenium.stop();
            }
        } finally {
            seleniumServerHelper.stopSeleniumServer();
        }

        if (fatalException != null) {
            log.error("Test framework aborted due to exception!");
            Utils.dumpStringToFile(tmpDir + "/awstest.exception.txt", ExceptionUtils.getStackTrace(fatalException));
            throw fatalException;
        }
    }

    // this is called in multiple places, so this encapsulates the process
    // of (re)loading the showcase explorer tree
    private static String loadExampleTree(Selenium selenium, ShowcaseSpecifier showcase) {
        // With a report limit of 500, the URL ends in
        // ?autotest=showcase&autotest_report_limit=500; a limit of 0 or less adds no limit
        // argument. The tree's JavaScript reference is returned whether or not the wait for the
        // tree succeeds.
        String url = config.getHttpBaseURL(showcase) + config.getShowcaseFile(showcase);
        url += OPEN_FOR_TESTING;
        int length = Utils.getMaximumReportLength();
        if (length > 0) {
            url += MAX_REPORT_LENGTH + length;
        }
        selenium.open(url);
        TestRunnerHelper.waitForElementPresent(selenium, showcase.getExampleTreeScLocator(), config.getSeleniumTimeout());
        return showcase.getExampleTreeObject();
    }

    private static void testShowcaseExampleTree(String browser, TestRunnerHelper.TestCallback callback, Selenium selenium, 
        Map<String,List<String>> scripts, ShowcaseSpecifier showcase, boolean runSelenium) {

        // get setting so we know whether to turn on the message dump logic
        boolean saveMessages = config.shouldSaveMessages();

        String testRootPath = config.getTestRoot(showcase);
        SeleniumServerHelper seleniumServerHelper = SeleniumServerHelper.getInstance();

        // gather tree information and total node count
        int nRows = Integer.parseInt(selenium.getEval(
            loadExampleTree(selenium, showcase) + ".getTotalRows()"));
            
        // iterate over each row in the example tree
        for (int row=0; row < nRows; row++) {
            String exampleTree = showcase.getExampleTreeObject();
            
            // clear console if messages are needed for the test results
            if (saveMessages) Utils.clearDeveloperConsoleMessages(selenium);
            
            // select next example in the tree
            selenium.getEval(exampleTree + ".scrollToRow("+row+");");
            selenium.getEval(exampleTree + ".redraw();");
            // Each row starts from a cleared results viewer and cleared RPC state, so an earlier
            // example's output is not read as this one's.
            showcase.clearExampleResultsViewer(selenium);
            showcase.clearRPCManagerState(selenium);
            
            // get test specifier to consume test and process it
            TestSpecifier ts;
            // Folders and rows without a specifier are skipped entirely. A row that is not a
            // normal example still runs its Selenium scripts when runSelenium is set, because
            // runRcTests then keeps that flag.
            if (!showcase.isExampleTreeNodeAFolder(selenium, row) &&
                null!=(ts=showcase.generateTestSpecifier(selenium, row))) {
                boolean runRcTests = runSelenium;
                if (showcase.isExampleTreeNodeANormalExample(selenium, row)) {
                    TestCaseResults tcr = TestRunnerHelper.test(ts, browser, selenium, showcase, false);
                    // skip selenium test if showcase test is not successful
                    runRcTests &= tcr.allTestsSuccessful();
                    callback.onTestResults(tcr);
                    // reload the example tree if the test results require it
                    if (showcase.mustReloadExampleTree(tcr)) {
                        loadExampleTree(selenium, showcase);
                    }
                    
                }
                // run appropriate selenium tests
                List<String> fileList;
                // Scripts are looked up by the specifier's test ID; an ID with no entry runs
                // nothing.
                if (runRcTests && null!=(fileList=scripts.get(ts.getTestId()))) {
                    testSeleniumHTMLScripts(fileList, browser, callback, seleniumServerHelper, testRootPath, showcase);
                }
            }
        }
    }

    /**
     * Unlike TestRunnerHelper.processSeleniumTests, an IOException here is only logged, so that
     * file produces no callback.
     */
    protected static void testSeleniumHTMLScripts(List testFiles, String browser,
                                    TestRunnerHelper.TestCallback callback, SeleniumServerHelper seleniumServerHelper, 
                                    String testRootPath, ShowcaseSpecifier showcase) {
        for (Object object : testFiles) {
            try {
                TestCaseResults tcr  = TestRunnerHelper.testRctest(config.getHttpBaseURL(showcase), testRootPath, (String)object, 
                    browser, seleniumServerHelper);
                callback.onTestResults(tcr);
            } catch (IOException e) {
                log.error("Problems with selenium test: " +object, e);
            }
        }
    }

}
