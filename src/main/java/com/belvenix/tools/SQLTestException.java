package com.belvenix.tools;

/**
 * A database connection test that failed: what was being tried when it failed, and the exception
 * the driver threw.
 */
public class SQLTestException extends Exception {

    /** what failed, in words (e.g. "Unable to connect to database 'x'") */
    public String error;

    /** the exception the driver or pool threw */
    public Exception originalException;

    public SQLTestException(String error, Exception originalException) {
        super(error, originalException);
        this.error = error;
        this.originalException = originalException;
    }
}
