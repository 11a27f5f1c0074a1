package com.belvenix.datasource;

import com.belvenix.log.Logger;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The data of a streamed DSResponse: reads its records one at a time from the response's
 * DataSource (hasNextRecord / streamNextRecordAsObject) instead of holding them all in memory.
 */
public class StreamingResponseIterator implements Iterator {

    private static Logger log = new Logger(StreamingResponseIterator.class.getName());

    private DSResponse response;

    public StreamingResponseIterator(DSResponse response) {
        this.response = response;
    }

    public boolean hasNext() {
        try {
            return response.getDataSource().hasNextRecord(response);
        } catch (StreamingResponseException e) {
            log.warn("Error while streaming the response", e);
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        try {
            return response.getDataSource().streamNextRecordAsObject(response);
        } catch (StreamingResponseException e) {
            log.warn("Error while streaming the response", e);
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public void remove() {
        throw new UnsupportedOperationException("Records of a streamed response cannot be removed");
    }
}
