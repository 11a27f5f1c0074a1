/*
 * Mutable holder for the outcome of one test case run: its name, start and end times, timeout
 * data, raw error or partial response texts, and the list of individual TestResult entries.
 * Callers fill it through the setters. allTestsSuccessful reduces the list to one pass/fail flag,
 * so setTestResults must be called before that check means anything.
 */
package com.belvenix.autotest.model;

import java.util.Date;
import java.util.List;

public class TestCaseResults {

    private String testName;
    /**
     * Set when the run did not finish in time; callers check it before reading testResults.
     */
    private boolean timeoutError;
    /**
     * Text kept when only part of a report was received.
     */
    private String partialReport;
    /**
     * Raw response text that could not be turned into results; null when parsing succeeded.
     */
    private String unparsableResponse;
    private String seleniumError;
    private Date startTime;
    private Date endTime;
    /**
     * Timeout limit recorded for this run, stored as given.
     */
    private int timeoutInSeconds;
    /**
     * Null until setTestResults is called; allTestsSuccessful treats null as not successful.
     */
    private List<TestResult> testResults;

    public String getTestName() {
        return testName;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public boolean isTimeoutError() {
        return timeoutError;
    }

    public void setTimeoutError(boolean timeoutError) {
        this.timeoutError = timeoutError;
    }

    public String getPartialReport() {
        return partialReport;
    }

    public void setPartialReport(String partialReport) {
        this.partialReport = partialReport;
    }

    public String getUnparsableResponse() {
        return unparsableResponse;
    }

    public void setUnparsableResponse(String unparsableResponse) {
        this.unparsableResponse = unparsableResponse;
    }

    public String getSeleniumError() {
        return seleniumError;
    }

    public void setSeleniumError(String seleniumError) {
        this.seleniumError = seleniumError;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public int getTimeoutInSeconds() {
        return timeoutInSeconds;
    }

    public void setTimeoutInSeconds(int timeoutInSeconds) {
        this.timeoutInSeconds = timeoutInSeconds;
    }

    public List<TestResult> getTestResults() {
        return testResults;
    }

    public void setTestResults(List<TestResult> testResults) {
        this.testResults = testResults;
    }

    /**
     * Returns false when no list has been set and true for an empty list. For example, results of
     * "success", "success" and "timeout" give false.
     */
    public boolean allTestsSuccessful() {
        if (null == testResults) {
            return false;
        }
        for (TestResult r : testResults) {
            if (!r.getResult().equals(TestResult.TEST_RESULT_SUCCESS))
                return false;
        }
        return true;
    }

}
