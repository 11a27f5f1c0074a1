/*
 * Drives browser-based test runs through a Selenium server. testAll starts the server, finds
 * .test-style and .rctest-style files under the test root, runs each group, and stops the server
 * in a finally block. Plain .test files are opened in a Selenium session by test(), which waits
 * for the results DetailViewer, parses its rows into TestResult objects and reports them through a
 * TestCallback. .rctest files go through testRctest, which wraps a temporary copy in a suite page
 * and runs it with the HTML suite launcher. Helpers evaluate JavaScript against the page's
 * TestRunner testConfig to decide timeouts, maximization and whether a test needs its own browser
 * session.
 */
package com.belvenix.autotest;

import com.belvenix.autotest.model.TestCaseResults;
import com.belvenix.autotest.model.TestResult;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.thoughtworks.selenium.Selenium;
import com.thoughtworks.selenium.SeleniumException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.openqa.selenium.server.SeleniumCommandTimedOutException;
import org.openqa.selenium.server.SeleniumServer;
import org.openqa.selenium.server.htmlrunner.HTMLTestResults;

public class TestRunnerHelper extends ConfiguredBase {

    /**
     * Directory for temporary suite, copy and output files. The TMP_DIR environment variable wins
     * when set; otherwise it is /tmp.
     */
    private static String tmpDir = System.getenv("TMP_DIR") != null ? System.getenv("TMP_DIR") : "/tmp";
    protected static final String GET_ACTIVE_WINDOW = "selenium.browserbot.getCurrentWindow()";

    protected static final String TESTRUNNER_OBJECT = "isc.TestRunner.getSingletonInstance()";
    /**
     * JavaScript snippet whose final expression is the page's TestRunner singleton, read from the
     * window that the Selenium browserbot currently drives.
     */
    protected static final String EXTRACT_TESTRUNNER_OBJECT =
            "var window = selenium.browserbot.getCurrentWindow(), runner = window.isc.TestRunner.getSingletonInstance();     runner";
    /**
     * Same snippet ending in runner.testConfig. Callers append a property such as .timeout or a
     * comparison and evaluate the result in the browser.
     */
    protected static final String EXTRACT_TESTCONFIG_OBJECT =
            "var window = selenium.browserbot.getCurrentWindow(), runner = window.isc.TestRunner.getSingletonInstance();     runner.testConfig";

    public static final String DETAILS_SEPARATOR = "ISC_DEVELOPER_MESSAGES: ";

    private static Logger log = new Logger(TestRunnerHelper.class.getName());

    /**
     * Receives one TestCaseResults per test case as each finishes, so callers can handle results
     * while the run is still going.
     */
    public interface TestCallback {
        public void onTestResults(TestCaseResults testCaseResults);
    }

    /**
     * Runs the .test group before the .rctest group when both flags are set. The server is stopped
     * in finally even when a run throws.
     */
    public static void testAll(String browser,
                               boolean runSelenium,
                               boolean runUsualTests,
                               String[] scripts,
                               boolean batchRun,
                               TestCallback callback) {
        SeleniumServerHelper seleniumServerHelper = SeleniumServerHelper.getInstance();
        seleniumServerHelper.startSeleniumServer();
        try {

        String testRootPath = config.getTestRoot(null);

        if (runUsualTests) {
            // The pattern accepts names ending in .test, optionally followed by .jsp, .isc or
            // .html, so foo.test and foo.test.jsp both qualify.
            List testFiles = ((TestRunnerLauncher)config).getTestScripts(testRootPath, scripts,
                    "\\.*\\.test(\\.(jsp|isc|html))?$");
            if ((testFiles != null) && (testFiles.size() > 0)) {
                processUsualTests(testFiles, browser, callback, testRootPath, batchRun);
            }
        }

        if (runSelenium) {
            // Same suffix scheme for .rctest files, which run as Selenium HTML suites instead of
            // TestRunner pages.
            List testFiles = ((TestRunnerLauncher)config).getTestScripts(testRootPath, scripts,
                    "\\.*\\.rctest(\\.(jsp|isc|html))?$");
            if ((testFiles != null) && (testFiles.size() > 0)) {
                processSeleniumTests(testFiles, browser, callback,
                        seleniumServerHelper, testRootPath);
            }
        }

        } finally {
            // Both groups share this one server, and it is shut down here even if a test throws.
            seleniumServerHelper.stopSeleniumServer();
        }
    }

    /**
     * Each file yields exactly one callback. An IOException becomes a result with equal start and
     * end times and the exception message as its Selenium error.
     */
    protected static void processSeleniumTests(List testFiles, String browser, TestCallback callback,
            SeleniumServerHelper seleniumServerHelper, String testRootPath) {
        String browserURL = config.getHttpBaseURL(null);
        for (Object object : testFiles) {
            try {
                TestCaseResults tcr  = testRctest(browserURL, testRootPath, (String)object, 
                    browser, seleniumServerHelper);
                callback.onTestResults(tcr);
            } catch (IOException e) {
                log.error("Problems with selenium test: " +object, e);
                TestCaseResults tcr = new TestCaseResults();
                tcr.setTestName(Utils.getTestName((String)object, testRootPath));
                tcr.setStartTime(new Date());
                tcr.setEndTime(tcr.getStartTime());
                tcr.setSeleniumError(e.getMessage());
                callback.onTestResults(tcr);
            }
        }
    }


    /**
     * In batch mode all files share one browser session, and test() is called with batch set. A
     * file whose testConfig asks for a separate browser then returns null and is rerun through
     * processUsualTest in a fresh session. Without batch, every file gets its own session.
     */
    protected static void processUsualTests(List testFiles, String browser, TestCallback callback,
            String testRootPath, boolean batch) {
        if (!("localhost".equals(config.getHttpTarget()))) {
            log.warn("Attempting to run .test TestRunner.js tests on a remote machine. " +
                    "This is unpredictable because the list of tests to run is " +
                    "generated locally, yet the files are then loaded by the remote " +
                    "browser.  If the two hiearchies differ, tests may not load and " +
                    "may time out.");
        }
        if (batch) {
            String browserURL = config.getHttpBaseURL(null);
            String fileRootPath = config.getFileRoot();

            int port = SeleniumServerHelper.getInstance().getSeleniumPort();
            Selenium selenium = new TestRunnerSelenium("localhost", port, browser, browserURL);
            selenium.start();
            
            // loop through the tests to create test results
            for (Object object : testFiles) {
                // Both substrings assume the file lies under testRootPath and fileRootPath. For
                // example, with file root /a, test root /a/tests and file /a/tests/x/y.test, the
                // name is x/y.test and the URL is browserURL plus tests/x/y.test.
                String name = ((String)object).substring(testRootPath.length() + 1);
                String filePath = (String)object;
                filePath = filePath.substring(fileRootPath.length() + 1);
                TestSpecifier ts = new TestSpecifier(browserURL + filePath, name);
                TestCaseResults tcr = test(ts, browser, selenium, null, true);
                if (tcr != null) {
                    callback.onTestResults(tcr);
                } else {
                    processUsualTest((String)object, browser, callback, testRootPath);
                }
            }
            selenium.stop();
        } else {
            for (Object object : testFiles) {
                processUsualTest((String)object, browser, callback, testRootPath);
            }
        }
    }

    /**
     * Collects every callback result, in arrival order, into a list that is returned once the run
     * and the server shutdown have finished.
     */
    public static List<TestCaseResults> testAll(String browser, boolean runSelenium, boolean runUsualTests,
                                                 String[] scripts, boolean batchRun) {
        final List<TestCaseResults> result = new ArrayList<>();
        testAll(browser, runSelenium, runUsualTests, scripts, batchRun, new TestCallback() {
            @Override
            public void onTestResults(TestCaseResults testCaseResults) {
                result.add(testCaseResults);
            }
        });

        return result;
    }

    /**
     * Opens a dedicated Selenium session for one file and derives its name and URL the same way as
     * the batch loop. It runs the test with batch off, so the test is never skipped, then reports
     * the result and stops the session.
     */
    protected static void processUsualTest(String testFile, String browser, TestCallback callback,
            String testRootPath) {
        String browserURL = config.getHttpBaseURL(null);
        String fileRootPath = config.getFileRoot();
        
        int port = SeleniumServerHelper.getInstance().getSeleniumPort();
        
        Selenium selenium = new TestRunnerSelenium("localhost", port, browser, browserURL);
        selenium.start();
        
        String name = testFile.substring(testRootPath.length() + 1);
        String filePath = testFile;
        filePath = filePath.substring(fileRootPath.length() + 1);
        TestSpecifier ts = new TestSpecifier(browserURL + filePath, name);
        TestCaseResults tcr = test(ts, browser, selenium, null, false);
        
        callback.onTestResults(tcr);

        selenium.stop();
    }

    /**
     * Copies the .rctest file into the temp directory and fills the Selenium template's {url}
     * placeholder with the copy's server path. It writes that as suite.html and runs it through
     * TestRunnerHTMLLauncher. The returned results always hold exactly one TestResult, numbered 1.
     * The temporary copy is deleted in finally, while suite.html and test.out.html keep fixed
     * names and are overwritten by the next run.
     */
    public static TestCaseResults testRctest(String browserURL, String filePathPrefix, 
            String filePath, String browser, SeleniumServerHelper seleniumServerHelper) 
                throws IOException {
        TestRunnerLauncher launcher = (TestRunnerLauncher)config;
        SeleniumServer server = seleniumServerHelper.getSeleniumServer();
        int serverPort = server.getConfiguration().getPortDriversShouldContact();

        File tmpDir = new File(TestRunnerHelper.tmpDir);
        File testOrig = new File(filePath);
        File testCopy = File.createTempFile(Utils.getUnqualifiedFileName(filePath, true), 
                ".rctest.html", tmpDir);

        try {
        // grab automation html test file and copy to tmp location
        FileUtils.copyFile(testOrig, testCopy);

        // build complete suite html file with appropriate url from template
        ISCFile templateFile = new ISCFile(config.getSeleniumTemplateFile());
        InputStream templateStream = templateFile.getInputStream();
        String templateData = IOUtils.toString(templateStream);
        IOUtils.closeQuietly(templateStream);
        String testFilePath = Utils.getSeleniumFilePath(testCopy.getName(), serverPort);
        templateData = templateData.replace("{url}", testFilePath);
        File suite = new File(tmpDir, "suite.html");
        // Registers the temp directory as static server content, so both suite.html and the copied
        // test can be fetched through serverPort.
        server.addNewStaticContent(suite.getParentFile());
        FileWriter fw = new FileWriter(suite);
        IOUtils.write(templateData, fw);
        fw.flush();
        IOUtils.closeQuietly(fw);

        // now setup and run test
        String suiteURL = Utils.getSeleniumFilePath(suite.getName(), serverPort);
        String filename = Utils.getTestName(filePath, filePathPrefix);
        
        // provide any special test suite arguments here
        if (launcher.shouldMaximizeBrowser()) {
            suiteURL = Utils.addURLArgument(suiteURL, "maximize=true");
        }
        if (launcher.shouldSaveMessages()) {
            suiteURL = Utils.addURLArgument(suiteURL, "addMessages=true");
        }

        File outputFile = new File(tmpDir, "test.out.html");
        int timeout = config.getSeleniumTimeout();

        // create the test case results object and mark the start time
        TestCaseResults results = new TestCaseResults();
        results.setStartTime(new Date());
        results.setTestName(filename);
        
        // The single detail record shares the case's start time and uses the test name, relative
        // to the prefix, as its file.
        TestResult res = new TestResult();
        res.setStartTime(results.getStartTime());
        res.setTestFile(filename);
        res.setTestNumber(1);
        
        TestRunnerSelenium selenium = new TestRunnerSelenium("localhost", serverPort, browser, browserURL);
        TestRunnerHTMLLauncher l = new TestRunnerHTMLLauncher(server, selenium, res);

        try {
           // run the test
            String status = l.runHTMLSuite(
                    browser, browserURL, suiteURL, outputFile, 
                    timeout,
                    launcher.shouldMaximizeBrowser() || launcher.shouldCaptureScreenshot());
            results.setEndTime(new Date());
            
            // populate the test result detail
            res.setEndTime(results.getEndTime());
            // Only the exact status PASSED counts as success; any other string, including null, is
            // recorded as failure. The report text between the first pre tags becomes the content.
            res.setResult("PASSED".equals(status) ? "success" : "failure");
            
            HTMLTestResults htr = l.getResults();
            StringWriter sw = new StringWriter();
            htr.write(sw);
            res.setContent(StringUtils.substringBetween(sw.toString(),"<pre>","</pre>"));
            sw.close();
            
        } catch(IOException e) {
            log.error("test suite cannot be run", e);
            res.setResult("failure");
            results.setEndTime(new Date());
            res.setEndTime(results.getEndTime());
            res.setDetails("test suite cannot be run: " + e.getMessage());
            
        } catch(SeleniumCommandTimedOutException te) {
            res.setResult("timeout");
            results.setEndTime(new Date());
            res.setEndTime(results.getEndTime());
            res.setDetails("TestCase results have not appeared after " +timeout+ " seconds");
        } 


        
        // return the final test results
        List<TestResult> testResults = new ArrayList<>();
        testResults.add(res);
        results.setTestResults(testResults);
        return results;
        } finally {
            testCopy.delete();
        }
    }



    /**
     * Opens the test through the specifier, then waits for the DetailViewer with ID
     * isc_AutoTest_DetailViewer and turns each parsed row into a TestResult, numbered from 1 in
     * row order. If the wait expires, the case is marked as a timeout with a partial report
     * instead. A SeleniumException at any step ends the case with that message and its start and
     * end times. It returns null only in batch mode, for a non-showcase test whose testConfig asks
     * for a separate browser, and does so before waiting or calling complete.
     */
    public static TestCaseResults test(TestSpecifier specifier, String browser, Selenium selenium,
                                       ShowcaseSpecifier showcase, boolean batch) {
        TestCaseResults results = new TestCaseResults();
        results.setTestName(specifier.getTestName());

        Date testStartTime = new Date();
        try {
            specifier.run(selenium);

            // Non-showcase tests take their timeout from the TestRunner testConfig, which first
            // waits up to 10 seconds for that config to exist. Showcase tests use the plain
            // Selenium timeout.
            int timeout = getTestSuiteTimeout(showcase == null, selenium);

            if (batch) {
                if ((showcase == null) && shouldUseSeparateBrowser(selenium)) {
                    return null;
                }
            }

            boolean success = configureBrowserAndWaitForElementPresent(selenium,
                    "scLocator=//DetailViewer[ID='isc_AutoTest_DetailViewer']",
                    timeout);
            Date testEndTime = new Date();

            if (success) {
                String html = selenium.getHtmlSource();
                try {
                    List<Map<String, String>> testResults = DetailViewParser.parse(html);
                    List<TestResult> trs = new ArrayList<>();

                    boolean saveMessages = config.shouldSaveMessages();

                    int testNumber = 0;
                    for (Map<String, String> testData : testResults) {
                        testNumber++;
                        TestResult tr = new TestResult();
                        tr.setStartTime(testStartTime);
                        tr.setEndTime(testEndTime);
                        tr.setResult(testData.get("result"));
                        tr.setDescription(testData.get("description"));
                        tr.setDetails(testData.get("detail"));
                        tr.setTestFile(specifier.getTestName());
                        tr.setTestNumber(testNumber);
                        // Showcase messages are the whole developer console. TestRunner messages
                        // are fetched per test by its 1-based number.
                        if (saveMessages) {
                            String messages = showcase != null ?
                                                       Utils.getDeveloperConsoleMessages(selenium) :
                                                       getMessagesForTest(selenium, testNumber);
                            tr.setMessages(messages);
                        }
                        trs.add(tr);
                    }
                    results.setTestResults(trs);
                } catch (Exception e) {
                    log.error("Parsing detail viewer data failed:", e);
                    try {
                        results.setUnparsableResponse(DetailViewParser.getDetailViewerHtml(html));
                    } catch (Exception e2) {
                        results.setUnparsableResponse(html);
                    }
                }
            } else {
                results.setTimeoutError(true);
                results.setStartTime(testStartTime);
                results.setEndTime(testEndTime);
                results.setTimeoutInSeconds(timeout);

                String report = ShowcaseSpecifier.getPartialReportForTimedoutTest(selenium, showcase);
                results.setPartialReport(report);
            }

            specifier.complete(selenium);
        } catch (SeleniumException se) {
            log.error("Selenium error: ", se);
            results.setStartTime(testStartTime);
            results.setEndTime(new Date());
            results.setSeleniumError(se.getMessage());
        }
        return results;
    }

    /**
     * Converts the 1-based test number to the runner's 0-based index, so test 1 reads
     * runner.getMessages(0).
     */
    protected static String getMessagesForTest(Selenium selenium, int naturalIndex) {
        return Utils.getEvalWithTry(selenium,
                "var window = selenium.browserbot.getCurrentWindow(), runner = window.isc.TestRunner.getSingletonInstance();     runner.getMessages("
                    + (naturalIndex - 1) + ")");
    }

    /**
     * Polls every 500 ms until the locator matches or the timeout passes; an exception from the
     * check counts as not present. Because the check runs before the clock test, a timeout of 0
     * still makes one attempt, and a timeout of 10 allows about 20 checks.
     */
    protected static boolean waitForElementPresent(Selenium selenium, String element, 
                int timeoutInSeconds) {
        long startTime = System.currentTimeMillis();
        do {
            try {
                if (selenium.isElementPresent(element)) {
                    return true;
                }
            } catch (Exception e) {
            }
            Utils.sleep(500);
        } while ((System.currentTimeMillis() - startTime) < (timeoutInSeconds * 1000));
        return false;
    }

    /**
     * Uses the same polling as waitForElementPresent, at 250 ms intervals, asking the browser
     * whether runner.testConfig is non-null. Any answer other than true, or an exception, keeps it
     * waiting.
     */
    protected static boolean waitForTestConfigPresent(Selenium selenium, int timeoutInSeconds) {
        String jsQuery = EXTRACT_TESTCONFIG_OBJECT + " != null";
        long startTime = System.currentTimeMillis();
        do {
            try {
                if (Boolean.parseBoolean(Utils.getEvalWithTry(selenium, jsQuery))) {
                    return true;
                }
            } catch (Exception e) {
            }
            Utils.sleep(250);
        } while ((System.currentTimeMillis() - startTime) < (timeoutInSeconds * 1000));
        return false;
    }

    /**
     * Boolean.parseBoolean gives true only for the text true, ignoring case, so any other
     * evaluation result reads as false.
     */
    protected static boolean shouldMaximizeBrowser(Selenium selenium) {
        String testConfigJs = EXTRACT_TESTCONFIG_OBJECT;
        return Boolean.parseBoolean(Utils.getEvalWithTry(selenium, testConfigJs + ".maximize"));
    }

    protected static boolean shouldUseSeparateBrowser(Selenium selenium) {
        String testConfigJs = EXTRACT_TESTCONFIG_OBJECT;
        return Boolean.parseBoolean(Utils.getEvalWithTry(selenium, testConfigJs + ".separate"));
    }

    /**
     * Maximizes the browser only while waiting, when testConfig.maximize is true, and restores it
     * afterwards whether or not the element appeared.
     */
    protected static boolean configureBrowserAndWaitForElementPresent(Selenium selenium,
        String element, int timeoutInSeconds) {
        boolean maximize = shouldMaximizeBrowser(selenium);
        if (maximize) {
            Utils.setBrowserMaximization(selenium, true);
        }
        boolean found = waitForElementPresent(selenium, element, timeoutInSeconds);
        if (maximize) {
            Utils.setBrowserMaximization(selenium, false);
        }
        return found;
    }

    // If the test is not a showcase test, then it's going to be specified
    // in a file with a .test extension.  This file is going to specify
    // a TestRunner object, with an embedded TestSuite (hence the title).
    // Any custom test configuration should be present in the testConfig
    // of this TestRunner object; the only thing we're interested in here
    // is its timeout value (in milliseconds).  The timeout is initially
    // the global .test timeout; if a custom timeout is found in the
    // active TestRunner and it is larger, then that will be used instead.
    public static int getTestSuiteTimeout(boolean isDotTestSuite, Selenium selenium) {
        if (!isDotTestSuite) {
            return config.getSeleniumTimeout();
        } else {
            int timeout = config.getDotTestTimeout();
            // This timeout is only logged. Evaluation continues, and if the timeout property reads
            // as null the default is returned.
            if (!waitForTestConfigPresent(selenium, 10)) {
                log.error("Attempt to read TestRunner.testConfig timed out. Selenium will not be " +
                        "able to apply any custom test configuration.");
            }
            String testConfigJs = EXTRACT_TESTCONFIG_OBJECT;
            String testTimeout = Utils.getEvalWithTry(selenium, testConfigJs + ".timeout");
            if (testTimeout == null || "null".equalsIgnoreCase(testTimeout)) {
                return timeout;
            } else {
                // Found a timeout override; use it if it exceeds the default
                if (timeout < (Integer.parseInt(testTimeout) / 1000)) {
                    timeout = (Integer.parseInt(testTimeout)) / 1000;
                }
                return timeout;
            }
        }
    }



    /**
     * Standalone single run: it starts its own server and session, runs the URL as a non-batch,
     * non-showcase test, and then shuts both down.
     */
    public static TestCaseResults test(String url, String browser) {
        SeleniumServerHelper seleniumServerHelper = SeleniumServerHelper.getInstance();
        seleniumServerHelper.startSeleniumServer();

        int port = seleniumServerHelper.getSeleniumPort();
        Selenium selenium = new TestRunnerSelenium("localhost", port, browser, config.getHttpBaseURL(null));
        selenium.start();

        TestCaseResults result = test(new TestSpecifier(url, null), browser, selenium, null, false);

        selenium.stop();

        seleniumServerHelper.stopSeleniumServer();

        return result;
    }


}
