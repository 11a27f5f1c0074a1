/*
 * Adapts the project's logging interface to log4j 1.2: each instance wraps the log4j logger for
 * one subsystem and forwards messages, enabled checks and level changes to it, while the static
 * methods configure the shared log4j repository and read or set levels by category name. Levels
 * cross between the two systems only through fromLog4j and toLog4j. The MDC methods act on log4j's
 * per-thread diagnostic context, so values put on one thread are not seen on another.
 */
package com.belvenix.log;

import com.belvenix.util.DataTools;

import org.apache.log4j.LogManager;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.DefaultRepositorySelector;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.xml.DOMConfigurator;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * ILogger over log4j 1.2. Its configuration is the classpath resource log4j.xml.
 */
public class Log4jLogger implements ILogger {

    public static final String CONFIG_RESOURCE = "log4j.xml";

    private static final Object repositoryGuard = new Object();

    private final org.apache.log4j.Logger log;

    public Log4jLogger(String subsystem) {
        log = org.apache.log4j.Logger.getLogger(subsystem);
    }

    public static void init(boolean logEnabled) {
        URL url = Log4jLogger.class.getClassLoader().getResource(CONFIG_RESOURCE);
        if (url != null) {
            // Resetting first drops appenders and levels from any earlier configuration so they
            // don't stay active alongside the new ones; when the resource is absent the current
            // configuration is left as it is.
            LogManager.resetConfiguration();
            DOMConfigurator.configure(url);
        }
        // The repository-wide threshold silences every logger, whatever level each one has set for
        // itself.
        if (!logEnabled) LogManager.getLoggerRepository().setThreshold(org.apache.log4j.Level.OFF);
        // asynchronous appenders write out what they still hold when the JVM exits
        Runtime.getRuntime().addShutdownHook(new Thread(LogManager::shutdown));
    }

    public static Object getLoggerRepository() {
        return LogManager.getLoggerRepository();
    }

    public static void setLoggerRepository(Object repository) {
        // The parameter is typed Object so callers need no log4j types, and a value that is not a
        // LoggerRepository fails the cast; passing the same guard each time lets later calls
        // replace the selector, which log4j refuses when a different guard is given.
        LogManager.setRepositorySelector(new DefaultRepositorySelector((LoggerRepository) repository), repositoryGuard);
    }

    public static Level getLevelForCategory(String category) {
        // The effective level is inherited from the nearest ancestor category when this category
        // sets none of its own.
        return fromLog4j(org.apache.log4j.Logger.getLogger(category).getEffectiveLevel());
    }

    public static void setLevelForCategory(String category, Level level) {
        org.apache.log4j.Logger.getLogger(category).setLevel(toLog4j(level));
    }

    public static void setLevelForCategory(String category, String level) {
        // log4j turns a name it does not recognise into DEBUG rather than failing.
        org.apache.log4j.Logger.getLogger(category).setLevel(org.apache.log4j.Level.toLevel(level));
    }

    /**
     * The loggers log4j has created, each as {category, threshold}.
     */
    public static List getCurrentLoggers() {
        List loggers = new ArrayList();
        for (Enumeration e = LogManager.getCurrentLoggers(); e.hasMoreElements(); ) {
            org.apache.log4j.Logger logger = (org.apache.log4j.Logger) e.nextElement();
            // The threshold shown is the effective one, so inherited levels are listed too.
            loggers.add(DataTools.buildMap("category", logger.getName(),
                    "threshold", logger.getEffectiveLevel().toString()));
        }
        return loggers;
    }

    static Level fromLog4j(org.apache.log4j.Level level) {
        if (level == null) return null;
        // Any level other than the five listed, such as TRACE or ALL, is reported as DEBUG.
        switch (level.toInt()) {
            case org.apache.log4j.Level.OFF_INT: return Logger.OFF;
            case org.apache.log4j.Level.FATAL_INT: return Logger.FATAL;
            case org.apache.log4j.Level.ERROR_INT: return Logger.ERROR;
            case org.apache.log4j.Level.WARN_INT: return Logger.WARN;
            case org.apache.log4j.Level.INFO_INT: return Logger.INFO;
            default: return Logger.DEBUG;
        }
    }

    static org.apache.log4j.Level toLog4j(Level level) {
        if (level == null) return null;
        // OFF and FATAL share a number: the constant itself tells them apart
        if (level == Logger.OFF) return org.apache.log4j.Level.OFF;
        // Checks run from most to least severe, so the first match wins: a level of 5 fails FATAL,
        // ERROR and WARN (5 is above 4) and maps to INFO, since 5 is at or below 6.
        if (level.isGreaterOrEqual(Logger.FATAL)) return org.apache.log4j.Level.FATAL;
        if (level.isGreaterOrEqual(Logger.ERROR)) return org.apache.log4j.Level.ERROR;
        if (level.isGreaterOrEqual(Logger.WARN)) return org.apache.log4j.Level.WARN;
        if (level.isGreaterOrEqual(Logger.INFO)) return org.apache.log4j.Level.INFO;
        return org.apache.log4j.Level.DEBUG;
    }

    public void fatal(String message) { log.fatal(message); }
    public void fatal(String message, Throwable t) { log.fatal(message, t); }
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
    /**
     * log4j offers shortcut checks only for debug and info, so the other levels ask isEnabledFor
     * directly.
     */
    public boolean isWarnEnabled() { return log.isEnabledFor(org.apache.log4j.Level.WARN); }
    public boolean isErrorEnabled() { return log.isEnabledFor(org.apache.log4j.Level.ERROR); }
    public boolean isFatalEnabled() { return log.isEnabledFor(org.apache.log4j.Level.FATAL); }

    public Level getLevel() {
        return fromLog4j(log.getEffectiveLevel());
    }

    public void setLevel(Level level) {
        // A null level clears this logger's own level, so it inherits from its ancestors again.
        log.setLevel(toLog4j(level));
    }

    public void clearMDC() {
        MDC.clear();
    }

    public void putMDC(String key, Object value) {
        MDC.put(key, value);
    }

    public void removeMDC(String key) {
        MDC.remove(key);
    }

    public Object getMDC(String key) {
        return MDC.get(key);
    }

    public Map getMDC() {
        // No context may exist yet for this thread; the copy also keeps callers from changing the
        // live context.
        Hashtable context = MDC.getContext();
        return context == null ? new HashMap() : new HashMap(context);
    }
}
