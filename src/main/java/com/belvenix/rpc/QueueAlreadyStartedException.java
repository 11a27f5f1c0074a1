package com.belvenix.rpc;

/**
 * Thrown when a setting that governs the whole request queue is changed after the queue has
 * started processing.
 */
public class QueueAlreadyStartedException extends Exception {

    public QueueAlreadyStartedException(String message) {
        super(message);
    }
}
