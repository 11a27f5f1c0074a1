/*
 * Runs Java test classes (files ending in Test.java) in a browser driven through the shared
 * Selenium RC server. testAll starts the server and collects the matching files under the
 * showcase's test root. It hands them to processUsualTests, which cuts the list into spans of a
 * configured size and opens one browser session per span. Each file in a span goes through
 * TestRunnerHelper.test, and every result goes to the callback. getTestClasses turns file paths
 * into dotted class names, which are joined with ':' and given to the first test of each span.
 */
package com.belvenix.autotest;

import com.belvenix.autotest.model.TestCaseResults;
import com.belvenix.log.Logger;
import com.thoughtworks.selenium.Selenium;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SgwtRunnerHelper extends ConfiguredBase {

  private final static Logger log = new Logger(TestRunnerHelper.class.getName());

  /**
   * Starts the server, runs the matching Test.java files in batches, then stops it; the stop is
   * in a finally block, so the server is stopped even when testing throws.
   */
  public static void testAll(String browser, String[] scripts, ShowcaseSpecifier showcase, TestRunnerHelper.TestCallback callback) {

    SeleniumServerHelper seleniumServerHelper = SeleniumServerHelper.getInstance();

    // Called before the try: if startup throws, the finally below is skipped, but
    // startSeleniumServer already stops a half-booted server itself.
    seleniumServerHelper.startSeleniumServer();
    try {

    String testRootPath = config.getTestRoot(showcase);
    // The cast requires the global configuration to be a TestRunnerLauncher; the pattern keeps
    // only paths ending in Test.java.
    List testFiles = ((TestRunnerLauncher)config).getTestScripts(testRootPath, scripts, "Test\\.java$");

    // A null or empty list skips all browser work; the server is still started and then stopped.
    if (testFiles != null && testFiles.size() > 0) {
      processUsualTests(testFiles, browser, callback, testRootPath, showcase);
    }

    } finally {
      seleniumServerHelper.stopSeleniumServer();
    }
  }

  protected static void processUsualTests(List testFiles, String browser, TestRunnerHelper.TestCallback callback,
                                          String testRootPath, ShowcaseSpecifier showcase) {

    // Only a warning; the run continues against the remote target.
    if (!"localhost".equals(config.getHttpTarget())) {
      log.warn("Attempting to run SGWT Java TestRunner tests on a remote machine. This is unpredictable because " +
          "the list of tests to run is generated locally, yet the files are then loaded by the remote browser.  " +
          "If the two hiearchies differ, tests may not load and may time out.");
    }
    String browserURL = config.getHttpBaseURL(showcase);
    String fileRootPath = config.getFileRoot();
    String serverFile = config.getShowcaseFile(showcase);
    // Port of the server started in testAll, or 0 if none is running.
    int port = SeleniumServerHelper.getInstance().getSeleniumPort();

    Selenium selenium = new TestRunnerSelenium("localhost", port, browser, browserURL);
    int spanLength = config.getSgwtRunnerClassSpan();
    // For example, 7 files with spanLength 3 give spans [0,3), [3,6) and [6,7); spanLength must be
    // positive for fromIndex to advance.
    for (int fromIndex = 0; fromIndex < testFiles.size(); fromIndex += spanLength) {
      // Math.min clamps the last span to the end of the list.
      List span = testFiles.subList(fromIndex, Math.min(fromIndex + spanLength, testFiles.size()));
      String testClasses = StringUtils.join(getTestClasses(span), ":");
      // A fresh browser session for each span, stopped in the finally even when a test throws.
      selenium.start();
      try {
      for (Object object : span) {
        // Test name relative to the test root; the path must begin with testRootPath plus one
        // separator character.
        String name = ((String) object).substring(testRootPath.length() + 1);
        String url = ((String) object).substring(fileRootPath.length() + 1);

        TestSpecifier ts = new TestSpecifier(browserURL + serverFile, name, testClasses, showcase);
        TestCaseResults tcr = TestRunnerHelper.test(ts, browser, selenium, showcase, false);

        callback.onTestResults(tcr);
        // Only the first test of each span receives the joined class list; the later tests in the
        // span get null.
        testClasses = null;
      }
      } finally {
        selenium.stop();
      }
    }
  }

  /**
   * The first regex greedily strips the longest prefix ending in "src/", or else just a leading
   * slash, so "lib/FooTest.java" becomes "lib.FooTest" and "/x/mysrc/a/T.java" becomes "a.T".
   */
  protected static String[] getTestClasses(List testFiles) {
    ArrayList<String> classes = new ArrayList<String>();
    for (Object object : testFiles) {
      String className = (String) object;
      // get rid of full path so:
      // .../src/com/yourcompany/client/SomeTest.java -> com/yourcompany/client/SomeTest
      className = className.replaceFirst("^((.*src)?/)?", "").
                            replaceFirst("\\.java$", "");
      // convert slashes to dots for java package splitters style
      classes.add(className.replaceAll("/", "."));
    }
    // Same length and order as the input list.
    return classes.toArray(new String[classes.size()]);
  }
}
