package com.belvenix.datasource;

/**
 * Thrown when a DataSource is asked for an operation type it does not implement.
 */
public class OperationNotSupportedException extends Exception {

    public OperationNotSupportedException(String message) {
        super(message);
    }
}
