/*
 * JUnit tests that run browser test pages through TestRunnerHelper and turn every non-success
 * outcome into a JUnit failure. The first test runs one test URL on the configured HTTP port in a
 * single browser. The second calls testAll with a callback that checks each test case's results as
 * it receives them.
 */
package com.belvenix.autotest.junit;

import com.belvenix.autotest.TestRunner;
import com.belvenix.autotest.TestRunnerConfiguration;
import com.belvenix.autotest.TestRunnerHelper;
import com.belvenix.autotest.model.TestCaseResults;
import com.belvenix.autotest.model.TestResult;

import junit.framework.TestCase;

import org.junit.Test;

public class AutoTextTestCase {

    @Test
    public void testAutoChildLocatorsForFirefox() {
        TestRunnerConfiguration config = TestRunner.getConfiguration();
        TestCaseResults results = TestRunnerHelper.test(
            "http://localhost:" + config.getHttpPort(null) + "/isomorphic/QA/AutoTest/AutoChildLocators.test",
            "*firefox3");
        // A timeout is reported on its own, without looking at the per-test results.
        if (results.isTimeoutError())
            TestCase.fail("tests failed due timeout");
        else {
            for (TestResult tr : results.getTestResults()) {
                // Putting the literal first means a null result counts as a failure instead of
                // throwing a NullPointerException.
                if (!"success".equals(tr.getResult())) {
                    // TestCase.fail throws, so only the first failing result in the list is
                    // reported.
                    TestCase.fail(tr.getDetails());
                }
            }
        }

    }


    @Test
    public void testAll() {
        TestRunnerHelper.testAll("*googlechrome", true, true, null, true, new TestRunnerHelper.TestCallback() {
            public void onTestResults(TestCaseResults testCaseResults) {
                if (testCaseResults.isTimeoutError()) {
                    TestCase.fail(testCaseResults.getTestName() + ": test failed due timeout");
                } else if (testCaseResults.getUnparsableResponse() != null) {
                    TestCase.fail(testCaseResults.getTestName() + ": test response incorrect: \n"
                        + testCaseResults.getUnparsableResponse());
                } else {
                    for (TestResult tr : testCaseResults.getTestResults()) {
                        // As in the single-browser test, a null result is treated as a failure and
                        // only the first failure is reported.
                        if (!"success".equals(tr.getResult()))
                            TestCase.fail(testCaseResults.getTestName() + " error:" + tr.getDetails());
                    }
                }

            }
        });
    }
}
