package com.belvenix.base;

/**
 * Thrown when an update or remove would run without values for the primary keys, i.e. it
 * could touch more than the one intended record.
 */
public class UpdateWithoutPKException extends Exception {

    public UpdateWithoutPKException(String message) {
        super(message);
    }
}
