package com.belvenix.servlet;

import com.belvenix.log.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Times the handling of one request: made when handling starts, stop() logs the elapsed time
 * to the timing log category.
 */
public class RequestTimer {

    private static Logger ownLog = new Logger("com.belvenix.timing.Timing");

    private long start;
    private String description;
    private boolean stopped = false;

    public RequestTimer(HttpServletRequest request) {
        this.start = System.currentTimeMillis();
        String query = request.getQueryString();
        this.description = request.getMethod() + " " + request.getRequestURI()
                + (query == null ? "" : "?" + (query.length() > 200 ? query.substring(0, 200) + "..." : query));
    }

    public void stop() {
        if (stopped) return;
        stopped = true;
        long elapsed = System.currentTimeMillis() - start;
        Logger log = Logger.timing != null ? Logger.timing : ownLog;
        log.debug("Processed " + description + " in " + elapsed + "ms");
    }
}
