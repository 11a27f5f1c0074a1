/*
 * Wraps a SmartClientWebDriver for the test runner. start() splits the browser start command,
 * builds the matching browser driver on a worker thread with a timeout and retries, then sets the
 * base URL; stop() quits the driver and abort() drops it, first trying to kill a leftover
 * geckodriver process. Between those calls the other methods forward to the live driver to open
 * pages, click or wait on SmartClient locators, evaluate JavaScript, toggle maximization and save
 * screenshots. A static count of started drivers is shared by every instance and is passed to the
 * kill script. Methods other than the constructors and getters dereference driver, so start() must
 * have succeeded first.
 */
package com.belvenix.autotest;

import com.belvenix.log.Logger;
import com.belvenix.webdriver.ByScLocator;
import com.belvenix.webdriver.SmartClientChromeDriver;
import com.belvenix.webdriver.SmartClientEdgeDriver;
import com.belvenix.webdriver.SmartClientFirefoxDriver;
import com.belvenix.webdriver.SmartClientIEDriver;
import com.belvenix.webdriver.SmartClientWebDriver;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxOptions;

public class TestRunnerWebDriver {

    private static final Logger log = new Logger(TestRunnerWebDriver.class.getName());
    private static final String tmpDir = System.getenv("TMP_DIR") != null
            ? System.getenv("TMP_DIR") : "/tmp";
    private static final int DRIVER_TIMEOUT = 60;
    private static final int N_DRIVER_ATTEMPTS = 5;
    
    /**
     * Shared by all instances: start() adds one after a driver is created and stop() takes one
     * away on every call, even when no driver was held; abort() leaves it unchanged.
     */
    private static int activeDrivers = 0;
    private String browserURL;
    private String browserStartCommand;
    private boolean browserMaximized;
    private SmartClientWebDriver driver;
    /**
     * Window size saved just before maximizing so that un-maximizing can restore it; null when
     * there is nothing to restore.
     */
    private Dimension lastSize;

    public TestRunnerWebDriver(String browserStartCommand) {
        this.browserStartCommand = browserStartCommand;
    }

    public TestRunnerWebDriver(String browserStartCommand, String browserURL) {
        this(browserStartCommand);
        this.browserURL = browserURL;
    }

    SmartClientWebDriver getSmartClientWebDriver() { return driver; }

    /**
     * Runs on the executor thread started by createSmartClientWebDriver and reads the outer
     * instance's browserStartCommand, so that field must be set before start().
     */
    private class SmartClientWebDriverCreator implements Callable<SmartClientWebDriver> {
        
        @Override
        public SmartClientWebDriver call() {
            // The limit of 2 splits only on the first run of whitespace, so the path keeps any
            // spaces it contains. For example "*firefox /opt/ff/firefox" gives type "*firefox" and
            // path "/opt/ff/firefox", while "*googlechrome" alone gives a null path.
            String[] browserTokens = browserStartCommand.split("\\s+", 2);
            String browserType = browserTokens[0].trim();
            String browserPath = null;
            if (browserTokens.length > 1) {
                browserPath = browserTokens[1].trim();
            }

            // The launcher configuration is only consulted for the Firefox legacy-mode flag below.
            TestRunnerLauncher launcher = (TestRunnerLauncher) TestRunner.getConfiguration();
            
            switch (browserType) {
            case "*googlechrome":
                log.info("Creating a SmartClientChromeDriver");
                if (browserPath != null) {
                    ChromeOptions options = new ChromeOptions();
                    options.setBinary(browserPath);
                    return new SmartClientChromeDriver(options);
                }
                return new SmartClientChromeDriver();
            case "*iexplore":
                log.info("Creating a SmartClientIEDriver");
                if (browserPath != null) {
                    // A binary path can't be passed to the IE driver here.
                    log.warn("Path not supported for Internet Explorer!");
                }
                return new SmartClientIEDriver();
            case "*msedge":
                log.info("Creating a SmartClientEdgeDriver");
                if (browserPath != null) {
                    // A binary path can't be passed to the Edge driver here.
                    log.warn("Path not supported for MS Edge!");
                }
                return new SmartClientEdgeDriver();
            case "*firefox":
                log.info("Creating a SmartClientFirefoxDriver");
                if (browserPath != null) {
                    FirefoxOptions options = new FirefoxOptions();
                    options.setLegacy(launcher.getWebDriverLegacyMode());
                    options.setBinary(browserPath);
                    return new SmartClientFirefoxDriver(options);
                }
                FirefoxOptions options = new FirefoxOptions();
                options.setLegacy(launcher.getWebDriverLegacyMode());
                return new SmartClientFirefoxDriver(options);
            // Any other type, including one without the leading "*", throws here. On the worker
            // thread this reaches the caller as an ExecutionException, which is logged and retried
            // like any other failure.
            default:
                throw new UnsupportedOperationException("Unsupported browser: "
                        + browserType + " with path: " + browserPath);
            }
        }
    }

    /**
     * Makes up to N_DRIVER_ATTEMPTS tries, each waiting up to DRIVER_TIMEOUT seconds and followed
     * by a 5-second pause when it fails. The worst case is 5 × (60 + 5) = 325 seconds before the
     * RuntimeException below.
     */
    private void createSmartClientWebDriver() {
        // Try a few times before giving up.
        for (int i=0; i < N_DRIVER_ATTEMPTS; i++) {
            try {
                // Create the driver on a separate thread so that a hanging
                // launch can be abandoned after a timeout.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                Future<SmartClientWebDriver> future =
                        executor.submit(new SmartClientWebDriverCreator());
                try {
                    // On success this returns at once; the finally block still shuts the executor
                    // down.
                    driver = future.get(DRIVER_TIMEOUT, TimeUnit.SECONDS);
                    // Successful start up; return
                    return;
                } catch (TimeoutException te) {
                    // Interrupting the worker lets a hung browser launch be abandoned so the next
                    // attempt can start.
                    future.cancel(true);
                    // fall through: sleep and retry
                } finally {
                    executor.shutdownNow();
                }
            } catch (ExecutionException | InterruptedException ex) {
                // An ExecutionException wraps whatever call() threw, so an unsupported browser
                // type is also tried all five times before giving up.
                log.error("Hit exception trying to create a SmartClientWebDriver", ex);
            }
            // Reached only after a timeout or an exception; a successful attempt has already
            // returned.
            Utils.sleep(5000);
        }
        throw new RuntimeException("Unable to create SmartClientWebDriver"
                + " after " + N_DRIVER_ATTEMPTS + " attempts.  Cannot proceed.");
    }
    
    /**
     * Acts only for a non-legacy Firefox driver on Linux, and only when both the Java process ID
     * and GLOBAL_DEVENV_BASE are available; otherwise it returns without doing anything.
     */
    private void killLastWebDriverProcessTree() {
        TestRunnerLauncher launcher = (TestRunnerLauncher) TestRunner.getConfiguration();
        // The following logic to kill off the previous webdriver process is
        // focused on geckodriver instances in particular, and is appropriate
        // for Linux only.
        if (!(driver instanceof SmartClientFirefoxDriver)
                || launcher.getWebDriverLegacyMode() || !SystemUtils.IS_OS_LINUX) {
            return;
        }
        
        Integer javaPID = Utils.getJavaProcessID();
        if (javaPID == null) {
            // Without our own PID, plow ahead without killing anything.
            return;
        }
        String base = System.getenv("GLOBAL_DEVENV_BASE");
        if (base == null) {
            // The helper script used here can't be located without GLOBAL_DEVENV_BASE.
            return;
        }
        // Runs the killLastNamedChild script under bash, passing the JVM's PID, the process name
        // "geckodriver" and the current activeDrivers count as arguments.
        String[] killCommand = new String[] {"/bin/bash",
                    base + "/bin/killLastNamedChild", javaPID + "",
                    "geckodriver", activeDrivers + ""};
        try {
            // Blocks until the script exits. Failures are swallowed so that abort() still clears
            // the driver.
            Runtime.getRuntime().exec(killCommand).waitFor();
        } catch (InterruptedException | IOException e) {
        }
    }

    /**
     * Driver creation either succeeds or throws after every retry, so the base URL and the counter
     * are only touched once a driver exists. With the one-argument constructor browserURL is still
     * null here.
     */
    public void start() {
        createSmartClientWebDriver();
        driver.setBaseUrl(browserURL);
        activeDrivers++;
    }

    /**
     * Also resets the maximized flag so the next start() begins unmaximized; lastSize is left as
     * it is.
     */
    public void stop() {
        if (driver != null) {
            driver.quit();
            driver = null;
        }
        browserMaximized = false;
        activeDrivers--;
    }

    /**
     * The kill step must run before driver is nulled, because it checks the driver's type. The
     * driver is not quit here and the counter is not changed.
     */
    public void abort() {
        killLastWebDriverProcessTree();
        driver = null; // For the next test run
    }

    /**
     * Waits 3 seconds, then copies the driver's temporary screenshot file to filename. Only
     * IOException is caught.
     */
    public void captureScreenshot(String filename)
    {
        try {
            // If we take the screen shot immediately, it may miss grid/tree update that is in progress.
            Utils.sleep(3000);
            final File tmpFile = driver.getScreenshotAs(OutputType.FILE);
            FileUtils.copyFile( tmpFile, new File(filename));
        } catch (IOException ex) {
            log.error("Hit exception while trying to capture a screen shot", ex);
        }
    }

    /**
     * Takes one screenshot of the page, runs the console script for at most 60 seconds, then takes
     * a second screenshot. A failure of the script is logged and the second screenshot is still
     * taken.
     */
    public void grab()
    {
        // capture the browser state first
        captureScreenshot(tmpDir + "/browser-final.png");
        
        try {
            // bring up the Firefox console to capture any errors
            Runtime.getRuntime().exec("timeout 60 showFirefoxBrowserConsole.sh").waitFor();
        } catch (Exception ex) {
            log.error("Hit exception while trying to bring up the Firefox Console", ex);
        }
        
        captureScreenshot(tmpDir + "/error-console.png");
    }

    public String getEval(String javaScript) {
        return driver.getEval(javaScript);
    }

    public String getEvalWithTry(String javaScript) {
        return getEvalWithTry(javaScript, "null");
    }
    
    /**
     * fallbackValue is passed on to the driver. If the call throws, the exception is logged and
     * the string "null" is returned.
     */
    public String getEvalWithTry(String javaScript, String fallbackValue) {
        try {
            return driver.getEval(javaScript, fallbackValue);
        } catch (Exception ignored) {
            log.error("getEvalWithTry(" + javaScript + ") failed", ignored);
        }
        return "null";
    }

    public boolean waitForJSToSucceed(String jsQuery,  int timeOutInSeconds) {
        // Use try-catch block. Otherwise, an exception while evaluating the JS-code
        // will be propagated up by SmartClientWebDriver.waitForCondition() as an SeleniumException
        // while we would really like it to return false instead.
        // It is needed to distinguish between non-fatal condition of the JS-query not
        // executing successfully and some bug/disaster, like "no response to RPC for too long" etc.
        jsQuery = "try { " + jsQuery + "; } catch(notUsed) { null; }";
        return driver.waitForCondition(jsQuery, timeOutInSeconds);
    }

    public boolean evalAsBoolean(String javaScript) {
        // Boolean.parseBoolean is true only for "true" in any letter case, so any other result,
        // including "null", gives false.
        return Boolean.parseBoolean(getEval(javaScript));
    }

    public boolean getBrowserMaximized() { return browserMaximized; }

    public void setBrowserMaximization(boolean maximize) {
        // Maximizing records the current size first; un-maximizing restores the recorded size when
        // one exists and then forgets it.
        WebDriver.Window window = driver.manage().window();
        if (maximize) {
            lastSize = window.getSize();
            window.maximize();
        } else {
            if (lastSize != null) window.setSize(lastSize);
            lastSize = null;
        }        
        browserMaximized = maximize;
    }

    public void open(String url) {
        log.info("Opening URL: " + url);
        driver.get(url, false);
    }

    public void click(String locator, int timeoutInSeconds) {
        By by = ByScLocator.scLocator(locator);
        // Wait until the element is clickable, not merely present, before
        // firing the click.
        if (!driver.waitForElementClickable(by, timeoutInSeconds)) {
            // Selenium's TimeoutException is named in full because the import list brings in
            // java.util.concurrent.TimeoutException.
            throw new org.openqa.selenium.TimeoutException("Timed out trying to click "
                    + locator);
        }
        driver.click(by);
    }

    public String getHtmlSource() {
        return driver.getPageSource();
    }

    public boolean waitForElementPresent(String locator, int timeoutInSeconds) {
        return driver.waitForElementPresent(ByScLocator.scLocator(locator), timeoutInSeconds);
    }

    public boolean waitForElementClickable(String locator, int timeoutInSeconds) {
        return driver.waitForElementClickable(ByScLocator.scLocator(locator), timeoutInSeconds);
    }


    public void clearDeveloperConsoleMessages()
    {
        // Clears the page's isc log. Failures are logged and swallowed through getEvalWithTry.
        String javascript = "selenium.browserbot.getCurrentWindow().isc.Log.clear()";
        getEvalWithTry(javascript);
    }

    public String getDeveloperConsoleMessages()
    {
        String javascript = "selenium.browserbot.getCurrentWindow().isc.Log.getMessages()";
        // In Java '\\n' becomes \n inside the JavaScript string, so the messages are joined one
        // per line. The result is "null" if evaluation fails.
        String messages = getEvalWithTry(javascript + ".join('\\n')");
        return messages;
    }
}
