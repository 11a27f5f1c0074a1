/*
 * Runs browser test batches, gathers their per-test results, stores them and emails how a batch
 * differs from an earlier one. Test runs report through a callback into the static in-memory list,
 * which can then be persisted through TestResultDao. compareBatches fills the shared static
 * counters and the regressions and fixed lists, and the email builders read them. clearTestResults
 * must run between comparisons, because totalTests and passedTests keep adding up and the lists
 * keep growing until it does. setConfiguration must come first, since most paths read the
 * inherited static config, and the batch-run DataSource holds each batch's state letters that
 * steer the emailing.
 */
package com.belvenix.autotest;

import com.belvenix.autotest.model.TestCaseResults;
import com.belvenix.autotest.model.TestResult;
import com.belvenix.base.ISCInit;
import com.belvenix.datasource.DSRequest;
import com.belvenix.log.Logger;
import com.belvenix.mail.MailMessage;
import com.belvenix.mail.TemplatedMailMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Message;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;

public class TestRunner extends ConfiguredBase {

    /**
     * Caps how many batch times lastBatchesForTimestamp scans, together with the history depth.
     * With a history depth of 5, at most 25 entries of the batch-time list are examined.
     */
    private static final int COMMIT_SEARCH_DEPTH = 20;

	private static Logger log = new Logger(TestRunner.class.getName());

    /**
     * Reads TMP_DIR and falls back to "/tmp" when the variable is not set.
     */
    private static String tmpDir = System.getenv("TMP_DIR") != null ? System.getenv("TMP_DIR") : "/tmp";

    /**
     * Counters filled by compareBatches and zeroed by clearTestResults. totalTests and passedTests
     * are incremented, so they keep adding up across comparisons. The two file counts are
     * reassigned on each comparison.
     */
    private static int totalTests = 0;
    private static int passedTests = 0;
    private static int totalTestFiles = 0;
    private static int passedTestFiles = 0;

    /**
     * Both lists hold the newer batch's own TestResult objects, so later edits such as past-result
     * history and detail prefixes show up in the email. clearTestResults swaps in new lists rather
     * than emptying these.
     */
    private static List<TestResult> regressions = new ArrayList<TestResult>();
    private static List<TestResult> fixed = new ArrayList<TestResult>();

    /**
     * Null means in-memory collection is off, and the callbacks then skip adding results.
     * collectLocalResults turns it on. storeToDb in testAll and sendLocalDifferencesEmail both
     * need it to be non-null.
     */
    private static ArrayList<TestResult> localResults = null;

    /**
     * Pairs a batch start time with that batch's results. In the lists built by
     * lastBatchesForTimestamp and sendDifferencesEmailFromBatchTimes, index 0 holds the newer
     * batch.
     */
    public static class BatchResults {

        private Date batchStartTime;
        private List<TestResult> results;

        protected Date getBatchStartTime() {
            return batchStartTime;
        }

        protected List<TestResult> getResults() {
            return results;
        }

        public BatchResults(Date batchStartTime, List<TestResult> results) {
            this.batchStartTime = batchStartTime;
            this.results = results;
        }
    }

    /**
     * Command-line entry point. It initialises the framework, builds the option set, parses the
     * arguments, handles help and then hands control to TestRunnerLauncher together with the
     * driver class.
     */
    public static void main(String[] args) throws Exception {

        ISCInit.go(TestRunner.class.getName());

        CommandLineParser parser = new PosixParser();
        
        Options options = new Options();
        TestRunnerLauncher.addOptions(options);

        // One description is used for two options, with "OPT" replaced in each, so both help texts
        // stay worded the same.
        String details = "Sets the OPT for this batch run; it will be included in any commit to the BatchRun DS and in any email notification";
        
        options.addOption("un", "user-name", true, details.replaceFirst("OPT", "user name"));
        options.addOption("lg", "batch-log", true, details.replaceFirst("OPT", "log message"));
        
        options.addOption("re", "repeat-email", true, "Recipient(s) to email if no fixes or regressions have occurred in batch");
        options.addOption("ms", "mail-subject", true, "Subject line to use for email");
        options.addOption("se", "sender-email", true, "Sender email address to set for all batch reports");

        // The result is assigned back because filterAndAddOptions returns the option set to use.
        // Options added before this call take part in its filtering, and -lp, added after it, does
        // not.
        options = TestRunnerLauncher.filterAndAddOptions(options, DriverConfiguration.class);

        // -lp signals that the log message is piped to stdin instead of being passed with -lg
        options.addOption("lp", "piped-log", false, "Signals that a log message will be piped to stdin " +
                "of the TestRunner process. Message itself used identically to that of -lg option");
        
        // Parse Command Line
        CommandLine line = null;

        // Only a missing required option prints help with the error and returns normally. Other
        // parse exceptions propagate out of main.
        try {
            line = parser.parse(options, args);
        
        } catch (MissingOptionException moe) {
            Utils.outputHelp("[OPT1] [ARG1] [OPT2] [ARG2] ... [PATTERN1] [PATTERN2] ...\n" +
                             "Runs the Java TestRunner Framework using the options provided. " +
                             "If any extra arguments are supplied on the command line without " +
                             "associated options, they are interpreted as regex patterns to " +
                             "match against any test scripts underneath the test script root directory.",
                             options, moe.getMessage());
            return;
        }
        
        // Help prints the usage text and ends the JVM with status 0 before any launch.
        if (line.hasOption("h")) {
            Utils.outputHelp("[OPT1] [ARG1] [OPT2] [ARG2] ... [PATTERN1] [PATTERN2] ...\n" +
                             "Runs the Java TestRunner Framework using the options provided. " +
                             "If any extra arguments are supplied on the command line without " +
                             "associated options, they are interpreted as regex patterns to " +
                             "match against any test scripts underneath the test script root directory.",
                             options);
            System.exit(0);
        }

        TestRunnerLauncher.launch(null, line, 
                                  "[OPT1] [ARG1] [OPT2] [ARG2] ... [PATTERN1] [PATTERN2] ...\n" +
                                  "Runs the Java TestRunner Framework using the options provided. " +
                                  "If any extra arguments are supplied on the command line without " +
                                  "associated options, they are interpreted as regex patterns to " +
                                  "match against any test scripts underneath the test script root directory.", 
                                  options, TestRunnerDriver.class);
    }

    /**
     * Runs a whole batch through the helper chosen by showcase. Each reported test case is turned
     * into entries in localResults, and with storeToDb those entries are then persisted, tagged
     * with showcase and branch.
     */
    protected static void testAll(final Date batchStartTime, String browser, boolean storeToDb, boolean noSelenium, 
                                  boolean noUsualTests, boolean batch, final String showcase, final String branch, String[] scripts) {

        TestRunnerHelper.TestCallback callback = new TestRunnerHelper.TestCallback() {

            public void onTestResults(TestCaseResults testCaseResults) {

                if (testCaseResults.isTimeoutError()) {
                    int timeout = testCaseResults.getTimeoutInSeconds();
                    log.error(testCaseResults.getTestName() + ": test failed due to timeout");
                    
                    if (localResults != null) {
                        TestResult timeoutResult = new TestResult();
                        timeoutResult.setBatchStartTime(batchStartTime);
                        timeoutResult.setResult("timeout");
                        
                        // The partial report is appended straight after "seconds" with no
                        // separator.
                        String testResults = testCaseResults.getPartialReport();
                        
                        
                        String details = "TestCase results have not appeared after " + timeout + 
                                         " seconds" + testResults;
                        timeoutResult.setDetails(details);
                        timeoutResult.setStartTime(testCaseResults.getStartTime());
                        timeoutResult.setEndTime(testCaseResults.getEndTime());
                        timeoutResult.setTestNumber(1);
                        timeoutResult.setTestFile(testCaseResults.getTestName());
                        localResults.add(timeoutResult);
                    }
                    
                } else if (testCaseResults.getUnparsableResponse() != null) {
                    log.error(testCaseResults.getTestName() + ": test response incorrect:\n" +
                              testCaseResults.getUnparsableResponse());
                  
                    if (localResults != null) {
                        TestResult unparseableResult = new TestResult();
                        unparseableResult.setBatchStartTime(batchStartTime);
                        unparseableResult.setResult("failure");
                        unparseableResult.setDetails("TestCase results contains unparseable data.");
                        unparseableResult.setStartTime(testCaseResults.getStartTime());
                        unparseableResult.setEndTime(testCaseResults.getEndTime());
                        unparseableResult.setTestNumber(1);
                        unparseableResult.setTestFile(testCaseResults.getTestName());
                        localResults.add(unparseableResult);
                    }
                    
                } else if (testCaseResults.getSeleniumError() != null) {
                    log.error(testCaseResults.getTestName() + ": Selenium exception reported:\n" +
                              testCaseResults.getSeleniumError());
                  
                    if (localResults != null) {
                        TestResult errorResult = new TestResult();
                        errorResult.setBatchStartTime(batchStartTime);
                        errorResult.setResult("failure");
                        errorResult.setDetails("Selenium error:\n" + 
                                         testCaseResults.getSeleniumError());
                        errorResult.setStartTime(testCaseResults.getStartTime());
                        errorResult.setEndTime(testCaseResults.getEndTime());
                        
                        errorResult.setTestNumber(1);
                        errorResult.setTestFile(testCaseResults.getTestName());
                        localResults.add(errorResult);
                    }
                    
                } else {

                    // A normal case logs each result at info when it succeeded and at error
                    // otherwise. Each result is then added as it is.
                    log.info("results for " + testCaseResults.getTestName() + ":");
                    
                    for (TestResult tr : testCaseResults.getTestResults()) {

                        if ("success".equals(tr.getResult())) {
                            log.info("success:" + tr.getDetails());
                        } else {
                            log.error("error:" + tr.getDetails());
                        }

                        // Save results in the in-memory list when local collection is enabled
                        if (localResults != null) {
                            // Tag the result with the batch start time
                            tr.setBatchStartTime(batchStartTime);
                            localResults.add(tr);
                        }
                    }
                }
            }
        };

        // A null showcase means the plain test-script run. Otherwise the specifier chooses between
        // the SmartGWT runner, which gets neither the Selenium flag nor the usual-tests flag, and
        // the showcase helper.
        if (showcase == null) {         

            TestRunnerHelper.testAll(browser, !noSelenium, !noUsualTests, scripts, batch, callback);

        } else {
            ShowcaseSpecifier specifier = new ShowcaseSpecifier(showcase);
            
            if (specifier.isSmartGWTRunner())
                SgwtRunnerHelper.testAll(browser, scripts, specifier, callback);
            else
                TestShowcaseHelper.testAll(browser, !noSelenium, !noUsualTests, scripts, specifier, callback);
        }
        
        // Iterates localResults, so collectLocalResults must have run first. A null list throws
        // inside the try and is only logged. One try wraps the whole loop, so the first failing
        // add stops every remaining result from being stored. Showcase and branch are written onto
        // the in-memory result before the copy is built.
        if (storeToDb) {

            try {
                for (TestResult tr : localResults) {
                    tr.setShowcase(showcase);
                    tr.setBranch(branch);
                    TestResultDao.add(new TestResult(tr, true));
                }
            } catch (Exception e) {
                log.error("unable to persist test results", e);
            }
        }
    }

    /**
     * Tests a single URL. On a timeout it only logs and records nothing.
     */
    protected static void testUrl(Date batchStartTime, String url, String browser, boolean storeToDb) {
        log.info("testing " + url);
        TestCaseResults results = TestRunnerHelper.test(url, browser);

        if (results.isTimeoutError()) {
            log.error("test failed due timeout");
            
        } else {

            for (TestResult tr : results.getTestResults()) {

                if ("success".equals(tr.getResult())) {
                    log.info("success:" + tr.getDetails());
                } else {
                    log.error("error:" + tr.getDetails());
                }

                // storeToDb takes priority. When it is set, results go to the DAO and not to
                // localResults. Each result has its own try, so one failed store does not stop the
                // rest.
                if (storeToDb || localResults != null) {
                    try {

                        // Tag the result with the batch start time
                        tr.setBatchStartTime(batchStartTime);
                        
                        if (storeToDb) 
                            TestResultDao.add(tr);
                        else 
                            localResults.add(tr);
                        
                    } catch (Exception e) {
                        log.error("unable to persist test results", e);
                    }
                }
            }
        }
    }

    /**
     * The modified-file list is taken from the commit log only when parseLog is set, and is an
     * empty string otherwise.
     */
    protected static void createBatchRunRecord(Date batchStartTime, String batchLog,
                                               String user, String branch, boolean parseLog) throws Exception {

        BatchRunDao.add(batchStartTime, user, null, branch, 
                        parseLog ? Utils.getModifiedFilesFromCommitSpam(batchLog) : "", batchLog);
    }

    /**
     * The batch is identified by its start time alone.
     */
    protected static void completeBatchRunRecord(Date batchStartTime) throws Exception {

        BatchRunDao.setBatchEndTime(batchStartTime);
    }

    /**
     * Compares the in-memory results with one stored batch chosen for timestamp, then mails the
     * outcome. When no stored batch is found it compares with an empty list. Every failing local
     * test then becomes a regression, because its older root result is null, not "timeout".
     */
    protected static void sendLocalDifferencesEmail(String alertEmail, String repeatEmail,
                                                    String ccEmail, String timestamp, 
                                                    String showcase, String branch) throws Exception {

        // Asks for one batch. A null timestamp takes the first scanned batch that has results, and
        // a given one takes the stored batch closest in time.
        List<BatchResults> lastBatches = lastBatchesForTimestamp(timestamp, showcase, branch, 1);

        boolean firstBatchFound = lastBatches.size() > 0;
        List<TestResult> firstBatch;
        
        if (firstBatchFound)
            firstBatch = lastBatches.get(0).getResults();
        else
            firstBatch = new ArrayList<TestResult>();

        TestRunner.compareBatches(localResults, firstBatch);

        TemplatedMailMessage msg = new TemplatedMailMessage();

        // Decides whether the alert address or the repeat address receives the mail.
        boolean important = (fixed.size() > 0 || regressions.size() > 0);
        
        // With no usable recipient nothing is sent. The comparison has still updated the shared
        // counters and lists.
        if (!addEmailRecipients(msg, alertEmail, repeatEmail, ccEmail, important))
            return;

        setEmailSubjectAndFromField(msg, "Local", showcase, firstBatchFound, null, null, null, null);
        msg.addHeader("Content-Type", "text/html");

        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("fixed", fixed);
        dataMap.put("regression", regressions);

        // Per-test counts are added only when a test file holds several tests. File counts are
        // always included.
        if (hasMultipleTestsPerFile(showcase)) {
            dataMap.put("totalTests", totalTests);
            dataMap.put("passedTests", passedTests);
        }

        dataMap.put("totalTestFiles", totalTestFiles);
        dataMap.put("passedTestFiles", passedTestFiles);
        dataMap.put("firstBatchFound", firstBatchFound);
        msg.setContextMap(dataMap);

        // The same map is set as context and also passed to buildMessage, with the configured
        // template.
        String mailTemplate = config.getMailTemplate();
        msg.setTemplateFile(mailTemplate);
        msg.buildMessage(dataMap, mailTemplate);

        // A failed send is logged and printed but not rethrown, so callers carry on as if it were
        // sent.
        try {
            msg.send();
        } catch (Exception e) {
            log.warn(e);
            e.printStackTrace();
        }
    }

    /**
     * Needs at least two batches, newest at index 0 and the older one at index 1. With fewer it
     * does nothing. Its comparison adds to the shared static state, so callers clear that state
     * between uses.
     */
    private static void sendDifferencesEmailInternal(String alertEmail, String repeatEmail,
    												 String ccEmail, List<BatchResults> batchesToCompare, 
                                                     String user, String batchLog,
                                                     String cvsDate, String showcase, 
                                                     String branch, String newState) throws Exception {

        // config must be a TestRunnerLauncher, or this cast throws.
        TestRunnerLauncher launcher = (TestRunnerLauncher)config;
        
        log.info("email targets: " + alertEmail + ", " + repeatEmail + ", " + ccEmail);

        if (batchesToCompare.size() > 1) {
            BatchResults newBatch = batchesToCompare.get(0);
            BatchResults oldBatch = batchesToCompare.get(1);
    
            TestRunner.compareBatches(newBatch.getResults(), oldBatch.getResults());

            int nHistoricalResults = config.getHistoryDepth();
            // History is looked up only when something changed and the configured depth is
            // positive. It is counted from the older batch's start time.
            if ((regressions.size() > 0 || fixed.size() > 0) && nHistoricalResults > 0)
                addHistoryForChanges(oldBatch.getBatchStartTime(), showcase, branch, nHistoricalResults);
    
            TemplatedMailMessage msg = new TemplatedMailMessage();

            boolean important = (fixed.size() > 0 || regressions.size() > 0);

            if (!addEmailRecipients(msg, alertEmail, repeatEmail, ccEmail, important))
                return;
            
            Date newBatchStartTime = newBatch.getBatchStartTime();
            setEmailSubjectAndFromField(msg, "Auto", showcase, true, 
                                        user, newBatchStartTime,
                                        launcher.extractCommitMessage(batchLog), branch);
            
            msg.addHeader("Content-Type", "text/html");

            Map<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put("fixed", fixed);
            dataMap.put("regression", regressions);
            
            // "R!" is the state written on the best-effort path in validateCommitRecord. The flag
            // marks that the comparison was not against the direct predecessor.
            if (important && "R!".equalsIgnoreCase(newState))
                dataMap.put("bestEffortDiff", true);

            // When the log can be parsed it is treated as a commit mail. CVS mail is split just
            // after its first "<body>" tag, so "<html><body>x" gives the header "<html><body>" and
            // the footer "x". Any other log becomes the footer with "SVN" as the name.
            if (config.canParseLog()) {
            
                String cvsSpamHeader, cvsSpamFooter;
                if (Utils.isCvsSpam(batchLog)) {
                    int bodyIndex = batchLog.indexOf("<body>") + "<body>".length();
                    cvsSpamHeader = batchLog.substring(0, bodyIndex);
                    cvsSpamFooter = batchLog.substring(bodyIndex);
            
                    dataMap.put("cvsSpamHeader", cvsSpamHeader); 
                    dataMap.put("cvsSpamFooter", cvsSpamFooter); 
                    dataMap.put("rcsName", "CVS");
            
                } else { 
                    dataMap.put("cvsSpamFooter", batchLog); 
                    dataMap.put("rcsName", "SVN");
                }
    
                dataMap.put("cvsCommitDate", cvsDate);
            } else {
                dataMap.put("batchLog", batchLog);
            }

            if (hasMultipleTestsPerFile(showcase)) {
                dataMap.put("totalTests", totalTests);
                dataMap.put("passedTests", passedTests);
            }

            dataMap.put("firstBatchFound", true);

            dataMap.put("totalTestFiles", totalTestFiles);
            dataMap.put("passedTestFiles", passedTestFiles);
            
            // The start time is given both formatted and in milliseconds, with the showcase in
            // URL-parameter form, so the template can build links and labels.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dataMap.put("batchStartTime", dateFormat.format(newBatch.getBatchStartTime()));
            dataMap.put("branch", branch);
            dataMap.put("batchMillis", newBatch.getBatchStartTime().getTime());
            dataMap.put("showcase", ShowcaseSpecifier.getShowcaseAsUrlParameter(showcase));

            msg.setContextMap(dataMap);

            String mailTemplate = config.getMailTemplate();
            msg.setTemplateFile(mailTemplate);
            msg.buildMessage(dataMap, mailTemplate);

            try {
                msg.send();
            } catch (Exception e) {
                log.warn(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads two stored batches, mails their differences and then writes newState onto the newer
     * batch. If either batch has no results, it logs and returns before the state changes. Send
     * failures are swallowed further down, so the state is still written after a failed send.
     * Other exceptions skip it.
     */
    protected static void sendDifferencesEmailFromBatchTimes(final String user, 
                                                             final String alertEmail,
                                                             final Date batchStartTimeNew, 
                                                             final Date batchStartTimeOld,
                                                             final String cvsSpam, 
                                                             final String cvsDate, final String showcase, 
                                                             final String branch, 
                                                             final String newState) throws Exception {

        final List<TestResult> newTests = TestResultDao.getTestsForBatch(batchStartTimeNew, showcase, branch);
        final List<TestResult> oldTests = TestResultDao.getTestsForBatch(batchStartTimeOld, showcase, branch);

        if (oldTests == null || oldTests.size() == 0) {
            log.error("Older test results can't be found for " + batchStartTimeOld + ", showcase " + showcase + ", branch " + branch + "!");
            return;
        }
        
        if (newTests == null || newTests.size() == 0) {
            log.error("Newer test results can't be found for " + batchStartTimeNew + ", showcase " + showcase + ", branch " + branch + "!");
            return;
        }

        TestRunnerLauncher launcher = (TestRunnerLauncher)config;

        // Recipients are the given alert address, the user's own address as the repeat address and
        // the launcher's CC. The anonymous list puts the newer batch first and the older one
        // second, as sendDifferencesEmailInternal expects.
        sendDifferencesEmailInternal(alertEmail, launcher.getEmailForUser(user), 
        							 launcher.getCcEmail(), new ArrayList<BatchResults>() {
        								{
        									add(new BatchResults(batchStartTimeNew, newTests));
        									add(new BatchResults(batchStartTimeOld, oldTests));
        								}
        							 }, user, cvsSpam, cvsDate, showcase, branch, newState);
            
        BatchRunDao.setState(batchStartTimeNew, showcase, newState);
        log.info("Changed the state of batch " + batchStartTimeNew + " to " + newState);
    }

    /**
     * Without AWS it compares the two latest batches for timestamp. On AWS the current batch must
     * be in state "t". It is compared with its branch predecessor and marked "r". Then the shared
     * state is cleared and the current batch is compared as the older side against its successor,
     * which is marked "R".
     */
    protected static void sendDifferencesEmail(String alertEmail, String repeatEmail,
    										   String ccEmail, String user, String timestamp,
                                               String batchLog, String cvsDate, 
                                               String showcase, String branch, Date batchStartTime,
                                               boolean onAwsServer) throws Exception {

        if (!onAwsServer) {

            List<BatchResults> lastBatches = lastBatchesForTimestamp(timestamp, showcase, branch, 2);
            sendDifferencesEmailInternal(alertEmail, repeatEmail, ccEmail, lastBatches, 
                                         user, batchLog, cvsDate, showcase, branch, null);
        } else {
            
            log.info("Beginning sendDifferencesEmail processing for batch " + batchStartTime);

            // First, make sure the entry in the DS is in the expected state
            BatchRunDao.assertState(batchStartTime, showcase, "t");
            
            // Second, try to send a differences email against our predecessor batch on this branch
            Date predecessorBatchTime = BatchRunDao.getPredecessorBatchStartTime(batchStartTime, branch);
            // A batch with no predecessor on its branch is treated as an inconsistent table and
            // aborts the whole processing.
            if (predecessorBatchTime == null)
                throw new InconsistentBatchRunTableException("No predecessor found for "
                        + batchStartTime + ", branch " + branch);
            String predecessorState = BatchRunDao.getState(predecessorBatchTime, showcase);
            log.info("Predecessor for batch " + batchStartTime + ", batch " + predecessorBatchTime + " has state " + predecessorState);
            
            // The pattern's i flag lets the predecessor state be T or R in either letter case.
            if (Utils.matchRegExp("/T|R/i", predecessorState)) {
                sendDifferencesEmailFromBatchTimes(user, alertEmail, batchStartTime, 
                                                   predecessorBatchTime, batchLog, 
                                                   cvsDate, showcase, branch, "r");
                
                log.info("Attempted to send differences email for batches " + batchStartTime + 
                         " (current) and " + predecessorBatchTime + " (predecessor)");
            } else {
                    
                log.info("Predecessor batch " + predecessorBatchTime + " current state doesn't " +
                         "permit us to send out a differences email");
            }
            
            // Finally, clear the stored test results so we can generate a true comparison
            // against our successor batch and send a reverse differences email, if there's
            // a successor
            TestRunner.clearTestResults();
                    
            // The successor's own user, address, commit log and date come from its instance
            // properties. Unlike the predecessor check, its state must equal "T" exactly, with
            // case sensitivity. Missing properties or a null state skip the reverse email.
            Date successorBatchTime = BatchRunDao.getSuccessorBatchStartTime(batchStartTime, branch);
            if (successorBatchTime != null) {
                    
                TestRunnerLauncher.InstanceProperties properties =
                        TestRunnerLauncher.getInstanceProperties(successorBatchTime, true);
                if (properties != null) {
        
                    String successorState = BatchRunDao.getState(properties.instanceBatchTime, showcase);
                    log.info("The successor batch " + successorBatchTime + " has state " + successorState);
                    
                    if (successorState != null && successorState.equals("T")) {
                        sendDifferencesEmailFromBatchTimes(properties.instanceUsername, properties.instanceEmail, 
                                                           properties.instanceBatchTime, batchStartTime, 
                                                           properties.instanceCvsSpam, properties.instanceCvsDate, 
                                                           showcase, branch, "R");
                        
                        log.info("Attempted to send differences email for batches " + successorBatchTime + 
                                 " (successor) and " + batchStartTime + " (current)");
                    }
                }
            }
            
            log.info("Completed sendDifferencesEmail processing for batch " + batchStartTime);
        }
    }

    /**
     * Sends the differences email from an earlier batch to the current one when the earlier batch
     * is in a T or R state and the current batch's instance properties exist. On success the
     * current batch gets validatedState. The state is read again at the end, so the caller sees
     * the update. If the email was skipped, for example because a batch had no results, the state
     * stays as it was.
     */
    protected static String reportAndValidateBatch(Date currentBatchStartTime,
                                                   Date earlierBatchStartTime,
                                                   String showcase, 
                                                   String branch, 
                                                   String validatedState,
                                                   String validatedMessage,
                                                   String earlierBatchType) throws Exception {
 
        if (earlierBatchStartTime != null) {
            String earlierState = BatchRunDao.getState(earlierBatchStartTime, showcase);
            if (Utils.matchRegExp("/T|R/i", earlierState)) {
            
            	TestRunnerLauncher.InstanceProperties properties =
            	        TestRunnerLauncher.getInstanceProperties(currentBatchStartTime, false);
                                
                if (properties != null) {
                    sendDifferencesEmailFromBatchTimes(properties.instanceUsername, properties.instanceEmail, 
                                                       currentBatchStartTime, earlierBatchStartTime, 
                                                       properties.instanceCvsSpam, properties.instanceCvsDate, 
                                                       showcase, branch, validatedState);
                    log.info("Attempted to send failsafe " + validatedMessage + " for batches " +
                                currentBatchStartTime + " (current) and " + earlierBatchStartTime + 
                                " " + earlierBatchType);        		                
                }
            }
        }    

        return BatchRunDao.getState(currentBatchStartTime, showcase);
    }
    
    /**
     * Runs once per batch. For each valid showcase still in state "T" it first tries the
     * predecessor ("R") and then the latest passing earlier batch ("R!"). Showcases that still did
     * not report are collected into an HTML report.
     */
    protected static void validateCommitRecord(Date batchStartTime, String branch) throws Exception {

        // If commit record is already validated, or this isn't an approved branch, do nothing
        if (BatchRunDao.isBatchValidated(batchStartTime) || 
               !TestRunnerLauncher.isBranchApproved(branch))
            return;

        // Can be null. reportAndValidateBatch then skips step 1, and the step 2 fallback is still
        // tried.
        Date predecessorBatchTime = BatchRunDao.getPredecessorBatchStartTime(batchStartTime, branch);
                    
        String failsafeReport = "";

        List<String> showcases = ShowcaseSpecifier.getValidShowcases(branch, batchStartTime);
        log.info("Beginning validateCommitRecord for batch " + batchStartTime);

        // For each showcase, try to send any missing differences email and
        // build up a short message describing how the batch completed
        for (int i = 0; i < showcases.size(); i++) {
            
        	String showcase = showcases.get(i);
        	String showcaseName = ShowcaseSpecifier.getPrintableShowcaseDescription(showcase);

            // A null state here means the showcase has no record for this batch, and it is
            // reported as "never launched".
            String state = BatchRunDao.getState(batchStartTime, showcase);
            
            // Step 1 - try to send a differences email against the predecessor batch
            if ("T".equalsIgnoreCase(state)) {
            	// Step 2 checks the state returned here, so a successful step 1 turns it off.
            	state = reportAndValidateBatch(batchStartTime, predecessorBatchTime,
            								   showcase, branch, "R", "differences email", "(predecessor)");
            }

            // Step 2 - if we must, try to send a best-effort differences email from 
            //      the current batch to the latest comparable predecessor batch
            if ("T".equalsIgnoreCase(state)) {
                Date latestComparableBatchTime = BatchRunDao.getLatestPassingBatchStartTime(batchStartTime, showcase, branch, null);
                
        		state = reportAndValidateBatch(batchStartTime, latestComparableBatchTime,
						   				       showcase, branch, "R!", "best-effort differences email", "(earlier)");
            }
            
        	// Each problem adds one line ending in "<br>". A showcase whose state is null, for
        	// example, adds "<name> never launched<br>".
        	if (state == null) 
        		failsafeReport += showcaseName + " never launched" + "<br>";
        	else if ("L".equalsIgnoreCase(state)) 
        		failsafeReport += showcaseName + " failed before completion" + "<br>";
        	else if ("T".equalsIgnoreCase(state))
        		failsafeReport += showcaseName + " did not report test result differences" + "<br>";

            // Remove any test results we may have stashed in memory
            TestRunner.clearTestResults();
        }

        // Runs after the loop whether or not anything was reported.
        BatchRunDao.updateBatchStatus(batchStartTime, "awsCrash", true);
            
        // Wait until all showcases are processed before reporting
        if (failsafeReport.length() > 0) {
       
            String currentInstanceId = BatchRunDao.getAwsInstanceId(batchStartTime);
            String predecessorInstanceId = BatchRunDao.getAwsInstanceId(predecessorBatchTime);

            log.info("Sending a report of commit record for batch " + batchStartTime);
            // The whole report is passed to the script as a single argument. String.valueOf turns
            // a null instance ID into the text "null". Runtime.exec starts the process without
            // waiting for it.
            Runtime.getRuntime().exec(new String[] {
                                      "reportCommitDebug.sh",
                                      failsafeReport,
                                      String.valueOf(currentInstanceId),
                                      String.valueOf(predecessorInstanceId)});
        } 

        log.info("Completed validateCommitRecord for batch " + batchStartTime);
    }

    /**
     * The camel-case name of a suite, as the batch-run DataSource's "<name>State" columns use it:
     * "smartClient" for smartclient, "dotTest" for the plain run (null).
     */
    protected static String getSuiteNameAsCamelCase(String suiteName) {
        return suiteName == null ? "dotTest" : ShowcaseSpecifier.getShowcaseAsCamelCase(suiteName, suiteName);
    }

    /**
     * Replaces any earlier list with an empty one, so results collected before are dropped.
     */
    protected static void collectLocalResults() {
        localResults = new ArrayList<TestResult>();
    }

    private static Map<String, TestResult> processBatch(List<TestResult> firstBatch) {
        Map<String, TestResult> result = new HashMap<String, TestResult>();

        for (TestResult testResult : firstBatch) 
            result.put(testResult.getTestFile() + "_" + testResult.getTestNumber(), testResult);

        return result;
    }

    /**
     *  Utility method to pick out the result of a root test (test number 1).  This is used, in
     *  the case of a new test, to see if it failed because the root test was already broken, or
     *  if something in the test per se failed
     *
     *  @param  results  Map of tests and their results, as returned by processBatch
     *  @param  testFile File name of the test for which you want the root result
     *  
     *  @return The result field of the root test.  If no root test was found, or no corresponding
     *           entry was available for the test file, returns null
     */
    private static String getRootResult(Map<String, TestResult> results, String testFile) {


        if (results != null && testFile != null) {
            TestResult root = results.get(testFile + "_1");
            
            if (root != null)
                return root.getResult();
        }

        return null;
    }

    /**
     * The timestamp must use the pattern "yyyy-MM-dd HH:mm:ss", or the ParseException propagates.
     * A null timestamp stays null.
     */
    private static List<BatchResults> lastBatchesForTimestamp(String timestamp, String showcase,
                                                               String branch, int nRequired)
                                                               throws Exception {

        Date targetBatch = timestamp == null ? null :
                                               new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                               .parse(timestamp);

        return lastBatchesForTimestamp(targetBatch, showcase, branch, nRequired);
    }

    /**
     * Uses one of two strategies. With no target, or when more than two batches are wanted
     * (history), it walks the batch-time list, skipping times later than the target. Otherwise it
     * looks among the last stored batch times for the one closest to the target.
     */
    private static List<BatchResults> lastBatchesForTimestamp(Date targetBatch, 
                                                              String showcase, String branch,
                                                              int nRequired) throws Exception {

        List<BatchResults> lastBatches = new ArrayList<BatchResults>();

        if (targetBatch == null || nRequired > 2) {

            log.info("looking for last batch with " + config.getBatchRunDS() + " record");

            List<Date> commits = BatchRunDao.getBatchTimes(branch, null);
            // The scan stops at the cap or once nRequired batches are found, whichever comes
            // first.
            int nCommitsToSearch = Math.min(commits.size(), COMMIT_SEARCH_DEPTH + 
                                            config.getHistoryDepth());

            for (int i = 0; i < nCommitsToSearch && lastBatches.size() < nRequired; i++) {

                Date batchStartTime = commits.get(i);

                // A time counts when it is not later than the target. With no target, every time
                // counts.
                if (targetBatch == null || targetBatch.compareTo(batchStartTime) >= 0) {

                    List<TestResult> results = TestResultDao.getTestsForBatch(batchStartTime, 
                                                                              showcase, branch);

                    if (results.size() > 0 || targetBatch != null) {
							// Batches without results are kept only when a target batch was given
						lastBatches.add(new BatchResults(batchStartTime, results));
					}
                }
            }
        } else {

            log.info("looking for batch created at " + targetBatch);

            List<Date> batchTimes = TestResultDao.getLastBatchesTime(showcase, branch);

            // If fewer stored times exist than required, the result list is empty.
            if (batchTimes.size() >= nRequired) {
                
                int startIndex = 0;
    
                // For a pair, index 0 of the stored times is taken as the newer batch and skipped
                // in the closeness search.
                if (nRequired > 1) { // Two batches required - the latest one comes first
                    
                    Date last = batchTimes.get(0);
                    lastBatches.add(new BatchResults(last, 
                                                     TestResultDao.getTestsForBatch(last, showcase, 
                                                                                    branch)));
                    startIndex++;                    
                }
                
                // Pick the remaining batch closest in time to the target
                Date closest = null;
                // The strict comparison keeps the earliest index on ties. With a target of 100 ms
                // and times [300, 90, 120], a single batch gives 90, since 10 beats 200 and 20
                // does not beat 10. A pair gives 300 and then 90.
                for (int i = startIndex; i < batchTimes.size(); i++) {
    
                    Date bt = batchTimes.get(i);
    
                    if (closest == null ||
                        Math.abs(targetBatch.getTime() - closest.getTime()) > 
                        Math.abs(targetBatch.getTime() - bt.getTime())) {
        
                        closest = bt;
                    }
                }
    
                lastBatches.add(new BatchResults(closest, 
                                                 TestResultDao.getTestsForBatch(closest, showcase, 
                                                                                branch)));
            }
        }

        return lastBatches;
    }

    /**
     * For each changed test, records its result in up to nBatches historical batches, starting
     * from batchStartTime. Each batch adds either a coloured link or a placeholder flag.
     * setPastResults is then called on every change.
     */
    private static void addHistoryForChanges(Date batchStartTime, String showcase,
                                             String branch, int nBatches) throws Exception {
        
        List<BatchResults> historicalBatches = lastBatchesForTimestamp(batchStartTime, showcase, 
                                                                       branch, nBatches);

        List<TestResult> changes = ListUtils.union(regressions, fixed);
        // The map values are the change objects themselves, so addPastResult changes the same
        // entries that the email lists hold.
        Map<String, TestResult> changeMap = processBatch(changes);

        for (int i = 0; i < historicalBatches.size(); i++) {
            
            BatchResults currentBatch = historicalBatches.get(i);
            // Starts each batch with every change still unmatched. Matches are removed, so only
            // changes missing from this batch get a flag.
            Set<TestResult> currentChanges = new HashSet<TestResult>(changes);
            Date currentBatchStartTime = currentBatch.getBatchStartTime();
            for (TestResult testResult : currentBatch.getResults()) {

                String testFile = testResult.getTestFile();
                String key = testFile + "_" + testResult.getTestNumber();

                TestResult change = changeMap.get(key);
                if (change != null) {

                    String result = testResult.getResult();
                    // The link is green when the past result was "success" and red otherwise.
                    change.addPastResult(result, 
                                         Utils.linkify(branch, currentBatchStartTime, showcase,
                                                       testFile, false, 
                                                       "success".equals(result) ? "green" : "red"));
                    currentChanges.remove(change);
                }
            }

			// Changes with no result in this historical batch get a placeholder flag:
			// "?" if the batch neither reported differences nor has a completion status,
			// "-" otherwise
            for (Iterator<TestResult> iter = currentChanges.iterator(); iter.hasNext();) {              
                TestResult testResult = iter.next();
                // State and completion status are read again for each unmatched change, though
                // they are the same for the whole batch.
                String state = BatchRunDao.getState(currentBatchStartTime, showcase);                
                String status = BatchRunDao.getBatchProperty(currentBatchStartTime,
                														"completionStatus");
                String flag = (!Utils.matchRegExp("/T|R/i", state) && status == null) ? "?" : "-";
                testResult.addPastResult(flag, null);
            }

        }

        for (TestResult testResult : changes) 
            testResult.setPastResults();
    }

    // log differences, and also build up regressions and fixed
    protected static void compareBatches(List<TestResult> firstBatch, List<TestResult> secondBatch) {

        Map<String, TestResult> secondBatchTests = processBatch(secondBatch);

        // Starts with every file in the newer batch and removes any file that has a non-success
        // result. If a.js has results success and failure and b.js has only success, then
        // totalTestFiles is 2 and passedTestFiles is 1.
        Set<String> passedTestFileSet = new HashSet<String>();

        for (TestResult test : firstBatch) {
            passedTestFileSet.add(test.getTestFile());
        }

        totalTestFiles = passedTestFileSet.size();

        // Sorts the caller's list in place by file and then by test number, so fixed and
        // regressions come out in that order. When localResults is passed, it is reordered as
        // well.
        Collections.sort(firstBatch, new Comparator() {

                                         public int compare(Object object1, Object object2) {

                                             TestResult testResult1 = (TestResult)object1;
                                             TestResult testResult2 = (TestResult)object2;

                                             if (testResult1.getTestFile().equals(testResult2.getTestFile()))
                                                 return testResult1.getTestNumber() - testResult2.getTestNumber();
                                             else
                                                 return testResult1.getTestFile().compareTo(testResult2.getTestFile());
                                         }
                                     });

        for (TestResult first : firstBatch) {

            // Incremented rather than reset, so repeated comparisons without clearTestResults add
            // to the earlier totals.
            totalTests++;

            String testName = first.getTestFile() + "_" + first.getTestNumber();
            TestResult second = secondBatchTests.get(testName);

            if (first != null && "success".equals(first.getResult())) 
                passedTests++;
            else
                passedTestFileSet.remove(first.getTestFile());

            if (first != null) {

                if (second != null) {

                    // Fixed means success now but not before. A regression means not success now
                    // but success before. Results equal on both sides add nothing.
                    if ("success".equals(first.getResult()) && 
                        !"success".equals(second.getResult())) {

                        fixed.add(first);

                        log.info("fixed: " + first.getTestFile() + "#" + first.getTestNumber());

                    } else if (!"success".equals(first.getResult()) && 
                               "success".equals(second.getResult())) {

                        regressions.add(first);

                        log.info("regression: " + first.getTestFile() + "#" + first.getTestNumber());
                    }
                } else {

                    if (!"success".equals(first.getResult())) {
                       
						// A new failing test is reported as a regression unless its root test
						// timed out in the older batch; it is marked with a note in the details
                        String secondRootResult = getRootResult(secondBatchTests, first.getTestFile());
                        if (!"timeout".equals(secondRootResult)) {

                            regressions.add(first);
                            log.info("first run failure: " + first.getTestFile()
									 + "#" + first.getTestNumber());

                            // The prefix is written into the newer batch's own object, and so it
                            // also appears in localResults when that list was compared.
                            String oldDetails = first.getDetails();
                            String newDetails = "***Initial Failure of New Test***";

                            if (oldDetails != null) {
                                newDetails += ": " + oldDetails;
                            }

                            first.setDetails(newDetails);
                        }
                    }
                }
            }
        }

        passedTestFiles = passedTestFileSet.size();
    }

    /**
     * Builds the subject from the configured text or from Utils, which also sets the sender. A
     * configured subject takes the sender from the launcher. Change counts follow only when a
     * comparison batch was found, then the checking-in user and the first line of the commit
     * message. When log parsing is on, a bracketed "<instanceId> [<time>] passed/total" file
     * summary ends it.
     */
    private static void setEmailSubjectAndFromField(MailMessage msg, String mode, String showcase,
    		 										boolean foundCommit, String user, Date batchStartTime,
                                                    String commitMessage, String branch) {

        String subject = config.getMailSubject();

        if (subject == null) 
            subject = Utils.getSubjectBaseAndSetFromFieldForEmail(msg, mode, showcase, branch);
        else 
            msg.setFrom(((TestRunnerLauncher)config).getSenderEmail());

        StringBuilder builder = new StringBuilder(subject);

        if (foundCommit) {

            // Two regressions and one fix add "2 regressions 1 fixed ", and no changes at all adds
            // "no changes ".
            if (regressions.size() > 1)
                builder.append(regressions.size()).append(" regressions ");
            else if (regressions.size() == 1)
                builder.append("1 regression ");

            if (fixed.size() > 0)
                builder.append(fixed.size()).append(" fixed ");

            if (regressions.size() == 0 && fixed.size() == 0) 
                builder.append("no changes ");
        }

        if (user != null)
            builder.append("on checkin by ").append(user);

        if (commitMessage != null) {

            // Cut only when the newline comes after the first character, so a message that starts
            // with a newline is kept whole.
            int fLineEnd = commitMessage.indexOf("\n");

            if (fLineEnd > 0)
                commitMessage = commitMessage.substring(0, fLineEnd);            

            builder.append(" \"").append(commitMessage).append("\"");
        }

        if (config.canParseLog()) {

            String summary = passedTestFiles + "/" + totalTestFiles;

            if (batchStartTime != null) {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                summary = dateFormat.format(batchStartTime) + " " + summary;
            }
            
            try {
                
                String instanceId = null;
                
                // Local mode takes "local" as the ID and is called with a null start time, so the
                // summary reads like " [local 8/10]".
                if ("Local".equals(mode)) {
                    instanceId = "local";
                    
                } else {
                    // Fetches the batch-run record by start time to get its instanceId. Any
                    // failure is logged, and the summary then has no ID prefix.
                    DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "fetch");
                    dsReq.setCriteria("batchStartTime", batchStartTime);
                    Map sourceCommit = dsReq.execute().getDataMap();
                    instanceId = (String)sourceCommit.get("instanceId");
                }
                
                summary = instanceId + " " + summary;
                
            } catch (Exception shouldNotHappen) {
                log.error("Unable to obtain instanceId for batchStartTime: " + 
                          batchStartTime.toString());
            }
                
            builder.append(" [" + summary + "]");
        }
        
        msg.setSubject(builder.toString());
    }

    /**
     * A missing alert or repeat address is filled from the other. A null alert with repeat "x"
     * gives "x" for both. An empty or "." address means no mail, and false is returned. A
     * non-empty CC is added as well.
     */
    private static boolean addEmailRecipients(TemplatedMailMessage msg, 
    										  String alertEmail, String repeatEmail,
                                              String ccEmail, boolean resultsChanged) {

        if (alertEmail == null) 
            alertEmail = repeatEmail;
        else if (repeatEmail == null)
            repeatEmail = alertEmail;

        String toEmail = resultsChanged ? alertEmail : repeatEmail;
        
        if (StringUtils.isEmpty(toEmail) || ".".equals(toEmail)) { 
                    
            log.warn("email enabled, but no valid to address was available for this batch run, " +
                        "based on your configuration - no email sent");

            return false;
        } 

        msg.addRecipients(toEmail, Message.RecipientType.TO);

		// Add the CC address
        if ((ccEmail != null) && !StringUtils.isEmpty(ccEmail)) 
            msg.addRecipients(ccEmail, Message.RecipientType.CC);
        

        return true;
    }

    /**
     * The plain run counts tests per file unless usual tests are turned off. A showcase does so
     * only when it uses the SmartGWT runner.
     */
    private static boolean hasMultipleTestsPerFile(String showcase) {

        TestRunnerLauncher launcher = (TestRunnerLauncher)config;
        
        if (showcase == null)
            return !launcher.noUsualTests();
        
        return new ShowcaseSpecifier(showcase).isSmartGWTRunner();
    }

    /**
     * Resets the comparison state but leaves localResults alone. The lists are replaced, so a data
     * map already built keeps the old contents.
     */
    protected static void clearTestResults() {
        totalTests = 0;
        totalTestFiles = 0;

        passedTests = 0;
        passedTestFiles = 0;

        fixed = new ArrayList<TestResult>();
        regressions = new ArrayList<TestResult>();
    }

    /**
     * Gives the per-test ratio from the accumulated counters. 45 of 50 gives 0.9, and no tests
     * gives 0.
     */
    protected static double getPassRatio() {

        double totalTests = TestRunner.totalTests;

        return totalTests > 0 ? ((double)passedTests)/totalTests  : 0;
    }

    /**
     * Sets the shared configuration here and also passes it to the helpers and DAOs. Call it
     * before any method that reads config.
     */
    public static void setConfiguration(TestRunnerConfiguration config) {

        TestRunner.config = config;

        TestRunnerHelper.setConfiguration(config);
        TestShowcaseHelper.setConfiguration(config);
        BatchRunDao.setConfiguration(config);
        TestResultDao.setConfiguration(config);
    }   
}
