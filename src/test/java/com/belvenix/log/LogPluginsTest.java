/*
 * Checks three log4j plug-ins as the server's configuration installs them: the colouring layout on
 * STDOUT, the MEMORY revolving appender, and the TRANSIENT async appender on com.belvenix, which
 * holds events back until a FATAL one arrives. startServer calls TestServer.baseUrl() before any
 * test runs. event() builds a LoggingEvent directly, so a layout can be formatted without logging
 * through an appender.
 */
package com.belvenix.log;

import com.belvenix.test.TestServer;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.AsyncAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The log4j plug-ins as the server's log4j configuration sets them up.
 */
public class LogPluginsTest {

    @BeforeAll
    public static void startServer() throws Exception {
        TestServer.baseUrl();
    }

    private static LoggingEvent event(org.apache.log4j.Level level, String message) {
        org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("test.layout");
        return new LoggingEvent(logger.getName(), logger, level, message, null);
    }

    @Test
    public void consoleColoursWarnAndErrorLines() {
        Layout layout = org.apache.log4j.Logger.getRootLogger().getAppender("STDOUT").getLayout();
        assertTrue(layout instanceof ANSIColorizedPatternLayout);
        // ESC, character 27, opens each ANSI sequence: 33m is yellow for WARN, 31m is red for
        // ERROR, and 0m resets at the end of the line.
        String esc = String.valueOf((char) 27);
        String warn = layout.format(event(org.apache.log4j.Level.WARN, "careful"));
        assertTrue(warn.startsWith(esc + "[33m"), warn);
        assertTrue(warn.endsWith(esc + "[0m"), warn);
        assertTrue(layout.format(event(org.apache.log4j.Level.ERROR, "broken")).startsWith(esc + "[31m"));
        // INFO lines carry no escape code at all.
        assertFalse(layout.format(event(org.apache.log4j.Level.INFO, "plain")).contains(esc));
    }

    @Test
    public void memoryAppenderKeepsTheLastMaxEntries() {
        org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("test.memory");
        for (int i = 0; i < 510; i++) logger.info("memory line " + i);
        Collection entries = RevolvingMemoryAppender.getLogEntries("MEMORY");
        assertEquals(500, entries.size());
        List<Map> list = new ArrayList<Map>(entries);
        Map last = list.get(list.size() - 1);
        assertTrue(((String) last.get("logMessage")).contains("memory line 509"));
        assertEquals(org.apache.log4j.Level.INFO_INT, last.get("level"));
        assertNotNull(last.get("timeStamp"));
        assertNotNull(last.get("threadName"));
        assertTrue(RevolvingMemoryAppender.getLogNames().contains("MEMORY"));
    }

    @Test
    public void fatalWritesOutTheBufferedEventsOldestFirst() throws Exception {
        List<String> seen = new ArrayList<String>();
        Map<String, String> threads = new HashMap<String, String>();
        AppenderSkeleton capture = new AppenderSkeleton() {
            protected void append(LoggingEvent e) {
                // AsyncAppender delivers on its own dispatch thread, so both collections are
                // guarded by seen's lock on every access.
                synchronized (seen) {
                    seen.add(e.getLevel() + " " + e.getRenderedMessage());
                    threads.put(e.getRenderedMessage(), e.getThreadName());
                }
            }
            public void close() {}
            public boolean requiresLayout() { return false; }
        };
        AsyncAppender transientAppender = (AsyncAppender) org.apache.log4j.Logger.getLogger("com.belvenix").getAppender("TRANSIENT");
        transientAppender.addAppender(capture);
        try {
            Logger log = new Logger("com.belvenix.test.Transient");
            // The debug call runs on a thread named holder, so the dump can be checked for keeping
            // each event's original thread name.
            Thread holder = new Thread(() -> log.debug("held back 1"), "holder");
            holder.start();
            holder.join();
            log.info("passed and held 2");
            // Before the FATAL event, the DEBUG line has not reached the capture appender, while
            // the INFO line has already passed through.
            synchronized (seen) { assertFalse(seen.contains("DEBUG held back 1")); }
            log.fatal("the end");
            // The dump arrives asynchronously, so the test polls every 50 ms, for up to 10
            // seconds, until the end marker appears.
            long deadline = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < deadline) {
                synchronized (seen) { if (seen.contains("FATAL ------END TRANSIENT BUFFER DUMP------")) break; }
                Thread.sleep(50);
            }
            synchronized (seen) {
                int start = seen.indexOf("FATAL ------TRANSIENT BUFFER DUMP FOLLOWS------");
                assertTrue(start >= 0, seen.toString());
                List<String> dump = seen.subList(start, seen.size());
                assertTrue(dump.indexOf("DEBUG held back 1") < dump.indexOf("INFO passed and held 2"));
                // An index above 0 places the held DEBUG line after the dump header, inside the
                // dump.
                assertTrue(dump.indexOf("DEBUG held back 1") > 0);
                assertEquals("holder", threads.get("held back 1"));
                assertTrue(seen.contains("FATAL the end"));
                // The INFO line appears twice: once when it was logged, before the header, and
                // again inside the dump.
                assertTrue(seen.indexOf("INFO passed and held 2") < start);
            }
        } finally {
            // Removing the capture appender in finally keeps it off the shared TRANSIENT appender
            // for later tests, even when an assertion fails.
            transientAppender.removeAppender(capture);
        }
    }
}
