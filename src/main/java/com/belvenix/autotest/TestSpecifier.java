package com.belvenix.autotest;

import com.belvenix.log.Logger;
import com.thoughtworks.selenium.Selenium;

import java.net.URLEncoder;

/**
 * One test for TestRunnerHelper.test to run in an open Selenium session, in one of three forms:
 * <ul>
 * <li>a .test page: (url, name) opens the page, whose in-page runner then runs its tests;</li>
 * <li>a showcase example: (id, url, scLocator) clicks the example's row in the showcase's example
 *     tree (the locator), which loads the example at url;</li>
 * <li>a class of a test-runner application: (url, name, testClasses, showcase) opens the runner
 *     page, passing it the classes of the span in its "testClasses" parameter, when testClasses is
 *     given; every test then asks the page for its next test through the showcase's next-test
 *     callback, and tells it of the end through the test-complete callback.</li>
 * </ul>
 */
public class TestSpecifier {

    private static Logger log = new Logger(TestSpecifier.class.getName());

    private String id;
    private String url;
    private String name;
    private String scLocator;
    private String testClasses;
    private ShowcaseSpecifier showcase;

    public TestSpecifier(String url, String name) {
        this.url = url;
        this.name = name;
    }

    public TestSpecifier(String id, String url, String scLocator) {
        this.id = id;
        this.url = url;
        this.scLocator = scLocator;
    }

    public TestSpecifier(String url, String name, String testClasses, ShowcaseSpecifier showcase) {
        this.url = url;
        this.name = name;
        this.testClasses = testClasses;
        this.showcase = showcase;
    }

    /** The name results are filed under: the given name, else the example id, else the URL. */
    public String getTestName() {
        if (name != null) return name;
        if (id != null) return id;
        return url;
    }

    /** The showcase example's id (the key of its Selenium HTML scripts); null for other tests. */
    public String getTestId() {
        return id;
    }

    public void run(Selenium selenium) {
        if (scLocator != null) {
            log.info("opening example " + id + " (" + url + ")");
            selenium.click(scLocator);
            return;
        }
        if (showcase != null) {
            if (testClasses != null) {
                String location = url;
                try {
                    location = Utils.addURLArgument(url, "testClasses=" +
                                                    URLEncoder.encode(testClasses, "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    // UTF-8 is always there
                }
                selenium.open(location);
            }
            String next = showcase.getNextTestCallback();
            if (next != null) Utils.getEvalWithTry(selenium, next);
            return;
        }
        selenium.open(url);
    }

    public void complete(Selenium selenium) {
        if (showcase == null) return;
        String callback = showcase.getTestCompleteCallback();
        if (callback != null) Utils.getEvalWithTry(selenium, callback);
    }
}
