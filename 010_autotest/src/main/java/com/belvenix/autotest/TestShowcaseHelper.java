/*
 * Runs one showcase test session against a local Selenium server. testAll starts the server and a
 * browser session, then either walks every row of the showcase's example tree or runs only the
 * HTML Selenium scripts grouped by test id. For each tree row, testShowcaseExampleTree resets the
 * example viewer and RPC state and runs the example's own test. When that test passes, it also
 * runs the scripts that match the row's test id. Results reach the callback one at a time, and the
 * inherited config supplies URLs, roots and timeouts.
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

  private final static String OPEN_FOR_TESTING = "?autotest=showcase";
  /**
   * Starts with "&", so it can only follow OPEN_FOR_TESTING, which opens the query string with
   * "?".
   */
  private final static String MAX_REPORT_LENGTH = "&autotest_report_limit=";
  private static Logger log = new Logger(TestShowcaseHelper.class.getName());
  /**
   * Folder where testAll appends the stack trace of a fatal runtime exception.
   */
  private static String tmpDir = System.getenv("TMP_DIR") != null ? System.getenv("TMP_DIR") : "/tmp";

  protected static void testAll(String browser,
      boolean runSelenium,
      boolean runUsualTests,
      String[] seleniumScripts,
      ShowcaseSpecifier showcase,
      TestRunnerHelper.TestCallback callback)
  {
    SeleniumServerHelper seleniumServerHelper = SeleniumServerHelper.getInstance();
    seleniumServerHelper.startSeleniumServer();
    String testRootPath = config.getTestRoot(showcase);
    Map<String,List <String>> scripts = showcase.getSeleniumHTMLScripts(testRootPath, seleniumScripts);
    int port = SeleniumServerHelper.getInstance().getSeleniumPort();
    TestRunnerSelenium selenium = new TestRunnerSelenium("localhost", port, browser,
        config.getHttpBaseURL(showcase));

    // A runtime failure is held here so that the browser and the Selenium server are always
    // stopped before it is logged, appended to the temp file and rethrown; the finally blocks
    // stop them for any other throwable too.
    RuntimeException fatalException = null;
    try {
      selenium.start();
      try {
        try {
          // runUsualTests wins over runSelenium. If both are false, the session still starts and
          // stops but runs nothing.
          if (runUsualTests) {
            testShowcaseExampleTree(browser, callback, selenium, scripts, showcase, runSelenium);
          } else if (runSelenium) {
            List <String> tests = new ArrayList<String>(scripts.keySet());
            for (String id : tests) {
              List<String> fileList = scripts.get(id);
              testSeleniumHTMLScripts(fileList, browser, callback, seleniumServerHelper, testRootPath, showcase, id);
            }
          }
        } catch (RuntimeException e) {
          fatalException = e;
        }

        // Casts config to TestRunnerLauncher. The grab still happens after a caught runtime
        // exception, before the browser is stopped.
        if (((TestRunnerLauncher) config).onAwsServer())
          selenium.grab();
      } finally {
        selenium.stop();
      }
    } finally {
      seleniumServerHelper.stopSeleniumServer();
    }

    if (fatalException != null) {
      log.error("Test framework aborted due to exception!");
      Utils.dumpStringToFile(tmpDir + "/awstest.exception.txt",
          ExceptionUtils.getStackTrace(fatalException));
      // Thrown only after both finally blocks have stopped the browser and the server.
      throw fatalException;
    }
  }

  private static String loadExampleTree(Selenium selenium, ShowcaseSpecifier showcase) {
    String url = config.getHttpBaseURL(showcase) + config.getShowcaseFile(showcase) + OPEN_FOR_TESTING;
    // A limit of 500 gives "...?autotest=showcase&autotest_report_limit=500". A value of 0, or an
    // unset variable, leaves the limit off.
    int length = Utils.getMaximumReportLength();
    if (length>0)
      url += MAX_REPORT_LENGTH + length;
    selenium.open(url);
    // Blocks until the tree's locator appears or the configured Selenium timeout runs out.
    TestRunnerHelper.waitForElementPresent(selenium, showcase.getExampleTreeScLocator(),
        config.getSeleniumTimeout());
    return showcase.getExampleTreeObject();
  }

  private static void testShowcaseExampleTree(String browser,
      TestRunnerHelper.TestCallback callback,
      Selenium selenium,
      Map <String,List <String>> scripts,
      ShowcaseSpecifier showcase,
      boolean runSelenium
      )
  {
    boolean saveMessages = config.shouldSaveMessages();
    String testRootPath = config.getTestRoot(showcase);

    SeleniumServerHelper seleniumServerHelper = SeleniumServerHelper.getInstance();

    // The row count is read once, so a later reload of the tree does not change how many rows are
    // visited.
    int nRows = Integer.parseInt(selenium.getEval(loadExampleTree(selenium, showcase) +
        ".getTotalRows()"));
    for (int row=0; row < nRows; ++row) {
      String exampleTree = showcase.getExampleTreeObject();

      if (saveMessages)
        Utils.clearDeveloperConsoleMessages(selenium);

      // Scrolls the row into view and redraws the tree before the node is queried by its row
      // index.
      selenium.getEval(exampleTree+".scrollToRow("+row+");");
      selenium.getEval(exampleTree+".redraw();");

      showcase.clearExampleResultsViewer(selenium);
      showcase.clearRPCManagerState(selenium);

      TestSpecifier ts;
      // ts is assigned only when the row should be tested, because of short-circuit evaluation. A
      // null specifier skips the row.
      if (showcase.shouldTestExampleTreeNode(selenium, row) &&
          null!=(ts = showcase.generateTestSpecifier(selenium, row))
      ) {
        // For a normal example, scripts run only if every one of its tests passed. For any other
        // node, runSelenium alone decides.
        boolean runRcTests = runSelenium;
        if (showcase.isExampleTreeNodeANormalExample(selenium, row)) {
          TestCaseResults tcr = TestRunnerHelper.test(ts, browser, selenium, showcase, false);
          runRcTests &= tcr.allTestsSuccessful();
          callback.onTestResults(tcr);
          if (showcase.mustReloadExampleTree(tcr))
            loadExampleTree(selenium, showcase);
        }

        // run the Selenium scripts for either a normal or a special case example
        String sampleId = ts.getTestId();
        List<String> fileList;
        // A test id with no script entry runs no scripts.
        if (runRcTests && null != (fileList = scripts.get(sampleId))) {
          testSeleniumHTMLScripts(fileList, browser, callback, seleniumServerHelper, testRootPath, showcase, sampleId);
        }
      }
    }
  }

  protected static void testSeleniumHTMLScripts(List testFiles, String browser,
      TestRunnerHelper.TestCallback callback,
      SeleniumServerHelper seleniumServerHelper, String testRootPath, ShowcaseSpecifier showcase,
      String smartClientId) {
    // Each element is cast to String. An IOException is logged and the loop moves to the next
    // file, while other exceptions propagate to testAll.
    for (Object object : testFiles) {
      try {
        TestCaseResults tcr = TestRunnerHelper.testRctest(
            config.getHttpBaseURL(showcase), testRootPath, (String) object, browser, seleniumServerHelper, showcase,
            smartClientId);
        callback.onTestResults(tcr);
      } catch (IOException e) {
        log.error("Problems with selenium test: " + object, e);
      }
    }
  }  
}
