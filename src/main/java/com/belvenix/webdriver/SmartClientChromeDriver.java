package com.belvenix.webdriver;

import com.belvenix.base.Config;

import java.util.List;

import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

/**
 * A SmartClientWebDriver backed by a ChromeDriver. The settings webdriver.chrome.driver (the
 * chromedriver executable), webdriver.chrome.binary (the browser) and webdriver.chrome.arguments
 * (comma-separated browser switches, such as --headless and --no-sandbox) configure it.
 */
public class SmartClientChromeDriver extends SmartClientWebDriver {

    public SmartClientChromeDriver() {
        this(defaultOptions());
    }

    public SmartClientChromeDriver(ChromeOptions options) {
        super(new ChromeDriver(options));
    }

    private static ChromeOptions defaultOptions() {
        Config config = Config.getGlobal();
        String driverPath = config.getString("webdriver.chrome.driver");
        if (driverPath != null && System.getProperty("webdriver.chrome.driver") == null) {
            System.setProperty("webdriver.chrome.driver", driverPath);
        }
        ChromeOptions options = new ChromeOptions();
        String binary = config.getString("webdriver.chrome.binary");
        if (binary != null) options.setBinary(binary);
        List arguments = config.getCommaSeparatedList("webdriver.chrome.arguments");
        if (arguments != null) options.addArguments(arguments);
        return options;
    }
}
