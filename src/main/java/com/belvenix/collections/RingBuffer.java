/*
 * Keeps the most recent appends in a fixed-size array, overwriting the oldest, and lists them
 * oldest first.
 */
package com.belvenix.collections;

import java.util.ArrayList;
import java.util.List;

public class RingBuffer {

    protected Object[] buffer;
    protected int currentPointer;
    protected int lastPointer;

    public synchronized void append(Object toAppend) {
        lastPointer = currentPointer;
        buffer[currentPointer++] = toAppend;
        if (currentPointer >= buffer.length) {
            currentPointer = 0;
        }
    }

    /**
     * Walks from currentPointer, the oldest slot, to lastPointer, the newest, skipping empty
     * slots. With size 3, after appending A, B, C, D the array is D, B, C with currentPointer 1
     * and lastPointer 0, giving B, C, D.
     */
    public synchronized List toList() {
        List result = new ArrayList();
        int enumPointer = currentPointer;
        while (enumPointer != lastPointer) {
            if (buffer[enumPointer] != null) result.add(buffer[enumPointer]);
            enumPointer++;
            if (enumPointer >= buffer.length) enumPointer = 0;
        }
        if (buffer[enumPointer] != null) result.add(buffer[enumPointer]);
        return result;
    }

    public RingBuffer(int size) {
        buffer = new Object[size];
    }
}
