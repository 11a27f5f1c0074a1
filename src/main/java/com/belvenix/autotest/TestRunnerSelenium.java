/*
 * Selenium client that, once started, sets its command timeout from the configured Selenium
 * timeout converted from seconds to milliseconds, so 30 becomes 30000. It waits three seconds
 * before every screenshot. grab captures the browser, runs a console-display script limited to 60
 * seconds, then captures again, writing both images into the temp directory.
 */
package com.belvenix.autotest;

import com.belvenix.log.Logger;
import com.thoughtworks.selenium.DefaultSelenium;

public class TestRunnerSelenium extends DefaultSelenium {
    private static Logger log = new Logger(TestRunnerSelenium.class.getName());
    private static String tmpDir = System.getenv("TMP_DIR") != null ? System.getenv("TMP_DIR") : "/tmp";

    public TestRunnerSelenium(String serverHost, int serverPort, String browserStartCommand, String browserURL) {
        super(serverHost, serverPort, browserStartCommand, browserURL);
    }

    @Override
    public void start() {
        super.start();
        int timeout = TestRunner.getConfiguration().getSeleniumTimeout();
        setTimeout(Integer.toString(timeout * 1000));
    }

    @Override
    public void captureScreenshot(String filename) {
        Utils.sleep(3000);
        super.captureScreenshot(filename);
    }
    
    public void grab() {
        this.captureScreenshot(tmpDir + "/browser-final.png");
        try {
            Runtime.getRuntime().exec("timeout 60 showFirefoxBrowserConsole.sh").waitFor();
        } catch (Exception e) {
            log.error("Hit exception while trying to take screen shot", e);
        }
        this.captureScreenshot(tmpDir + "/error-console.png");
    }    
}
