package com.belvenix.datasource;

import com.belvenix.log.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log4j appender that queues LoggingEvent objects for dispatch to a DataSource.  Events
 *   carrying an MDC are queued together with it in a Map under "event" and "mdc".
 *
 */
public class Log4jDataSourceAppender extends AppenderSkeleton {

    /**
     * One queue shared by every instance. It holds either a bare LoggingEvent or a Map with
     * "event" and "mdc" keys, so whatever takes from it must handle both.
     */
    public static LinkedBlockingQueue dispatchQueue = new LinkedBlockingQueue();
    public static boolean requiresDataSourceDispatcher = false;

    /**
     * Sets the appender name and marks that a DataSource dispatcher is required.
     * @param name
     */
    public void setName(String name) {
        this.name = name;
        requiresDataSourceDispatcher=true;
    }

    boolean reentrant = false;

    public synchronized void append(LoggingEvent event) {
        // append is synchronized, so this flag is only seen as true when logging inside append
        // calls back into this appender on the same thread; that event is dropped.
        if (reentrant) return;
        if (Logger.threadIgnored() || Logger.threadDisabled()) return;
        reentrant=true;
        try {
            Map mdc = Logger.getMDC();
            if (mdc != null) {
                Map m = new HashMap();
                m.put("event", event);
                m.put("mdc", mdc);
                dispatchQueue.add(m);
            } else {
                dispatchQueue.add(event);
            }
        } finally {
            reentrant=false;
        }
    }


    public boolean requiresLayout() {
        return false;
    }

    public void close() {

    }

}
