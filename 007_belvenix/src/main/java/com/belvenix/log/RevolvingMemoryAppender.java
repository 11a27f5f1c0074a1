package com.belvenix.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.SequencedHashMap;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Each logger can hold one of these, which will store
 * the last N lines that get logged.  If a problem arises, this can
 * come in handy to debug the last running session.
 *
 * <UL>
 *  <LI> name: The name of the log, just like the name that goes with
 *  any other logging facility.  Use a unique name for unique logs.
 * 	<LI> maxEntries: Tells how many log entries to keep stored.
 *  <LI> layout: The layout used to format each entry.
 *  </UL>
 */

public class RevolvingMemoryAppender extends AppenderSkeleton {

    /**
     * Static and shared by every instance, keyed by appender name. Appenders with the same name
     * write to one list, and insertion order keeps getLogNames() stable.
     */
    protected static Map logs = new SequencedHashMap();
    protected int maxEntries = 50;

    public static List getLogNames() {
        synchronized (logs) {
            return new ArrayList(logs.keySet());
        }
    }

    public static List getLogEntries(String name) {
        return (List)logs.get(name);
    }

    public void setName(String name) {
        this.name = name;
        // The map is not synchronized, so the check and the put have to happen together under the
        // lock.
        synchronized (logs) {
            List log = (List)logs.get(name);
            if (log == null) {
                log = Collections.synchronizedList(new ArrayList());
                logs.put(name, log);
            }
        }
    }

    public void setMaxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    public int getMaxEntries() {
        return this.maxEntries;
    }

    public synchronized void append(LoggingEvent event) {
        // Depends on setName() having created the list; without it this returns null.
        List logEntries = getLogEntries(name);
        synchronized(logEntries) {
           while (logEntries.size() >= maxEntries) logEntries.remove(0);
            logEntries.add(new LogEntry(layout.format(event),event.getLevel().toString()));
        }


    }

    public boolean requiresLayout() {
        return true;
    }

    public void close() {

    }


}
