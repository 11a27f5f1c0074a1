/*
 * Serves each HTTP request, GET or POST alike, by building an RPCManager over it and running every
 * queued operation in order, answering each through that manager. Plain RPC requests and data
 * source requests go to separate handlers. A failed data source operation becomes a failure
 * response for that operation alone, and the rest continue. Any other throwable that reaches
 * processRequest goes to handleError, and on every exit path the request timer is stopped and the
 * response buffer flushed, including the early return for a resubmit.
 */
package com.belvenix.servlet;

import com.belvenix.base.UpdateWithoutPKException;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.log.Logger;
import com.belvenix.rpc.ClientMustResubmitException;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.RPCRequest;
import com.belvenix.rpc.RPCResponse;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IDACall extends BaseServlet {
	public static int index=0;
    
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException  {
        processRequest(request, response);// 普通的post请求
    }
 
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException  {
        processRequest(request, response);// 普通的get请求
    }
    
    public void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException  {
        // times the handling of this request
        RequestTimer requestTimer = new RequestTimer(request);
        
        RPCManager rpc = null;
        // if encoding is set to "none", don't set any particular encoding
        String encoding = getServletConfig().getInitParameter("encoding");
        // Without an encoding init parameter UTF-8 is used; the check is case-insensitive, so
        // "None" or "NONE" also skip setting the request charset and the content type.
        if (encoding == null) encoding = "UTF-8";
        if (!(encoding.toLowerCase().equals("none"))) {
            // otherwise, set charset on request & response
            request.setCharacterEncoding(encoding);
            response.setContentType("text/plain;charset=" + encoding);
        }
        
        try {
            RequestContext context = RequestContext.instance(this, request, response);
            
            try {
            	// 构造RPCManager实例
            	System.out.println("~~~~~~~~~~~~~初始化request.getParameterMap(); = "+request.getParameterMap());
                // If the client must resubmit, nothing is processed and the method returns; the
                // finally block still stops the timer and flushes the response.
                rpc = new RPCManager(this, request, response);
            }
            catch (ClientMustResubmitException cmre) {
                // the client is asked to resubmit the request
                return;
            }
            
        	processRPCTransaction(rpc, context);
            return;
        }
        catch (Throwable e) {
            // Catches anything from building the context or running the transaction, including
            // whatever escapes the RPC branch of processRPCTransaction, which has no catch of its
            // own.
            handleError(response,e);
        }
        finally {            
            requestTimer.stop();
            
            try {
                response.flushBuffer();                
            } catch (IOException ioe) {
                // ignore failures to flush, e.g. interrupted network connections
            }
        }        
        
    }
    public void processRPCTransaction(RPCManager rpc, RequestContext context) throws Exception{
        // iterate across the list of requests
        log.info("~~~~~~~~~~~~~~~~~~~~~~~~Performing " + rpc.requestCount() + " operation(s)");
        // Requests are handled one at a time in the order the manager returns them, and each
        // response is sent before the next request runs.
        for (Iterator i = rpc.getRequests().iterator(); i.hasNext();) {
        	log.info("~~~~~~~~~~~~~~~~~~~~~~~~进入循环");
        	Object r = i.next();
            // This branch has no catch, so whatever handleRPCRequest or send lets through ends the
            // loop and skips any later requests.
            if (r instanceof RPCRequest) {
            	log.info("~~~~~~~~~~~~~~~~~~~~~~~~进入循环11");
                RPCRequest rpcRequest = (RPCRequest)r;
                rpc.send(rpcRequest, handleRPCRequest(rpcRequest, rpc, context));
            } else {
                // Every element that is not an RPCRequest is treated as a DSRequest.
                DSRequest dsRequest = (DSRequest)r;
                try {
                    rpc.send(dsRequest, handleDSRequest(dsRequest, rpc, context));
                } catch(Exception e) {
                    // On any Exception while processing a requests, we recover gracefully by
                    // allowing other requests to be performed and returning errors for just the
                    // DSRequests that actually failed
                    Logger.observeThread();
                    // Logging is wrapped so that an exception from getOperation cannot stop the
                    // failure response below from being sent.
                    try {
                        log.error("Error executing operation: " + dsRequest.getOperation(), e);
                    } catch(Exception e2) {
                        // just in case DSRequest.getOperation() throws
                    }
                    rpc.sendFailure(dsRequest,e);
                } 
            }
        }
    }
    
    /**
     * Runs one data source operation and turns an Exception from it into a failure DSResponse
     * instead of throwing, so the caller's catch only sees failures raised while building that
     * response.
     */
    public DSResponse handleDSRequest(DSRequest dsRequest, RPCManager rpc, RequestContext context)
            throws Exception {
        DSResponse response = null;
        try {
            try {
                response = dsRequest.execute();
            } catch (Exception e) {
                String errorToString = e.toString();
                // Some exceptions have no useful toString() result; for those, log the
                // exception class and message explicitly.
                StackTraceElement[] stack = e.getStackTrace();
                // The stack is saved first because fillInStackTrace replaces the trace with the
                // current call site; t is the same exception object that fillInStackTrace returns.
                Throwable t = e.fillInStackTrace();
                // rewrite the stack, since fillInStackTrace replaced it
                e.setStackTrace(stack);
                // An empty toString would hide the cause, so in that case the class name and
                // message are logged explicitly.
                if (errorToString == null || errorToString.equals("") || t == null) { 
                    e.setStackTrace(stack);
                    RequestContext.staticLog.warn("dsRequest.execute() failed: " + e.getClass().getName() + ": " +
                        e.getMessage() + " (The original exception may be missing information)", e);
                } else {
                    RequestContext.staticLog.warn("dsRequest.execute() failed: ", e);
                }

                DSResponse dsResponse = new DSResponse(dsRequest == null ? null : dsRequest.getDataSource());
                
                // An update without a primary key gets its own status code -9 and every other
                // exception gets STATUS_FAILURE; either way the exception message becomes the
                // response data.
                if(e instanceof UpdateWithoutPKException){
                	dsResponse.setStatus(-9);   
                }else{
                	dsResponse.setStatus(DSResponse.STATUS_FAILURE);
                }
                
                dsResponse.setData(e.getMessage());
                System.out.println("异常信息*************："+e.getMessage());
                response = dsResponse;
            }
        } catch (Throwable e) {
            // failures while handling the error are passed on to the caller
            if (e instanceof Exception) throw (Exception)e;
            if (e instanceof Error) throw (Error)e;
            // A Throwable that is neither an Exception nor an Error is wrapped so that it fits the
            // declared throws clause.
            throw new Exception(e);
        }

        return response;
    }
    
    /**
     * Runs one plain RPC request; an Exception from execute is logged and returned as a
     * STATUS_FAILURE response whose data is the exception message, so it does not reach
     * processRPCTransaction.
     */
    public RPCResponse handleRPCRequest(RPCRequest rpcRequest, RPCManager rpc, RequestContext context)
    	throws Exception {

		RPCResponse rpcResponse = null;
		try {
			rpcResponse = rpcRequest.execute();
		} catch (Exception e) {
			RequestContext.staticLog.warn("rpcRequest.execute() failed: ", e);

			rpcResponse = new RPCResponse();
			rpcResponse.setStatus(RPCResponse.STATUS_FAILURE);
			rpcResponse.setData(e.getMessage());
		}
		return rpcResponse;
	}
}
