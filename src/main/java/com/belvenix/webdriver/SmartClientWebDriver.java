/*
 * Wraps a browser WebDriver and adds one method per Selenese command. WebDriver and
 * JavascriptExecutor calls pass through to the wrapped driver, and get resolves relative URLs
 * against baseUrl. Each verify method computes a Boolean with matches or an element lookup. Each
 * assert method passes that Boolean to asserted, which throws when it is false. Each waitFor
 * method hands the same check to waitFor, which re-runs it every POLL_MILLIS until waitMillis runs
 * out. Actions find their element with findElement and throw when it is missing, while verifyText,
 * verifyValue, verifyVisible, verifyChecked and verifyTable use findOptional and treat a missing
 * element as no match.
 */
package com.belvenix.webdriver;

import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.ui.Select;

/**
 * A WebDriver that also offers the Selenese commands as methods, so that SeleneseRunner can run a
 * Selenium IDE table row by calling the method its command names (Operation), and so that the Java
 * it generates (driver.click(...), driver.verifyTitle(...)) runs as written. Every WebDriver call
 * goes to the wrapped browser driver. Relative URLs are resolved against the base URL.
 *
 * <p>verify* commands answer whether the page matches; assert* commands throw an AssertionError
 * when it doesn't; waitFor* commands retry the check until it matches or the wait times out.
 * Expected texts are Selenese patterns: glob (the default, or "glob:"), "regexp:", "regexpi:" or "exact:".
 */
public class SmartClientWebDriver implements WebDriver, JavascriptExecutor {

    /**
     * This is the default for waitMillis, so each waitFor call gives up after about 30 seconds.
     */
    public static final long DEFAULT_WAIT_MILLIS = 30000;
    /**
     * The pause between attempts in waitFor, so a 30000 ms wait makes at most about 150 attempts.
     */
    private static final long POLL_MILLIS = 200;

    protected WebDriver driver;
    /**
     * When this is null, get uses URLs as they are given.
     */
    protected String baseUrl;
    /**
     * Read only when a wait starts, to fix its deadline.
     */
    protected long waitMillis = DEFAULT_WAIT_MILLIS;

    public SmartClientWebDriver(WebDriver driver) {
        this.driver = driver;
    }

    public WebDriver getWrappedDriver() {
        return driver;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    // ---------------------------------------------------------------- WebDriver

    /**
     * Opens a page; a relative URL is taken relative to the base URL.
     */
    public void get(String url) {
        // A URL with a scheme, such as http: or about:, is absolute and passes through unchanged;
        // any other URL is resolved against baseUrl.
        if (baseUrl != null && !url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            url = URI.create(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/").resolve(url.startsWith("/") ? url.substring(1) : url).toString();
        }
        driver.get(url);
    }

    public String getCurrentUrl() { return driver.getCurrentUrl(); }
    public String getTitle() { return driver.getTitle(); }
    public List<WebElement> findElements(By by) { return driver.findElements(by); }
    public WebElement findElement(By by) { return driver.findElement(by); }
    public String getPageSource() { return driver.getPageSource(); }
    public void close() { driver.close(); }
    public void quit() { driver.quit(); }
    public Set<String> getWindowHandles() { return driver.getWindowHandles(); }
    public String getWindowHandle() { return driver.getWindowHandle(); }
    public TargetLocator switchTo() { return driver.switchTo(); }
    public Navigation navigate() { return driver.navigate(); }
    public Options manage() { return driver.manage(); }

    public Object executeScript(String script, Object... args) {
        // This needs the wrapped driver to implement JavascriptExecutor too, or the cast throws
        // ClassCastException.
        return ((JavascriptExecutor) driver).executeScript(script, args);
    }

    public Object executeAsyncScript(String script, Object... args) {
        return ((JavascriptExecutor) driver).executeAsyncScript(script, args);
    }

    // ---------------------------------------------------------------- actions

    public void click(By locator) {
        findElement(locator).click();
    }

    public void doubleClick(By locator) {
        // Each Actions chain is built fresh and runs at once through perform().
        new Actions(driver).doubleClick(findElement(locator)).perform();
    }

    public void contextClick(By locator) {
        new Actions(driver).contextClick(findElement(locator)).perform();
    }

    public void mouseOver(By locator) {
        new Actions(driver).moveToElement(findElement(locator)).perform();
    }

    /**
     * Replaces the element's value with the text.
     */
    public void type(By locator, String text) {
        WebElement element = findElement(locator);
        // Clearing first makes this replace the value instead of appending to it, unlike sendKeys.
        element.clear();
        element.sendKeys(text);
    }

    /**
     * Sends keystrokes to the element without clearing it first.
     */
    public void sendKeys(By locator, String keys) {
        findElement(locator).sendKeys(keys);
    }

    /**
     * Chooses an option of a select element: "label=", "value=", "index=" or a plain label.
     */
    public void select(By locator, String optionLocator) {
        Select select = new Select(findElement(locator));
        // Each prefix is 6 characters long, so substring(6) gives the rest; "index=2" selects the
        // third option, and text without a prefix is taken as a label.
        if (optionLocator.startsWith("value=")) select.selectByValue(optionLocator.substring(6));
        else if (optionLocator.startsWith("index=")) select.selectByIndex(Integer.parseInt(optionLocator.substring(6)));
        else if (optionLocator.startsWith("label=")) select.selectByVisibleText(optionLocator.substring(6));
        else select.selectByVisibleText(optionLocator);
    }

    public void check(By locator) {
        WebElement element = findElement(locator);
        // Clicks only when the state differs, so a second call leaves the box checked instead of
        // toggling it.
        if (!element.isSelected()) element.click();
    }

    public void uncheck(By locator) {
        WebElement element = findElement(locator);
        if (element.isSelected()) element.click();
    }

    /**
     * Drags the element by an offset given as "x,y".
     */
    public void dragAndDrop(By locator, String movement) {
        // "10, -5" moves 10 px right and 5 px up, and spaces around each number are trimmed.
        String[] xy = movement.split(",");
        new Actions(driver).dragAndDropBy(findElement(locator), Integer.parseInt(xy[0].trim()),
                Integer.parseInt(xy[1].trim())).perform();
    }

    /**
     * Drags the element onto another one.
     */
    public void dragAndDrop(By locator, By target) {
        new Actions(driver).dragAndDrop(findElement(locator), findElement(target)).perform();
    }

    public void pause(Long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers can still see the interruption; the
            // pause simply ends early.
            Thread.currentThread().interrupt();
        }
    }

    public void refresh() {
        driver.navigate().refresh();
    }

    public void goBack() {
        driver.navigate().back();
    }

    public void runScript(String script) {
        // Any value the script returns is dropped.
        executeScript(script);
    }

    // ---------------------------------------------------------------- checks

    public Boolean verifyTitle(String pattern) {
        return matches(pattern, getTitle());
    }

    public Boolean verifyText(By locator, String pattern) {
        WebElement element = findOptional(locator);
        // A missing element counts as no match instead of throwing.
        return element != null && matches(pattern, element.getText());
    }

    public Boolean verifyValue(By locator, String pattern) {
        WebElement element = findOptional(locator);
        return element != null && matches(pattern, element.getAttribute("value"));
    }

    public Boolean verifyTextPresent(String pattern) {
        // Searches the body's whole visible text; a page without a body throws
        // NoSuchElementException, which waitFor treats as not yet matched.
        String body = findElement(By.tagName("body")).getText();
        if (pattern.startsWith("regexp:") || pattern.startsWith("regexpi:") || pattern.startsWith("exact:")) {
            // Here exact: is a substring test, not the whole-text equality that matches() applies,
            // while the regexp forms already search anywhere through find().
            return pattern.startsWith("exact:") ? body.contains(pattern.substring(6)) : matches(pattern, body);
        }
        // A glob must match the whole text, so it is wrapped in * on both sides: "Saved" becomes
        // glob:*Saved* and matches "Record Saved".
        return matches("glob:*" + (pattern.startsWith("glob:") ? pattern.substring(5) : pattern) + "*", body);
    }

    public Boolean verifyTextNotPresent(String pattern) {
        return !verifyTextPresent(pattern);
    }

    public Boolean verifyElementPresent(By locator) {
        // findElements returns an empty list instead of throwing, so no catch is needed.
        return !driver.findElements(locator).isEmpty();
    }

    public Boolean verifyElementNotPresent(By locator) {
        return driver.findElements(locator).isEmpty();
    }

    public Boolean verifyVisible(By locator) {
        WebElement element = findOptional(locator);
        return element != null && element.isDisplayed();
    }

    public Boolean verifyNotVisible(By locator) {
        // A missing element counts as not visible.
        return !verifyVisible(locator);
    }

    public Boolean verifyChecked(By locator) {
        WebElement element = findOptional(locator);
        return element != null && element.isSelected();
    }

    public Boolean verifyNotChecked(By locator) {
        // A missing element counts as not checked.
        return !verifyChecked(locator);
    }

    /**
     * The script's value (the script's last expression is returned) against a pattern.
     */
    public Boolean verifyEval(String script, String pattern) {
        // eval returns the value of the script's last expression, which executeScript returns only
        // for an explicit return; passing the script as an argument means it needs no escaping.
        Object value = executeScript("return eval(arguments[0]);", script);
        // A null result is compared as the text "null", and other values use toString, so the
        // number 3 compares as "3".
        return matches(pattern, value == null ? "null" : value.toString());
    }

    /**
     * The text of one cell (row and column from 0) of a table element.
     */
    public Boolean verifyTable(By locator, Long row, Long column, String pattern) {
        WebElement table = findOptional(locator);
        if (table == null) return false;
        List<WebElement> rows = table.findElements(By.tagName("tr"));
        // Rows and columns count from 0, and an index past the end gives false instead of an
        // exception; tr is searched at any depth, so rows of nested tables count too.
        if (row >= rows.size()) return false;
        // Only the row's direct td or th children count as cells.
        List<WebElement> cells = rows.get(row.intValue()).findElements(By.xpath("./td|./th"));
        if (column >= cells.size()) return false;
        return matches(pattern, cells.get(column.intValue()).getText());
    }

    /**
     * Each assert runs its verify and gives asserted a description for the error message.
     */
    public Boolean assertTitle(String pattern) { return asserted(verifyTitle(pattern), "title " + pattern); }
    public Boolean assertText(By locator, String pattern) { return asserted(verifyText(locator, pattern), locator + " text " + pattern); }
    public Boolean assertValue(By locator, String pattern) { return asserted(verifyValue(locator, pattern), locator + " value " + pattern); }
    public Boolean assertTextPresent(String pattern) { return asserted(verifyTextPresent(pattern), "text present " + pattern); }
    public Boolean assertElementPresent(By locator) { return asserted(verifyElementPresent(locator), locator + " present"); }
    public Boolean assertElementNotPresent(By locator) { return asserted(verifyElementNotPresent(locator), locator + " not present"); }
    public Boolean assertVisible(By locator) { return asserted(verifyVisible(locator), locator + " visible"); }
    public Boolean assertTable(By locator, Long row, Long column, String pattern) {
        return asserted(verifyTable(locator, row, column, pattern), locator + " cell " + row + "." + column + " " + pattern);
    }

    /**
     * Each wait wraps its verify in a Check lambda so that waitFor can re-run it.
     */
    public Boolean waitForTitle(final String pattern) { return waitFor(() -> verifyTitle(pattern)); }
    public Boolean waitForText(final By locator, final String pattern) { return waitFor(() -> verifyText(locator, pattern)); }
    public Boolean waitForValue(final By locator, final String pattern) { return waitFor(() -> verifyValue(locator, pattern)); }
    public Boolean waitForTextPresent(final String pattern) { return waitFor(() -> verifyTextPresent(pattern)); }
    public Boolean waitForElementPresent(final By locator) { return waitFor(() -> verifyElementPresent(locator)); }
    public Boolean waitForElementNotPresent(final By locator) { return waitFor(() -> verifyElementNotPresent(locator)); }
    public Boolean waitForVisible(final By locator) { return waitFor(() -> verifyVisible(locator)); }
    public Boolean waitForEval(final String script, final String pattern) { return waitFor(() -> verifyEval(script, pattern)); }
    public Boolean waitForTable(final By locator, final Long row, final Long column, final String pattern) {
        return waitFor(() -> verifyTable(locator, row, column, pattern));
    }

    // ---------------------------------------------------------------- helpers

    private WebElement findOptional(By locator) {
        try {
            // A missing element becomes null instead of a NoSuchElementException.
            return driver.findElement(locator);
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    private Boolean asserted(boolean ok, String what) {
        // AssertionError is an Error, so catch blocks for Exception or RuntimeException, including
        // the one in waitFor, do not absorb it.
        if (!ok) throw new AssertionError("assertion failed: " + what);
        // Returns TRUE so that asserts give the same Boolean type as the verify and waitFor
        // commands.
        return Boolean.TRUE;
    }

    /**
     * A condition that can be re-run; if holds throws a RuntimeException, waitFor counts it as not
     * yet true.
     */
    private interface Check {
        boolean holds();
    }

    private Boolean waitFor(Check check) {
        // The deadline is fixed once, so a slow check does not extend the total wait; the loop
        // ends after the first failing attempt that finishes at or past it.
        long deadline = System.currentTimeMillis() + waitMillis;
        while (true) {
            try {
                if (check.holds()) return Boolean.TRUE;
            } catch (RuntimeException e) {
                // the page may be loading: try again until the deadline
            }
            // The deadline is tested after each attempt, so even with waitMillis at 0 the check
            // runs once.
            if (System.currentTimeMillis() >= deadline) return Boolean.FALSE;
            pause(POLL_MILLIS);
        }
    }

    /**
     * Whether a text matches a Selenese pattern.
     */
    static boolean matches(String pattern, String actual) {
        // A null text matches no pattern.
        if (actual == null) return false;
        // find() searches anywhere in the text, and DOTALL lets . match line breaks, so regexp:Sav
        // matches "Saved".
        if (pattern.startsWith("regexp:")) return Pattern.compile(pattern.substring(7), Pattern.DOTALL).matcher(actual).find();
        if (pattern.startsWith("regexpi:")) {
            return Pattern.compile(pattern.substring(8), Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(actual).find();
        }
        // The whole text must be equal, with no wildcards.
        if (pattern.startsWith("exact:")) return actual.equals(pattern.substring(6));
        // A pattern without a known prefix is treated as a glob.
        if (pattern.startsWith("glob:")) pattern = pattern.substring(5);
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            // * becomes .* and ? becomes any one character, while every other character is quoted,
            // so "a.b*" matches "a.bcd" but not "axbcd".
            if (c == '*') regex.append(".*");
            else if (c == '?') regex.append('.');
            else regex.append(Pattern.quote(String.valueOf(c)));
        }
        // matches() needs the whole text to fit, unlike find() in the regexp forms, so the glob
        // "Save" does not match "Saved".
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(actual).matches();
    }
}
