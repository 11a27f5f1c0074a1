package com.belvenix.autotest;

import com.belvenix.autotest.model.TestCaseResults;
import com.belvenix.autotest.model.TestResult;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.log.RevolvingMemoryAppenderImpl;
import com.belvenix.webdriver.SeleneseTestOptions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriverException;

public class TestRunnerHelper extends ConfiguredBase {
    /**
     * The TMP_DIR environment variable takes priority over the JVM temp directory.
     */
    private static String tmpDir = System.getenv("TMP_DIR") != null ? System.getenv("TMP_DIR") : System.getProperty("java.io.tmpdir");

    // Singleton instances that can be referred to in JS
    protected static final String GET_ACTIVE_WINDOW = "selenium.browserbot.getCurrentWindow()";
    protected static final String TESTRUNNER_OBJECT = "isc.TestRunner.getSingletonInstance()";
    protected static final String STATIC_TESTCONFIG = "isc.TestRunner.getActiveTestConfig()";

    // Same as above, but we have to grab the object structure out of the context of an active page
    protected static final String EXTRACT_TESTRUNNER_OBJECT = "var runner = window.isc.TestRunner.getSingletonInstance();     runner";
    protected static final String EXTRACT_STATIC_TESTCONFIG = "var config = window.isc.TestRunner.getActiveTestConfig();     config";

    // JS to run the TestRunner if it hasn't started already
    protected static final String TESTRUNNER_RUN_TESTS ="var runner = window.isc.TestRunner.getSingletonInstance(); if (runner.autoRun == null) runner.runTestsWrapper()";

    // Same as above, but if we want to look up stuff on the object in testConfig
    protected static final String EXTRACT_TESTCONFIG_OBJECT = "var runner = window.isc.TestRunner.getSingletonInstance();     runner.testConfig";

    /**
     * Escaped for regex use; these are fragments of a pattern, not literal markup.
     */
    protected static final String HTML_BEGIN_COMMENT = "\\<!\\-\\-";
    protected static final String HTML_END_COMMENT = "\\-\\-\\>";

    // Matches a "<!-- maximize -->" line in an rctest file
    protected static final String RCTEST_MAXIMIZE_TAG = "(?m)^" + HTML_BEGIN_COMMENT + "\\s*maximize\\s*" + HTML_END_COMMENT + "$";

    /**
     * Case-insensitive with word boundaries, so "forceWebDriver : TRUE" matches but
     * "forceWebDriver: trueish" does not.
     */
    protected static final Pattern FORCE_WEBDRIVER_PATTERN = Pattern.compile("(?i)\\bforceWebDriver\\s*:\\s*true\\b");

    private static Logger log = new Logger(TestRunnerHelper.class.getName());
    private static final TestCaseResults SEPARATE_BROWSER_TOKEN = new TestCaseResults();

    private static final int MAX_SESSION_ID_COLLISIONS = 10;

    /**
     * Held in a static field; testAll clears it when rethrowing, so a later run in the same JVM
     * starts without it.
     */
    private static RuntimeException fatalException;

    public interface TestCallback {
        void onTestResults(TestCaseResults testCaseResults);
    }

    public static List<TestCaseResults> testAll(String browser, boolean runSelenium,
                                                boolean runUsualTests,
                                                String[] scripts, String builder, boolean batchRun) {
        // Collects results in callback order so the list-returning overload can wrap the callback
        // overload.
        final List<TestCaseResults> result = new ArrayList<TestCaseResults>();
        testAll(browser, runSelenium, runUsualTests, scripts, builder, batchRun, new TestCallback() {
            @Override
            public void onTestResults(TestCaseResults testCaseResults) {
                result.add(testCaseResults);
            }
        });
        return result;
    }

    public static void testAll(String browser, boolean runSelenium,
                               boolean runUsualTests,
                               String[] scripts, String builder, boolean batchRun,
                               TestCallback callback) {

        String testRootPath = config.getTestRoot(null);

        BuilderSpecifier specifier = BuilderSpecifier.newInstance(builder);
        String subdirRegEx = BuilderSpecifier.getSubdirectoryRegEx(specifier);

        // config must be a TestRunnerLauncher; the casts here and below throw ClassCastException
        // otherwise.
        TestRunnerLauncher launcher = (TestRunnerLauncher) config;
        boolean usePlaywright = launcher.usePlaywright();

        if (runUsualTests) {
            List testFiles = ((TestRunnerLauncher) config).getTestScripts(scripts, subdirRegEx, "\\.test(\\.(jsp|isc|html))?$", testRootPath);

            if (testFiles != null && testFiles.size() > 0) {
                if (usePlaywright) {
                    // Split test files: those with forceWebDriver:true go to the existing
                    // WebDriver path; the rest go to Playwright.
                    List<String> webDriverTests = new ArrayList<>();
                    List<String> playwrightTests = new ArrayList<>();

                    for (Object fileObj : testFiles) {
                        String filePath = (String) fileObj;
                        if (isForceWebDriverTest(filePath)) {
                            webDriverTests.add(filePath);
                        } else {
                            playwrightTests.add(filePath);
                        }
                    }

                    // WebDriver tests run before Playwright tests, and each group reports through
                    // the same callback.
                    if (!webDriverTests.isEmpty()) {
                        log.info(webDriverTests.size() + " .test file(s) with forceWebDriver:true will run with Selenium WebDriver despite --playwright being active");
                        processUsualTests(webDriverTests, browser, callback, testRootPath, batchRun);
                    }

                    if (!playwrightTests.isEmpty()) {
                        processUsualTestsPlaywright(playwrightTests, callback, testRootPath);
                    }
                } else {
                    processUsualTests(testFiles, browser, callback, testRootPath, batchRun);
                }
            }
        }

        if (runSelenium) {
            List testFiles = ((TestRunnerLauncher) config).getTestScripts(scripts, subdirRegEx, "\\.rctest(\\.(jsp|isc|html))?$", testRootPath);

            if (testFiles != null && testFiles.size() > 0) {
                processSeleniumTests(testFiles, browser, callback, testRootPath, specifier);
            }
        }

        // Report non-testing exceptions that caused the framework to abort
        if (fatalException != null) {
            log.error("Test framework aborted due to exception!");
            // The stack trace is written to a file before rethrowing, so it survives even when the
            // caller's output is lost.
            RuntimeException toThrow = fatalException;
            fatalException = null;
            Utils.dumpStringToFile(tmpDir + "/awstest.exception.txt", ExceptionUtils.getStackTrace(toThrow));
            throw toThrow;
        }
    }


	/* Process .rc tests */

    /**
     * Run the given rc.test files with a Selenese test driver.
     * @param testFiles A list of absolute paths of rc.test files.
     * @param browser The type of browser to use for testing. Will be passed to selenium
     */
    protected static void processSeleniumTests(List testFiles, String browser, TestCallback callback, String testRootPath, BuilderSpecifier specifier) {

        String browserURL = config.getHttpBaseURL(null);

        TestRunnerWebDriver driver = new TestRunnerWebDriver(browser);

        int i = 0;
        // i is incremented before testRctest is called, so lastTest is true exactly for the final
        // file: with 3 files, i is 3 on the third pass.
        while (i < testFiles.size()) {
            String filePath = (String) testFiles.get(i++);

            try {
                // Each rctest gets a freshly started browser, and it is stopped in finally even
                // after a failure, so one broken test can't poison the next.
                driver.start();

                TestCaseResults tcr = testRctest(
                        browserURL,
                        testRootPath,
                        filePath,
                        driver,
                        null,
                        specifier,
                        null,
                        i == testFiles.size());

                callback.onTestResults(tcr);
            } catch (IOException e) {
                log.error("Problems with selenium test: " + filePath, e);
            } catch (WebDriverException e) {
                // Skip this test; the driver is started again for the next one
                log.error("WebDriver failure on selenium test: " + filePath + " - skipping", e);
            } finally {
                driver.stop();
            }
        }
    }

    /**
     * Process JS tests in a single browser.
     *
     * @param testFiles A list of absolute paths of .test files.
     * @param browser The type of browser to use for testing.
     */
    protected static void processUsualTests(List testFiles, String browser, TestCallback callback, String testRootPath, boolean batch) {

        if (!"localhost".equals(config.getHttpTarget())) {
            log.warn("Attempting to run .test TestRunner.js tests on a remote machine. This is unpredictable " +
                "because the list of tests to run is generated locally, " +
                "yet the files are then loaded by the remote browser.  " +
                "If the two hiearchies differ, tests may not load and may time out.");
        }

        String browserURL = config.getHttpBaseURL(null);
        String fileRootPath = config.getFileRoot();

        TestRunnerWebDriver driver = new TestRunnerWebDriver(browser, browserURL);

        try {
            driver.start();

            if (batch) {
                for (Object object : testFiles) {
                    // The +1 drops the path separator after the root. Both paths must lie under
                    // testRootPath and fileRootPath, or substring will throw.
                    String name = ((String) object).substring(testRootPath.length() + 1);
                    // The path relative to the file root becomes the URL suffix, so the file root
                    // must match the web server's document root.
                    String filePath = ((String) object).substring(fileRootPath.length() + 1);

                    TestSpecifier ts = new TestSpecifier(browserURL + filePath, name);
                    TestCaseResults tcr = test(ts, browser, driver, null, true);

                    // Identity check against the shared token. Such tests are run again on their
                    // own through processUsualTest, with batch false, so the token can't come
                    // back.
                    if (tcr == SEPARATE_BROWSER_TOKEN) {
                        processUsualTest((String)object, browser, callback, testRootPath, driver);
                    } else if (tcr != null) {
                        callback.onTestResults(tcr);
                    }
                }
            } else {
                for (Object object : testFiles) {
                    processUsualTest((String)object, browser, callback, testRootPath, driver);
                }
            }
        } catch (RuntimeException e) {
            // Save this as a fatal exception to be re-thrown after all tests have run
            fatalException = e;
        } finally {
            driver.stop();
        }
    }

    /**
     * Check whether a .test file has "forceWebDriver: true" in its content,
     * indicating that it must run with the Selenium runner even when
     * running in Playwright mode.
     *
     * @param filePath absolute path to the .test file
     * @return true if the file contains a "forceWebDriver: true" property
     */
    protected static boolean isForceWebDriverTest(String filePath) {
        try {
            String contents = FileUtils.readFileToString(new File(filePath), "UTF-8");
            return FORCE_WEBDRIVER_PATTERN.matcher(contents).find();
        } catch (IOException e) {
            log.warn("Could not read test file while checking for forceWebDriver property: "
                    + filePath + " (" + e.getMessage() + ")");
            // An unreadable file is treated as not forcing WebDriver, so it goes to Playwright.
            return false;
        }
    }

    /**
     * Run .test files using Playwright instead of WebDriver.
     *
     * Use forceWebDriver:true on individual tests that need the Selenium runner.
     *
     * @param testFiles List of absolute paths of .test files
     * @param callback  Callback to receive test results
     * @param testRootPath Root path for computing relative test names
     */
    protected static void processUsualTestsPlaywright(List<String> testFiles,
                                                       TestCallback callback,
                                                       String testRootPath) {
        TestRunnerLauncher launcher = (TestRunnerLauncher) config;
        String mode = launcher.getPlaywrightMode();
        int workers = launcher.getPlaywrightWorkers();

        log.info("Running " + testFiles.size() + " test files with Playwright (mode=" + mode + ", workers=" + workers + ")");

        PlaywrightTestRunner runner = new PlaywrightTestRunner(config, mode, workers);

        try {
            runner.runTests(testFiles, callback);
        } catch (IOException e) {
            log.error("Failed to run Playwright tests", e);
            fatalException = new RuntimeException("Playwright test execution failed", e);
        } catch (InterruptedException e) {
            log.error("Playwright tests interrupted", e);
            // Restores the interrupt flag that catching InterruptedException cleared, so code
            // further up can still see it.
            Thread.currentThread().interrupt();
            fatalException = new RuntimeException("Playwright test execution interrupted", e);
        }
    }

    protected static void processUsualTest(String testFile, String browser, TestCallback callback, String testRootPath, TestRunnerWebDriver driver) {
        String browserURL = config.getHttpBaseURL(null);
        String fileRootPath = config.getFileRoot();


        String name = testFile.substring(testRootPath.length() + 1);
        String filePath = testFile.substring(fileRootPath.length() + 1);

        TestSpecifier ts = new TestSpecifier(browserURL + filePath, name);
        TestCaseResults tcr = test(ts, browser, driver, null, false);

        if (tcr != null) {
            callback.onTestResults(tcr);
        }
    }

    /**
     * Runs the given Selenese test via an HTML harness. Returns the output as
     * <tt>TestResult</tt>s.
     *
     * @param browserURL     for the website
     * @param filePathPrefix the path to the directory containing the tests
     * @param filePath       the path to the rctest file, containing the Selenese test
     * @param driver         representation of the browser to use
     * @param builder        the targeted builder, or null
     * @param lastTest       whether this is the last test to be run on the current
     *                       page
     * @return the test results for this test
     * @throws IOException   if there is a problem reading the Selenese
     */
    public static TestCaseResults testRctest(String browserURL,
                                             String filePathPrefix,
                                             String filePath,
                                             TestRunnerWebDriver driver,
                                             ShowcaseSpecifier showcase,
                                             BuilderSpecifier builder,
                                             String smartClientId,
                                             Boolean lastTest
                                             ) throws IOException {
        TestRunnerLauncher launcher = (TestRunnerLauncher) config;

        // SelenseTestRunner
        TestRunnerHTMLLauncher l = new TestRunnerHTMLLauncher(driver, browserURL);

        // Find whether we need to maximize browser for this particular rc.test, checking the presence of maximize tag
        InputStream testOrig = ISCFile.getCanonicalInputStream(filePath);
        // The maximize tag only feeds the launcher's decision; the launcher may still override it.
        boolean maximizeTag = Utils.matchRegExp(RCTEST_MAXIMIZE_TAG, testOrig);

        // Build a selenense options object for command line vars
        SeleneseTestOptions testOptions = new SeleneseTestOptions();

        // Configurable options
        if (launcher.shouldMaximizeBrowser(maximizeTag)) testOptions.setMaximize(true);
        if (launcher.shouldSaveMessages()) testOptions.setSaveMessages(true);

        // Server log capture
        if (launcher.shouldSaveServerLogs()) {
            testOptions.setServerLogMode(config.getServerLogMode());
        }

        // Target skin
        if (launcher.useTargetSkin()) testOptions.setSkin(launcher.getTargetSkin());

        // Showcase Equivalent Names
        if (showcase != null) {
            String param = showcase.getExampleOpenShowcase();

            if (param != null) {
                testOptions.setShowcase(param);
            }

            if (showcase.isSmartReact()) {
                testOptions.setReactMode(true);
            }
        }

        // Set the API key if we've got one
        if (launcher.hasGoogleMapsAPIKey()) {
            testOptions.setMapsAPIKey(launcher.getGoogleMapsAPIKey());
        }

        // Map the id to its showcase-specific form
        if (smartClientId != null) {
            // A non-null smartClientId requires a non-null showcase, since it is dereferenced here
            // without a check.
            String mappedId = showcase.getShowcaseSpecificId(smartClientId);
            testOptions.setMappedId(mappedId);
        }

        // Current builder
        if (builder != null) {
            testOptions.setBuilder(builder.getBuilderName());
        }

        testOptions.setAdvancedVars(true);
        testOptions.setAutoTest(true);

        // TIMEOUT - for the running rc.TEST
        int timeout = (config.getSeleniumTimeout());
        testOptions.setTimeout(timeout);

        // Credentials, if configured
        String username = ((TestRunnerLauncher) config).getTargetUserName();
        if (username != null) {
            testOptions.setUserName(username);
        }
        String password = ((TestRunnerLauncher) config).getTargetPassword();
        if (password != null) {
            testOptions.setPassword(password);
        }
        // Sanity check the credentials against whether the builder requires them
        if (builder != null && builder.requiresAuth()) {
            // Missing credentials for an auth-requiring builder are only logged; the test still
            // runs.
            if (password == null || username == null) {
                log.error("You're targeting Reify but have not provided login credentials!");
            }
        } else {
            if (password != null || username != null) {
                // Not an error, but possibly unexpected
                log.warn("Unexpected login credentials were supplied to SeleniumRunner!");
            }
        }

        String filename = Utils.getTestName(filePath, filePathPrefix);
        TestCaseResults results = new TestCaseResults();
        results.setStartTime(new Date());
        results.setTestName(filename);
        TestResult res = new TestResult();
        res.setTestFile(filename);
        res.setTestNumber(1);
        try {
            boolean passed;
            res.setStartTime(results.getStartTime());
            passed = l.runSelenese(filePath, testOptions);
            results.setEndTime(new Date());
            res.setEndTime(results.getEndTime());
            res.setResult(passed ? "success" : "failure");
            if (res.isFailure()) {
                res.setContent(l.getOutput());
            }
        } catch (IOException | ExecutionException | InterruptedException e) {
            log.error("test " + filePath + " cannot be run", e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            results.setEndTime(new Date());
            res.setEndTime(results.getEndTime());
            res.setResult("failure");
            res.setDetails("Test could not be run: " + e.getMessage());
        } catch (TimeoutException te) {
            res.setResult("timeout");
            results.setEndTime(new Date());
            res.setEndTime(results.getEndTime());
            res.setDetails("TestCase results have not appeared after " + timeout + " seconds");
            String content = l.getOutput();
            if (content != null) {
                // Prefixes the timeout explanation so the captured output reads in context.
                res.setContent(res.getDetails() + "<p>" + content);
            }

        } catch (RuntimeException e) {
            // Rethrown only after finally runs, so builder.testEnd is called for every outcome,
            // not only for successes.
            throw e;

        } finally {
            if (builder != null) {
                // lastTest tells the builder whether this page will be reused for another test.
                builder.testEnd(driver, lastTest);
            }

        }

        List<TestResult> testResults = new ArrayList<>();
        testResults.add(res);
        results.setTestResults(testResults);

        return results;
    }

	/* Process .test ( JS-internal tests ) tests */

    /**
     * Run the given test in the given browser.
     *
     * Returns null if the test is disabled, or a token result if the test is run in a batch
     * and its configuration asks for a separate browser.
     */
    public static TestCaseResults test(TestSpecifier specifier,
                   String browser,
                   TestRunnerWebDriver driver,
                   ShowcaseSpecifier showcase,
                   boolean batch
    ) {

        TestCaseResults results = new TestCaseResults();
        results.setTestName(specifier.getTestName());
        Date testStartTime = new Date();  // Benchmarking test performance

        try {
            // run
            specifier.run(driver);

            // Get test config. If we're looking at a test runner config, check for configurable timeout (Remember JS returns nulls as "null")
            int timeout = getTestTimeout(driver, showcase);
            // Zero is reserved for disabled tests. A real timeout of 0 seconds can't be expressed.
            if (timeout == 0) {
                return null;  // A timeout of 0 means the test is disabled
            }

            // Tests configured as separate must not be run as part of a batch
            if (batch && showcase == null && shouldUseSeparateBrowser(driver)) {
                // Callers compare against this shared instance by identity, never by content, so
                // it must not be handed to a callback.
                return SEPARATE_BROWSER_TOKEN;
            }


            boolean success = configureBrowserAndWaitForElementPresent(
                driver, "scLocator=//DetailViewer[ID='isc_AutoTest_DetailViewer']",
                timeout, showcase);

            Date testEndTime = new Date();   // Benchmarking test performance

            if (success) {
                String html = driver.getHtmlSource();
                try {
                    List<Map<String, String>> testResults = DetailViewParser.parse(html);

                    List<TestResult> trs = new ArrayList<>();
                    boolean saveMessages = config.shouldSaveMessages();
                    boolean saveServerLogs = config.shouldSaveServerLogs();
                    int[] counts = getTestCaseNotificationCounts(driver);
                    int testNumber = 0;
                    for (Map<String, String> testData : testResults) {
                        TestResult tr = new TestResult();
                        tr.setStartTime(testStartTime);   // Benchmarking test performance
                        tr.setEndTime(testEndTime);
                        tr.setResult(testData.get("result"));
                        tr.setDescription(testData.get("description"));
                        tr.setDetails(testData.get("detail"));
                        tr.setTestFile(specifier.getTestName());
                        // testNumber is still zero-based here, so counts[0] belongs to the first
                        // result. The counts array must have at least as many entries as the
                        // detail viewer has rows.
                        if (counts != null) tr.setNotificationCount(counts[testNumber]);
                        testNumber++;
                        // From here on testNumber is one-based; the message and server-log lookups
                        // below rely on that.
                        tr.setTestNumber(testNumber); // go from zero-phased to natural
                        if (tr.isFailure() && saveMessages) {
                            String messages = (showcase != null) ? driver.getDeveloperConsoleMessages() : getMessagesForTest(driver, testNumber);
                            tr.setMessages(messages);
                        }
                        if (saveServerLogs) {
                            tr.setServerLogs(ShowcaseSpecifier.getServerLogs(driver, showcase, testNumber));
                        }
                        trs.add(tr);
                    }
                    results.setTestResults(trs);

                } catch (Exception e) {
                    log.error("Parsing detail viewer data failed:", e);

                    // Fall back to the detail viewer markup, or the whole page if that can't be extracted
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

                // grab a report on the test environment
                String report = ShowcaseSpecifier.getPartialReportForTimedoutTest(driver, showcase);
                results.setPartialReport(report);

                boolean saveMessages = config.shouldSaveMessages();
                boolean saveServerLogs = config.shouldSaveServerLogs();

                // Grab a client log for more information — wrap in try-catch since
                // the browser may be in a bad state after a timeout
                if (saveMessages) {
                    try {
                        String messages = driver.getDeveloperConsoleMessages();
                        // JS null comes back as the string "null" and is treated the same as no
                        // messages.
                        if (messages != null && !"null".equals(messages) && !messages.isEmpty()) {
                            results.setTimeoutMessages(messages);
                        }
                    } catch (Exception e) {
                        log.warn("Unable to capture client logs on timeout", e);
                    }
                }

                // Grab server logs for more information
                if (saveServerLogs) {
                    try {
                        // Server logs are read from the in-process appender, not through the
                        // browser, because the page may not respond.
                        String[] serverLogs = getServerLogsDirectly();
                        results.setTimeoutServerLogs(serverLogs);
                    } catch (Exception e) {
                        log.warn("Unable to capture server logs on timeout", e);
                    }
                }
            }

        } catch (WebDriverException se) {
            log.error("WebDriver error: ", se);

            results.setStartTime(testStartTime);  // Benchmarking test performance
            results.setEndTime(new Date());
            results.setSeleniumError(se.getMessage());
        } finally {
            specifier.complete(driver);
        }

        // If there are no test results, no counts were set.  So grab the one from the test configuration instead
        if (results.getTestResults() == null) {
            int count = getDefaultTestCaseNotificationCount(driver);
            results.setNotificationCount(count);
        }

        return results;
    }

    protected static String getMessagesForTest(TestRunnerWebDriver driver, int naturalIndex) {
        // Converts the one-based test number back to the zero-based index the JS getMessages call
        // takes; for example, test 3 reads getMessages(2).
        return driver.getEvalWithTry(EXTRACT_TESTRUNNER_OBJECT + ".getMessages(" + (naturalIndex - 1) + ")");
    }

    /**
     * Get server logs directly from the logging infrastructure rather than
     * relying on client-side messages. This is used for timeout error reporting.
     *
     * @return an array of server log messages, or null if none are available
     */
    protected static String[] getServerLogsDirectly() {
        Collection<?> entries = RevolvingMemoryAppenderImpl.getLogEntries("SmartClientLog");
        // Returns null rather than an empty array when there is nothing to report, including when
        // no entry has a logMessage.
        if (entries == null || entries.isEmpty()) {
            return null;
        }

        List<String> messages = new ArrayList<>();
        for (Object entry : entries) {
            // Only Map entries that have a logMessage key are kept; anything else is skipped
            // quietly.
            if (entry instanceof Map) {
                Object msg = ((Map<?, ?>) entry).get("logMessage");
                if (msg != null) {
                    messages.add(msg.toString());
                }
            }
        }

        return messages.isEmpty() ? null : messages.toArray(new String[0]);
    }

    protected static boolean shouldMaximizeBrowser(TestRunnerWebDriver driver) {
        String maximize = driver.getEvalWithTry(EXTRACT_STATIC_TESTCONFIG + ".maximize");
        // JS undefined or null comes back as the text "null"; in that case the launcher's default
        // decides.
        if (maximize.equalsIgnoreCase("null")) {
            maximize = null;
        }

        if (maximize != null) {
            return Boolean.parseBoolean(maximize);
        }

        // A page-level maximize setting takes priority over the launcher setting.
        return ((TestRunnerLauncher) config).shouldMaximizeBrowser();
    }

    protected static boolean shouldUseSeparateBrowser(TestRunnerWebDriver driver) {
        return Boolean.parseBoolean(driver.getEvalWithTry(EXTRACT_STATIC_TESTCONFIG + ".separate"));
    }

    protected static boolean configureBrowserAndWaitForElementPresent(TestRunnerWebDriver driver,
                                                                      String element, int timeoutInSeconds,
                                                                      ShowcaseSpecifier showcase) {

        boolean maximize = shouldMaximizeBrowser(driver);
        // The browser is only resized when its current state differs from the wanted one, so it
        // isn't resized on every test.
        if (driver.getBrowserMaximized() != maximize) {
            driver.setBrowserMaximization(maximize);
        }

        // Start the TestRunner if it hasn't run already
        if (showcase == null || showcase.isSmartGWTRunner()) {
            driver.getEvalWithTry(TESTRUNNER_RUN_TESTS);
        }

        // TestRunner pages only need the results element to exist. Other pages wait until it is
        // clickable, which means it is both displayed and enabled.
        return ShowcaseSpecifier.isTestRunnerBased(showcase) ? driver.waitForElementPresent(element, timeoutInSeconds) : driver.waitForElementClickable(element, timeoutInSeconds);
    }

    public static int getTestTimeout(TestRunnerWebDriver driver, ShowcaseSpecifier showcase) {

        // Non-TestRunner showcases have no testConfig to read, so they use the plain Selenium
        // timeout.
        if (!ShowcaseSpecifier.isTestRunnerBased(showcase)) {
            return config.getSeleniumTimeout();
        }

        int timeout = config.getTestRunnerTimeout();
        // Wait for the TestRunner's testConfig to become available
        if (!driver.waitForJSToSucceed(EXTRACT_TESTRUNNER_OBJECT + ".testConfig != null", 10)) {
            log.error("Attempt to read TestRunner.testConfig timed out. WebDriver will not be able to apply any custom " +
                "test configuration.");
        }
        String testIsDisabled = driver.getEvalWithTry(EXTRACT_STATIC_TESTCONFIG + ".testDisabled");
        // A disabled test is reported as timeout 0, which test() treats as "skip and return null".
        if ("true".equalsIgnoreCase(testIsDisabled)) {
            return 0;
        }
        String testTimeout = driver.getEvalWithTry(EXTRACT_STATIC_TESTCONFIG + ".timeout");
        if (testTimeout == null || "null".equalsIgnoreCase(testTimeout)) {
            return timeout;
        }
        try {
            // The JS testConfig.timeout is in milliseconds and is truncated to whole seconds. It
            // can only raise the configured default, never lower it: "45000" gives 45, which
            // replaces a default of 30 but leaves a default of 60 in place.
            int minTimeout = Integer.parseInt(testTimeout) / 1000;
            if (minTimeout > timeout) {
                timeout = minTimeout;
            }
        } catch (NumberFormatException nfe) {
            // Doesn't matter
        }
        return timeout;
    }

    public static int[] getTestCaseNotificationCounts(TestRunnerWebDriver driver) {
        String rawValue = driver.getEvalWithTry(EXTRACT_TESTRUNNER_OBJECT + ".getTestCaseNotificationCounts()");

        try {
            // Splits on '[', whitespace and commas. Every token must parse as an integer; an empty
            // token or any other non-number makes the whole method return null, so callers get all
            // counts or none.
            String[] values = rawValue.split("[\\[\\s,]");
            int[] counts = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                counts[i] = Integer.parseInt(values[i]);
            }
            return counts;
        } catch (NumberFormatException e) {
        }
        return null;
    }

    public static int getDefaultTestCaseNotificationCount(TestRunnerWebDriver driver) {
        String rawValue = driver.getEvalWithTry(EXTRACT_STATIC_TESTCONFIG + ".notificationCount");
        try {
            return Integer.parseInt(rawValue);
        } catch (NumberFormatException e) {
            log.warn("Unable to parse number from '" + rawValue + "'.  Will return 0", e);
            // Any unparseable value, including "null" from JS, counts as zero notifications.
            return 0;
        }
    }

    public static TestCaseResults test(String url, String browser) {
        TestRunnerWebDriver driver = new TestRunnerWebDriver(browser, config.getHttpBaseURL(null));
        try {
            driver.start();
            // Standalone entry point: it starts its own browser for one URL, always stops it, and
            // never batches.
            return test(new TestSpecifier(url, null), browser, driver, null, false);
        } finally {
            driver.stop();
        }
    }



}
