/*
 * Keeps recent log4j events in memory, grouped by appender name, for reading through the static
 * methods. setName gives each name a collection in the shared logs map, and append formats each
 * event into a Map and adds it there. All changes to the map and its collections lock on logs.
 */
package com.belvenix.log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

public class RevolvingMemoryAppender extends AppenderSkeleton {

	/**
	 * Shared by every instance and kept in insertion order; two appenders with the same name write
	 * into one collection.
	 */
	protected static Map<String, Collection> logs =
			new LinkedHashMap<String, Collection>();

	public static List<String> getLogNames() {
		synchronized (logs) {
			return new ArrayList<String>(logs.keySet());
		}
	}
	
	/**
	 * Returns the live collection, not a copy, and takes no lock; null when no appender has used
	 * the name.
	 */
	public static Collection getLogEntries(String name) {
		return logs.get(name);
	}

	public static void clearLogEntries(String name) {
		synchronized (logs) {
			Collection log = getLogEntries(name);
			if (log != null) {
				log.clear();
			}
		}
	}

	public void setName(String name) {
		this.name = name;
		synchronized(logs) {
			Collection log = getLogEntries(name);
			if (log == null) {
				// maxEntries of -1 means unbounded
				if (maxEntries == -1) {
					log = new ArrayList();
				} else{
					log = new CircularFifoQueue(maxEntries);
				}
				logs.put(name, log);
			}
		}
	}

	protected int maxEntries = 50;

	public void setMaxEntries(int maxEntries) {
		this.maxEntries = maxEntries;
		// log4j's configurators set the name, which sizes the log, before this parameter
		if (name != null) {
			synchronized (logs) {
				// Rebuilds the log at the new size and refills it. A smaller CircularFifoQueue
				// keeps only the newest entries, e.g. 50 old entries into a size-10 queue leaves
				// the last 10.
				Collection old = logs.remove(name);
				setName(name);
				if (old != null) getLogEntries(name).addAll(old);
			}
		}
	}

	public int getMaxEntries() {
		return maxEntries;
	}

	/**
	 * Set while an event is being stored, so logging triggered inside append is dropped instead of
	 * recursing.
	 */
	boolean reentrant = false;
    public void append(LoggingEvent event) {
        if (reentrant) return;
        if (Logger.threadIgnored() || Logger.threadDisabled()) return;
        reentrant=true;
        try {
            String formattedMessage = layout.format(event);

            ThrowableInformation throwableInfo = event.getThrowableInformation();
            // Layouts that ignore throwables leave the stack trace out of format(), so its lines
            // are added here, each followed by the line separator.
            if (throwableInfo != null && layout.ignoresThrowable()){
                String[] throwableRep = throwableInfo.getThrowableStrRep();
                if (throwableRep != null) {
                    for(int i = 0; i < throwableRep.length; i++) {
                        formattedMessage += throwableRep[i] + Layout.LINE_SEP;
                    }
                }
            }

            Map logEntry = new HashMap();
            logEntry.put("loggerName", name);
            logEntry.put("timeStamp", new Date(event.getTimeStamp()));
            logEntry.put("logMessage", formattedMessage);
            logEntry.put("threadName", event.getThreadName());            
            logEntry.put("level", event.getLevel().toInt());

            synchronized (logs) {
                getLogEntries(name).add(logEntry);
            }
        } finally {
            reentrant=false;
        }
    }

    public boolean requiresLayout() {
		return true;
	}

	public void close() {

	}
}
