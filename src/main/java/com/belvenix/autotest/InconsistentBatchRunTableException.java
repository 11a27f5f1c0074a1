package com.belvenix.autotest;

/**
 * Thrown when the batch-run DataSource does not hold what a batch's state tracking expects: no
 * row or several rows for one batchStartTime, a suite state other than the expected one, or a
 * batch without the predecessor it needs for a differences report.
 */
public class InconsistentBatchRunTableException extends Exception {

    public InconsistentBatchRunTableException(String message) {
        super(message);
    }
}
