package com.belvenix.datasource;

/**
 * Thrown by the record streaming methods of a DataSource (hasNextRecord, streamNextRecord) when
 * the DataSource can't stream or the stream fails.
 */
public class StreamingResponseException extends Exception {

    public StreamingResponseException(String message) {
        super(message);
    }

    public StreamingResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
