package com.belvenix.rpc;

import javax.servlet.http.HttpServletRequest;

/**
 * Turns an HTTP request into the requests of an RPCManager's queue (RPCManager.addRequest),
 * in place of the RPCManager's own transaction parser.
 */
public interface HttpServletRequestParser {

    public void parseRequest(RPCManager rpc, HttpServletRequest request) throws Exception;
}
