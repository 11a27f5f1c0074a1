package com.belvenix.servlet;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.log.Logger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the framework's servlets: a logger and the settings, PATCH dispatched to doPatch,
 * and errors reported to the client.
 */
public class BaseServlet extends HttpServlet {

    protected Logger log = new Logger(getClass().getName());

    protected Config config = Config.getGlobal();

    /**
     * Sends PATCH requests to doPatch and everything else to HttpServlet's dispatch; the
     * request context made on this thread during the call is dropped afterwards.
     */
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        RequestContext previous = RequestContext.getThreadLocal();
        try {
            if ("PATCH".equalsIgnoreCase(request.getMethod())) {
                doPatch(request, response);
            } else {
                super.service(request, response);
            }
        } finally {
            RequestContext.setThreadLocal(previous);
        }
    }

    /**
     * PATCH is not supported unless a subclass overrides this.
     */
    protected void doPatch(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "PATCH is not supported by this URL");
    }

    /**
     * Logs the error and writes it to the client as the response body (the status set so far
     * is kept).
     */
    public void handleError(HttpServletResponse response, Throwable t) {
        t = Reflection.getRealTargetException(t);
        log.error("Error handling request", t);
        ServletTools.writeError(response, null, t);
    }
}
