package com.belvenix.autotest;

import com.belvenix.autotest.model.TestResult;
import com.belvenix.log.Logger;

import java.io.File;
import java.io.IOException;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.server.RemoteControlConfiguration;
import org.openqa.selenium.server.SeleniumServer;
import org.openqa.selenium.server.browserlaunchers.BrowserLauncher;
import org.openqa.selenium.server.htmlrunner.HTMLLauncher;
import org.openqa.selenium.server.htmlrunner.HTMLTestResults;

/**
 * Runs one Selenium HTML suite (an .rctest file wrapped in the suite template) through the RC
 * server's HTML runner, in a browser of its own. When the suite fails and screenshots are
 * configured (-cs), the screen is captured through the given Selenium client before that browser
 * is closed, and the capture's file and size go to the test's result.
 */
public class TestRunnerHTMLLauncher extends HTMLLauncher {

    private static Logger log = new Logger(TestRunnerHTMLLauncher.class.getName());
    private static String tmpDir = System.getenv("TMP_DIR") != null ? System.getenv("TMP_DIR") : "/tmp";

    private TestRunnerSelenium selenium;
    private TestResult result;

    public TestRunnerHTMLLauncher(SeleniumServer server, TestRunnerSelenium selenium, TestResult result) {
        super(server);
        this.selenium = selenium;
        this.result = result;
    }

    /**
     * @param multiWindow run the application under test in a window of its own rather than in a
     *                    frame of the runner, so that it can be maximized and captured whole
     * @return the suite's status, "PASSED" or "FAILED"
     * @throws org.openqa.selenium.server.SeleniumCommandTimedOutException when no results were
     *         posted within the timeout
     */
    public String runHTMLSuite(String browser, String browserURL, String suiteURL, File outputFile,
                               int timeoutInSeconds, boolean multiWindow) throws IOException {
        log.info("running HTML suite " + suiteURL + " in " + browser);
        return super.runHTMLSuite(browser, browserURL, suiteURL, outputFile,
                                  (long) timeoutInSeconds, multiWindow);
    }

    protected BrowserLauncher getBrowserLauncher(String browser, String sessionId,
                                                 RemoteControlConfiguration configuration,
                                                 Capabilities capabilities) {
        final BrowserLauncher launcher = super.getBrowserLauncher(browser, sessionId, configuration,
                                                                  capabilities);
        return new BrowserLauncher() {
            public void launchRemoteSession(String url) {
                launcher.launchRemoteSession(url);
            }

            public void launchHTMLSuite(String suiteUrl, String baseUrl) {
                launcher.launchHTMLSuite(suiteUrl, baseUrl);
            }

            public void close() {
                // the results are in by now, and the browser still shows the failed page
                HTMLTestResults results = getResults();
                if (results != null && !"passed".equalsIgnoreCase(results.getResult()) &&
                    ConfiguredBase.getConfiguration() != null &&
                    ConfiguredBase.getConfiguration().shouldCaptureScreenshot()) {
                    captureScreenshot();
                }
                launcher.close();
            }
        };
    }

    private void captureScreenshot() {
        File image = new File(tmpDir, "rctest-" + System.currentTimeMillis() + ".png");
        try {
            selenium.captureScreenshot(image.getAbsolutePath());
            if (image.isFile() && result != null) {
                result.setImageFile(image.getAbsolutePath());
                result.setImageSize(image.length());
            }
        } catch (Exception e) {
            log.warn("unable to capture a screenshot of the failed suite: " + e.getMessage());
        }
    }
}
