package com.belvenix.datasource;

import com.belvenix.log.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log4j appender that queues LoggingEvent objects for dispatch to a DataSource.  Each event is
 *   queued in a Map under "event", with the MDC under "mdc" (when there is one) and the ID of the
 *   DataSource that records it (the appender's DataSource param) under "dataSource";
 *   Log4jDataSourceDispatcher adds them to that DataSource.
 *
 */
public class Log4jDataSourceAppender extends AppenderSkeleton {

    /**
     * One queue shared by every instance, holding the Maps described above. It is bounded: while
     * it is full (the dispatcher can't keep up), further events are dropped.
     */
    public static LinkedBlockingQueue dispatchQueue = new LinkedBlockingQueue(10000);
    public static boolean requiresDataSourceDispatcher = false;

    /** The ID of the DataSource the events are added to (log4j param "DataSource"). */
    private String dataSource = Log4jDataSourceDispatcher.DEFAULT_DATASOURCE;

    /**
     * Sets the appender name, marks that a DataSource dispatcher is required and starts it.
     * @param name
     */
    public void setName(String name) {
        this.name = name;
        requiresDataSourceDispatcher=true;
        Log4jDataSourceDispatcher.start();
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    boolean reentrant = false;

    public synchronized void append(LoggingEvent event) {
        // append is synchronized, so this flag is only seen as true when logging inside append
        // calls back into this appender on the same thread; that event is dropped.
        if (reentrant) return;
        if (Logger.threadIgnored() || Logger.threadDisabled()) return;
        reentrant=true;
        try {
            // these are worked out lazily from the current thread, so they are fixed now, before
            // the dispatcher thread reads them
            event.getThreadName();
            event.getNDC();
            event.getRenderedMessage();
            event.getThrowableStrRep();
            Map mdc = Logger.getMDC();
            Map m = new HashMap();
            m.put("event", event);
            if (mdc != null) m.put("mdc", mdc);
            m.put("dataSource", dataSource);
            dispatchQueue.offer(m);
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
