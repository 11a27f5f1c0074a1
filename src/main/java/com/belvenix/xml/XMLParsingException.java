package com.belvenix.xml;

/**
 * Thrown by XML when its input is not well-formed XML (for example a file with several top-level
 * elements). The message carries the parser's message and position.
 */
public class XMLParsingException extends Exception {

    public XMLParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
