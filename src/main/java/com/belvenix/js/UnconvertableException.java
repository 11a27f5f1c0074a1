package com.belvenix.js;

/**
 * Thrown when an object can't be translated to JavaScript or JSON.
 */
public class UnconvertableException extends Exception {

    public UnconvertableException() {
        super();
    }

    public UnconvertableException(String message) {
        super(message);
    }
}
