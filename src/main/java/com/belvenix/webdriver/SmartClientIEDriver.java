package com.belvenix.webdriver;

import org.openqa.selenium.ie.InternetExplorerDriver;

/**
 * A SmartClientWebDriver backed by an InternetExplorerDriver (Windows only).
 */
public class SmartClientIEDriver extends SmartClientWebDriver {

    public SmartClientIEDriver() {
        super(new InternetExplorerDriver());
    }
}
