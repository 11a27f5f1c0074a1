package com.belvenix.datasource;

/**
 * Thrown when some completion callbacks of a transaction failed during commit, so its changes
 * may have been committed only in part.
 */
public class PartialCommitException extends Exception {

    public PartialCommitException(String message) {
        super(message);
    }
}
