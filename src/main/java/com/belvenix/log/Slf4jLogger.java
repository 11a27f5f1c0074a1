/*
 * Sends each ILogger call to one SLF4J logger named after the subsystem, and the MDC methods to
 * SLF4J's static MDC, which keeps its values per thread rather than per logger instance.
 */
package com.belvenix.log;

import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import java.util.HashMap;
import java.util.Map;

/**
 * ILogger over SLF4J. SLF4J has no FATAL, so fatal messages go out as errors; levels are the
 * binding's business, so getLevel answers null and setLevel does nothing.
 */
public class Slf4jLogger implements ILogger {

    private final org.slf4j.Logger log;

    public Slf4jLogger(String subsystem) {
        // The subsystem string becomes the SLF4J logger name, so the binding's configuration for
        // that name decides which levels are written.
        log = LoggerFactory.getLogger(subsystem);
    }

    public void fatal(String message) { log.error(message); }
    public void fatal(String message, Throwable t) { log.error(message, t); }
    public void error(String message) { log.error(message); }
    public void error(String message, Throwable t) { log.error(message, t); }
    public void warn(String message) { log.warn(message); }
    public void warn(String message, Throwable t) { log.warn(message, t); }
    public void info(String message, Throwable t) { log.info(message, t); }
    public void info(String message) { log.info(message); }
    public void debug(String message) { log.debug(message); }
    public void debug(String message, Throwable t) { log.debug(message, t); }

    public boolean isDebugEnabled() { return log.isDebugEnabled(); }
    public boolean isInfoEnabled() { return log.isInfoEnabled(); }
    public boolean isWarnEnabled() { return log.isWarnEnabled(); }
    public boolean isErrorEnabled() { return log.isErrorEnabled(); }
    /**
     * Follows isErrorEnabled because fatal messages are written at error level, so the fatal check
     * and the fatal write always agree.
     */
    public boolean isFatalEnabled() { return log.isErrorEnabled(); }

    public Level getLevel() {
        return null;
    }

    public void setLevel(Level level) {
    }

    public void clearMDC() {
        MDC.clear();
    }

    public void putMDC(String key, Object value) {
        // SLF4J's MDC holds only strings, so the value is stored as its toString and getMDC(key)
        // returns that String, not the object put in; a null value is passed on as null.
        MDC.put(key, value == null ? null : value.toString());
    }

    public void removeMDC(String key) {
        MDC.remove(key);
    }

    public Object getMDC(String key) {
        return MDC.get(key);
    }

    public Map getMDC() {
        Map context = MDC.getCopyOfContextMap();
        // getCopyOfContextMap may return null, so an empty map is returned instead and callers
        // need no null check.
        return context == null ? new HashMap() : context;
    }
}
