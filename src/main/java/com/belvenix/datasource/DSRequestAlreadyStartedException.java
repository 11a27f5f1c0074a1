package com.belvenix.datasource;

/**
 * Thrown when a setting that must be fixed before a DSRequest starts processing (such as whether
 * it joins the transaction) is changed after processing has started.
 */
public class DSRequestAlreadyStartedException extends Exception {

    public DSRequestAlreadyStartedException(String message) {
        super(message);
    }
}
