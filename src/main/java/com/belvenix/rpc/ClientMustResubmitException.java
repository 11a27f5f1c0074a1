package com.belvenix.rpc;

/**
 * Thrown while parsing a transaction that arrived without its payload: the client has already
 * been told to resubmit it, so the caller must stop handling the request.
 */
public class ClientMustResubmitException extends Exception {

    public ClientMustResubmitException(String message) {
        super(message);
    }
}
