package com.belvenix.util;

/**
 * Thrown by a validator that is configured wrongly (a missing or unusable parameter), as opposed
 * to a value that fails validation, which is reported as an ErrorMessage.
 */
public class ValidatorException extends Exception {

    public ValidatorException(String message) {
        super(message);
    }

    public ValidatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
