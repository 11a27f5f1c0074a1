package com.belvenix.datasource;

import com.belvenix.log.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Drains Log4jDataSourceAppender.dispatchQueue on one daemon thread, adding every queued event as
 * a record to the DataSource named with it. A record holds eventTime, level, category, thread,
 * message, throwable (the stack trace as text) and ndc, plus the MDC entries; only values for
 * fields of the DataSource are kept. The thread ignores its own logging, so records written
 * while dispatching don't come back through the appender.
 */
public class Log4jDataSourceDispatcher implements Runnable {

    private static Logger log = new Logger(Log4jDataSourceDispatcher.class.getName());

    /** The DataSource that events go to when the appender names none. */
    public static final String DEFAULT_DATASOURCE = "serverLog";

    private static Thread thread;

    /**
     * Starts the dispatcher thread, unless it is running already.
     */
    public static synchronized void start() {
        if (thread != null && thread.isAlive()) return;
        thread = new Thread(new Log4jDataSourceDispatcher(), "Log4jDataSourceDispatcher");
        thread.setDaemon(true);
        thread.start();
    }

    public void run() {
        Logger.ignoreThread();
        while (true) {
            Object item;
            try {
                item = Log4jDataSourceAppender.dispatchQueue.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                dispatch(item);
            } catch (Throwable t) {
                // the DataSource may not be available yet (or at all): the event is dropped
                log.warn("Could not add a log event to its DataSource: " + t);
            }
        }
    }

    /**
     * Adds one queued item (a Map with "event", "mdc" and "dataSource", or a bare LoggingEvent)
     * to its DataSource.
     */
    static void dispatch(Object item) throws Exception {
        LoggingEvent event;
        Map mdc = null;
        String dsName = null;
        if (item instanceof Map) {
            event = (LoggingEvent) ((Map) item).get("event");
            mdc = (Map) ((Map) item).get("mdc");
            dsName = (String) ((Map) item).get("dataSource");
        } else {
            event = (LoggingEvent) item;
        }
        if (event == null) return;
        if (dsName == null) dsName = DEFAULT_DATASOURCE;

        DataSource ds = DataSourceManager.getDataSource(dsName);
        if (ds == null) throw new Exception("no DataSource '" + dsName + "'");
        try {
            Map record = toRecord(event, mdc);
            Map values = new HashMap();
            for (Iterator i = record.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                if (ds.getField((String) entry.getKey()) != null) values.put(entry.getKey(), entry.getValue());
            }
            DSRequest add = new DSRequest(ds, "add");
            add.setValues(values);
            DSResponse response = add.execute();
            if (response.getStatus() < 0) {
                throw new Exception("status " + response.getStatus() + ": " + response.getData());
            }
        } finally {
            DataSourceManager.free(ds);
        }
    }

    /**
     * The record for an event: its properties, then the MDC entries (which don't replace them).
     */
    static Map toRecord(LoggingEvent event, Map mdc) {
        Map record = new HashMap();
        if (mdc != null) {
            for (Iterator i = mdc.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                if (entry.getKey() != null) record.put(entry.getKey().toString(), entry.getValue());
            }
        }
        record.put("eventTime", new Date(event.getTimeStamp()));
        record.put("level", event.getLevel() == null ? null : event.getLevel().toString());
        record.put("category", event.getLoggerName());
        record.put("thread", event.getThreadName());
        record.put("message", event.getRenderedMessage());
        record.put("ndc", event.getNDC());
        String[] throwable = event.getThrowableStrRep();
        if (throwable != null) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < throwable.length; i++) text.append(throwable[i]).append('\n');
            record.put("throwable", text.toString());
        }
        return record;
    }
}
