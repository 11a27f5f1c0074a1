/*
 * Wraps a Log4j or SLF4J backend behind one API that is both static and per instance. A static
 * initializer reads system properties to choose the backend and start Log4j, and initialize() then
 * builds the shared category loggers. Each Logger instance keeps a subsystem name, derives a
 * package prefix from it and holds a backend ILogger. Every level method checks two per-thread
 * flags, then the level test in isEnabledFor, then builds the text from the thread's context stack
 * and the prefixes. MDC access goes through the static logger and does nothing until initialize()
 * has run, and saved category thresholds stay in a synchronized map until restored.
 */
package com.belvenix.log;

import com.belvenix.base.Config;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * A wrapper for the logging sub-system. Provides a consistent interface for logging and provides
 * implementations for the pluggable logging sub-system. Add methods here for custom logging.
 */
public class Logger {

    // Routines to indirectly modify
    // 'settings' in the log4j utility class which don't allow such direct manipulations

    public static Object getLoggerRepository() {
        // Every configuration pass-through first checks the disable flag, so a disabled thread
        // gets null here and changes nothing through the setter below.
        if (threadDisabled()) return null;
        return Log4jLogger.getLoggerRepository();
    }

    public static void setLoggerRepository(Object newRepos) {
        if (threadDisabled()) return;
        Log4jLogger.setLoggerRepository(newRepos);
    }

    // Disables all Logger methods on the current thread
    protected static final ThreadLocal<String> disableThreads = new ThreadLocal<String>();

    public static void disableThread() {
        // Only the presence of a value matters, since threadDisabled tests for non-null. Disabling
        // stops logging, level queries and configuration calls on this thread, unlike
        // ignoreThread.
        disableThreads.set("1");
    }

    public static boolean enableThread() {
        // Returns the prior state so a caller can restore it, e.g. a nested section that found the
        // thread already disabled calls disableThread() again when it finishes.
        boolean wasDisabled = threadDisabled();
        disableThreads.remove();
        return wasDisabled;
    }

    public static boolean threadDisabled() {
        return disableThreads.get() != null;
    }

    // Suppresses logging calls on the current thread; the force* methods bypass this
    protected static final ThreadLocal<String> ignoreThreads = new ThreadLocal<String>();

    public static void ignoreThread() {
        // Unlike disableThread, this only blocks the plain fatal, error, warn, info and debug
        // calls; level checks and configuration still work.
        ignoreThreads.set("1");
    }

    public static boolean observeThread() {
        // The force methods call this to lift the flag for one call, and use the returned value to
        // reapply it afterwards.
        boolean wasIgnored = threadIgnored();
        ignoreThreads.remove();
        return wasIgnored;
    }

    public static boolean threadIgnored() {
        return ignoreThreads.get() != null;
    }

    // Unwraps InvocationTargetExceptions down to the underlying exception

    public static Throwable getRealTargetException(Throwable ite) {
        // Recurses so nested wrappers are peeled fully: an InvocationTargetException wrapping
        // another that wraps an IOException yields the IOException. Null or any other Throwable is
        // returned unchanged.
        if (ite instanceof InvocationTargetException) {
            return getRealTargetException(((InvocationTargetException) ite).getTargetException());
        }
        return ite;
    }

    public static Logger global;

    public static void initialize() {
        Config.getGlobal(); // load the global config first so log
        // configuration is available during startup
        if (useLog4j) {
            ANSIColorizedPatternLayout.initialize();
        }
        // Assigning staticLog is what makes the static MDC methods work; before this line they do
        // nothing or return null.
        Logger.staticLog = new Logger(Logger.class.getName());
        staticLog.info("Logging system started.");

        // These names contain at least two dots, so the constructor takes the next-to-last segment
        // as the package name, e.g. AUTH here and TIMING on the next line.
        Logger.auth = new Logger("com.belvenix.auth.Auth");
        Logger.timing = new Logger("com.belvenix.timing.Timing");
        Logger.validation = new Logger("com.belvenix.validation.Validation");
        Logger.fileSandbox = new Logger("com.belvenix.fileSandbox.FileSandbox");
        Logger.resultData = new Logger("com.belvenix.resultData.ResultData");
        Logger.download = new Logger("com.belvenix.download.Download");
        // 'GLOBAL' has no dot, so its package name is the whole string and its prefix is 'GLOBAL -
        // '.
        Logger.global = new Logger("GLOBAL");

    }

    // Pass - through from Log4jLogger for runtime threshold-changes
    public static Level getLevelForCategory(String category) {
        // Reports OFF instead of asking the backend when the thread is disabled.
        if (threadDisabled()) return Logger.OFF;
        return Log4jLogger.getLevelForCategory(category);
    }

    public static void setLevelForCategory(String category, Level level) {
        if (threadDisabled()) return;
        Log4jLogger.setLevelForCategory(category, level);
    }

    public static void setLevelForCategory(String category, String level) {
        if (threadDisabled()) return;
        Log4jLogger.setLevelForCategory(category, level);
    }

    public static java.util.List getCurrentLoggers() {
        // A disabled thread gets a new empty list, not the backend's loggers.
        if (threadDisabled()) return new ArrayList();
        return Log4jLogger.getCurrentLoggers();
    }

    // Log levels
    public static final Level OFF = new Level(0);
    public static final Level FATAL = new Level(0);
    public static final Level ERROR = new Level(3);
    public static final Level WARN = new Level(4);
    public static final Level INFO = new Level(6);
    public static final Level DEBUG = new Level(7);
    public static final Level ALL = new Level(7);

    // Library of Logger types for logging different parts of the system
    public static Logger auth;
    public static Logger timing;
    public static Logger validation;
    public static Logger fileSandbox;
    public static Logger resultData;
    public static Logger download;

    /**
     * Read by isEnabledFor; when false every level check fails and nothing is logged. The static
     * block sets it from the iscLogEnabled property.
     */
    protected static boolean logEnabled = true;
    private static boolean prefixWithPackage = false;
    private static boolean useSlf4j = false;
    private static boolean useLog4jConfig = true;
    /**
     * Cleared when SLF4J is chosen; getLevel, setLevel and the threshold save and restore act only
     * while it is true.
     */
    public static boolean useLog4j = true;

    // Subsystem name used when none is given
    private static final String DEFAULT_SUBSYSTEM = "Undefined Subsystem";

    /**
     * Backend that receives the finished text; null until the constructor or getNativeLog creates
     * it.
     */
    private ILogger log = null;

    private ILogger getNativeLog() {
        // Lazy creation covers a Logger constructed on a disabled thread; on a disabled thread
        // with no backend yet, this returns null.
        if (log == null && !threadDisabled()) {
            if (!useSlf4j) {
                log = new Log4jLogger(subsystem);
            } else {
                log = new Slf4jLogger(subsystem);
            }
        }
        return log;
    }

    private String subsystem;
    private String packageName;
    private String packagePrefix;
    private String messagePrefix;

    /**
     * Instance override of the backend threshold; when non-null, isEnabledFor compares against it
     * instead of asking the backend.
     */
    public Level level;

    private static Logger staticLog = null;

    static {
        // Runs once when the class loads, before initialize(), so Log4j is set up before any
        // Logger instance is built.
        try {
            // This section configures the default logging system, either SLF4J or LOG4J

            // Set defaults
            Logger.logEnabled = true;
            Logger.prefixWithPackage = false;
            Logger.useSlf4j = false;
            Logger.useLog4jConfig = true;

            // Retrieve any command line properties affecting start up

            // Is logging enabled?
            // Note: All logging APIs are disabled if Logger.logEnabled is false
            String sLogEnabled = System.getProperty("iscLogEnabled");
            // Only the exact text 'false' disables logging; a missing or different value keeps the
            // default.
            if ("false".equals(sLogEnabled)) Logger.logEnabled = false;

            // Are we using SLF4J (Simple Logging Facade for Java)?
            String sUseSlf4j = System.getProperty("iscUseSlf4j");
            // Likewise, only the exact text 'true' switches to SLF4J.
            if ("true".equals(sUseSlf4j)) Logger.useSlf4j = true;

            if (Logger.useSlf4j) {
                // Should SLF4J use a log4j configuration file for LOG4J bindings?
                String sUseLog4jConfig = System.getProperty("iscUseLog4jConfig");
                if ("false".equals(sUseLog4jConfig)) Logger.useLog4jConfig = false;
                // Choosing SLF4J turns off the Log4j path, so Log4jLogger.init below is skipped
                // and level get and set become inert.
                Logger.useLog4j = false;
            }

            // Initialize Log4j here, so that logging messages can occur as early as possible
            if (Logger.useLog4j) {
                Log4jLogger.init(logEnabled);
            }

        } catch (Throwable t) {
            // Any failure, Errors included, is caught so class loading still succeeds; the stack
            // trace is captured as text and written to standard output, because logging itself may
            // not be working.
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            try {
                sw.close();
            } catch (Exception e) {
            }
            System.out
                    .println("ISC: ERROR: Unable to configure log4j - logging may not be available.\r\n"
                            + sw.toString());
        }
    }

    // Manage prefixes and message content within this class or within individual
    // applications

    private static String prependContext(Object message) {
        Stack s = getThreadContext();
        // With no context the message text is used as is; otherwise the stack's list form comes
        // first, e.g. after pushContext("IMPORT") and pushContext("row 3") a message 'done'
        // becomes '[IMPORT, row 3] done'.
        if (s.empty()) return message.toString();
        return s.toString() + " " + message.toString();
    }

    private String prefixMessage(Object message) {
        // Prefixes are added innermost first, so the message prefix ends up outermost: with prefix
        // 'IMPORT' and package prefixing on for AUTH, the text reads 'IMPORT - AUTH - [ctx] text'.
        if (message != null) {
            message = prependContext(message);
            if (prefixWithPackage) {
                // Adds package name
                message = packagePrefix + message.toString();
            }
            if (messagePrefix != null) {
                // Adds application-specific name
                message = messagePrefix + message.toString();
            }
        } else {
            // A null message skips the context and both prefixes.
            message = "null";
        }
        return message.toString();
    }

    public Logger(Class objClass) {
        // Uses the fully qualified class name, so com.belvenix.log.Logger gets the package name
        // LOG.
        this(objClass.getName());
    }

    public Logger(Object obj) {
        // Names the subsystem after the object's runtime class, not its declared type.
        this(obj.getClass().getName());
    }

    public Logger(String subsystem) {
        this(subsystem, null);
    }

    // This constructor enables a more generic subsystem name with a
    // declared package, class or unique message prefix
    // e.g. classname.ImportClass / IMPORT - processing you want to log
    public Logger(String subsystem, String messagePrefix) {

        int start = 0;
        int end = 0;
        if (subsystem == null) {
            // Use a generic category so at least logging is enabled
            subsystem = Logger.DEFAULT_SUBSYSTEM;
        }

        // Compute package prefixing by default (though prefixing can be disabled)
        if ((subsystem.indexOf(".")) != -1) {
            // Start from the last separator and deduce the starting point from
            // the prior separator
            end = subsystem.lastIndexOf(".");
            // Searching from end - 1 finds the separator before the last one; lastIndexOf gives -1
            // when there is none, as for 'classname.ImportClass', and then the else branch below
            // applies.
            start = subsystem.lastIndexOf(".", end - 1);
        }

        // Using a plain subsystem name should work normally
        // Don't interpret as a package if there is only e.g. classname.ImportClass

        if ((start > 0) && (end > start)) {
            // Trace for 'com.belvenix.auth.Auth': end is the dot before 'Auth' and start is the
            // dot before 'auth', so the package name is 'AUTH'. A leading dot, as in '.b.C', gives
            // start 0 and also falls to the else branch.
            packageName = subsystem.substring(start + 1, end).toUpperCase();
        } else {
            // A name with fewer than two dots is used whole as the package name.
            packageName = subsystem;
        }

        packagePrefix = packageName + " - ";

        this.subsystem = subsystem;

        // Skipping creation on a disabled thread leaves log null; the first getNativeLog call on
        // an enabled thread builds it.
        if (!threadDisabled()) {
            if (!useSlf4j) {
                log = new Log4jLogger(subsystem);
            } else {
                log = new Slf4jLogger(subsystem);
            }
        }
        // Stored with ' - ' appended; a null argument leaves messagePrefix null, so no message
        // prefix is added.
        if (messagePrefix != null) {
            // Prefix every message sent out from this class instance
            this.messagePrefix = messagePrefix + " - ";
        }
    }

    public Logger() {
        this(Logger.DEFAULT_SUBSYSTEM);
    }

    public void fatal(Object message) {
        // The same guard, level test and prefixing pattern repeats in every level method below;
        // isEnabledFor also returns false for a disabled thread.
        if (threadDisabled() || threadIgnored()) return;
        if (this.isFatalEnabled()) {
            getNativeLog().fatal(prefixMessage(message));
        }
    }

    public void forceFatal(Object message) {
        // Force variants lift only the ignore flag for this one call and reapply it if it was set
        // before; a disabled thread still logs nothing, because fatal checks that flag.
        boolean wasIgnored = observeThread();
        fatal(message);
        if (wasIgnored) ignoreThread();
    }

    public void fatal(Object message, Throwable t) {
        if (threadDisabled() || threadIgnored()) return;
        if (this.isFatalEnabled()) {
            // The Throwable is unwrapped first, so a failed reflective call is logged as its
            // underlying cause.
            getNativeLog().fatal(prefixMessage(message), getRealTargetException(t));
        }
    }

    public void forceFatal(Object message, Throwable t) {
        boolean wasIgnored = observeThread();
        fatal(message, t);
        if (wasIgnored) ignoreThread();
    }

    public void fatal(Object message, Object o) {
        if (threadDisabled() || threadIgnored()) return;
        if (this.isFatalEnabled()) {
            // Combines as 'message: value', e.g. ("Missing", 42) gives 'Missing: 42' and a null
            // value gives 'Missing: null'; the one-argument call checks the level again.
            String ostring = "null";
            if (o != null) ostring = o.toString();
            // Sends the combined text through fatal(Object), which adds the context and prefixes.
            fatal(message.toString() + ": " + ostring);
        }
    }

    public void forceFatal(Object message, Object o) {
        boolean wasIgnored = observeThread();
        fatal(message, o);
        if (wasIgnored) ignoreThread();
    }

    public void error(Object message) {
        if (threadDisabled() || threadIgnored()) return;
        if (this.isErrorEnabled()) {
            getNativeLog().error(prefixMessage(message));
        }
    }

    public void forceError(Object message) {
        boolean wasIgnored = observeThread();
        error(message);
        if (wasIgnored) ignoreThread();
    }

    public void error(Object message, Throwable t) {
        if (threadDisabled() || threadIgnored()) return;
        if (this.isErrorEnabled()) {
            getNativeLog().error(prefixMessage(message), getRealTargetException(t));
        }
    }

    public void forceError(Object message, Throwable t) {
        boolean wasIgnored = observeThread();
        error(message, t);
        if (wasIgnored) ignoreThread();
    }

    public void error(Object message, Object o) {
        if (threadDisabled() || threadIgnored()) return;
        if (this.isErrorEnabled()) {
            String ostring = "null";
            if (o != null) ostring = o.toString();
            error(message.toString() + ": " + ostring);
        }
    }

    public void forceError(Object message, Object o) {
        boolean wasIgnored = observeThread();
        error(message, o);
        if (wasIgnored) ignoreThread();
    }

    public void warning(Object message) {
        // The warning overloads only delegate to warn, so they follow the same flags and level
        // test.
        warn(message);
    }

    public void warning(Object message, Throwable t) {
        warn(message, t);
    }

    public void warning(Object message, Object o) {
        warn(message, o);
    }

    public void warn(Object message) {
        if (threadDisabled() || threadIgnored()) return;
        if (this.isWarnEnabled()) {
            getNativeLog().warn(prefixMessage(message));
        }
    }

    public void forceWarn(Object message) {
        boolean wasIgnored = observeThread();
        warn(message);
        if (wasIgnored) ignoreThread();
    }

    public void warn(Object message, Throwable t) {
        if (threadDisabled() || threadIgnored()) return;
        if (this.isWarnEnabled()) {
            getNativeLog().warn(prefixMessage(message), getRealTargetException(t));
        }
    }

    public void forceWarn(Object message, Throwable t) {
        boolean wasIgnored = observeThread();
        warn(message, t);
        if (wasIgnored) ignoreThread();
    }

    public void warn(Object message, Object o) {
        if (threadDisabled() || threadIgnored()) return;
        if (this.isWarnEnabled()) {
            String ostring = "null";
            if (o != null) ostring = o.toString();
            warn(message.toString() + ": " + ostring);
        }
    }

    public void forceWarn(Object message, Object o) {
        boolean wasIgnored = observeThread();
        warn(message, o);
        if (wasIgnored) ignoreThread();
    }

    public void info(Object message, Throwable t) {
        if (threadDisabled() || threadIgnored()) return;
        if (this.isInfoEnabled()) {
            getNativeLog().info(prefixMessage(message), getRealTargetException(t));
        }
    }

    public void forceInfo(Object message) {
        boolean wasIgnored = observeThread();
        info(message);
        if (wasIgnored) ignoreThread();
    }

    public void info(Object message) {
        if (threadDisabled() || threadIgnored()) return;
        if (this.isInfoEnabled()) {
            getNativeLog().info(prefixMessage(message));
        }
    }

    public void forceInfo(Object message, Throwable t) {
        boolean wasIgnored = observeThread();
        info(message, t);
        if (wasIgnored) ignoreThread();
    }

    public void info(Object message, Object o) {
        if (threadDisabled() || threadIgnored()) return;
        if (this.isInfoEnabled()) {
            String ostring = "null";
            if (o != null) ostring = o.toString();
            info(message.toString() + ": " + ostring);
        }
    }

    public void forceInfo(Object message, Object o) {
        boolean wasIgnored = observeThread();
        info(message, o);
        if (wasIgnored) ignoreThread();
    }

    public void debug(Object message) {
        if (threadDisabled() || threadIgnored()) return;
        if (this.isDebugEnabled()) {
            getNativeLog().debug(prefixMessage(message));
        }
    }

    public void forceDebug(Object message) {
        boolean wasIgnored = observeThread();
        debug(message);
        if (wasIgnored) ignoreThread();
    }

    public void debug(Object message, Throwable t) {
        if (threadDisabled() || threadIgnored()) return;
        if (this.isDebugEnabled()) {
            getNativeLog().debug(prefixMessage(message), getRealTargetException(t));
        }
    }

    public void forceDebug(Object message, Throwable t) {
        boolean wasIgnored = observeThread();
        debug(message, t);
        if (wasIgnored) ignoreThread();
    }

    public void debug(Object message, Object o) {
        if (threadDisabled() || threadIgnored()) return;
        if (this.isDebugEnabled()) {
            String ostring = "null";
            if (o != null) ostring = o.toString();
            debug(message.toString() + ": " + ostring);
        }
    }

    public void forceDebug(Object message, Object o) {
        boolean wasIgnored = observeThread();
        debug(message, o);
        if (wasIgnored) ignoreThread();
    }

    public boolean isFatalEnabled() {
        return isEnabledFor(FATAL);
    }

    public boolean isDebugEnabled() {
        return isEnabledFor(DEBUG);
    }

    public boolean isInfoEnabled() {
        return isEnabledFor(INFO);
    }

    public boolean isWarnEnabled() {
        return isEnabledFor(WARN);
    }

    public boolean isErrorEnabled() {
        return isEnabledFor(ERROR);
    }

    public boolean isEnabledFor(Level level) {
        // The global switch from iscLogEnabled overrides everything, including an instance level.
        if (!Logger.logEnabled) return false;
        if (threadDisabled()) return false;

        // Fetched before the branch, so a Logger built on a disabled thread gets its backend at
        // its first check on an enabled thread.
        ILogger nativeLog = this.getNativeLog();
        if (this.level != null) {
            // An instance level overrides the native logger's threshold
            return level.isGreaterOrEqual(this.level);
        } else if (FATAL.equals(level)) {
            return nativeLog.isFatalEnabled();
        } else if (ERROR.equals(level)) {
            return nativeLog.isErrorEnabled();
        } else if (WARN.equals(level)) {
            return nativeLog.isWarnEnabled();
        } else if (INFO.equals(level)) {
            return nativeLog.isInfoEnabled();
        } else {
            return nativeLog.isDebugEnabled();
        }

    }

    // Context methods for nesting

    private static final ThreadLocal<Stack> threadContext = new ThreadLocal<Stack>();

    private static Stack getThreadContext() {
        // The stack is created on first use and kept per thread, so contexts never mix across
        // threads; it stays until removeContext is called.
        Stack s = threadContext.get();
        if (s == null) {
            s = new Stack();
            threadContext.set(s);
        }
        return s;
    }

    // MDC access through the static logger

    public static void clearMDC() {
        if (staticLog == null) // Not yet initialized
        return;
        // Uses the static logger's backend, so MDC works without a Logger instance of the caller's
        // own.
        staticLog.getNativeLog().clearMDC();
    }

    public static void putMDC(String key, Object o) {
        if (staticLog == null) // Not yet initialized
        return;
        staticLog.getNativeLog().putMDC(key, o);
    }

    public static void removeMDC(String key) {
        if (staticLog == null) // Not yet initialized
        return;
        staticLog.getNativeLog().removeMDC(key);
    }

    public static Object getMDC(String key) {
        if (staticLog == null) // Not yet initialized
        return null;
        return staticLog.getNativeLog().getMDC(key);
    }

    public static Map getMDC() {
        if (staticLog == null) // Not yet initialized
        return null;
        return staticLog.getNativeLog().getMDC();
    }

    // Context methods

    public static void pushContext(String message) {
        // Duplicates are allowed here; pushUniqueContext avoids them.
        getThreadContext().push(message);
    }

    public static boolean containsContext(String message) {
        return getThreadContext().contains(message);
    }

    public static boolean pushUniqueContext(String message) {
        Stack s = getThreadContext();
        // Membership uses equals over the whole stack, not just the top. When the text is already
        // present nothing is pushed and false is returned, which tells the caller whether to pop
        // later.
        if (!Logger.containsContext(message)) {
            s.push(message);
            return true;
        }
        return false;
    }

    public static void popContext() {
        Stack s = getThreadContext();
        try {
            // Popping an empty stack throws, and the exception is swallowed, so an extra
            // popContext does nothing.
            s.pop();
        } catch (Exception e) {
        }
    }

    public static String peekContext() {
        Stack s = getThreadContext();
        // Returns the rendering of the whole stack, e.g. '[IMPORT, row 3]', not just the top
        // entry; null when the stack is empty.
        if (s.empty()) {
            return null;
        }
        return s.toString();
    }

    public static void removeContext() {
        // Drops the thread's stack so a reused thread starts with no context; getThreadContext
        // makes a new one on next use.
        threadContext.remove();
    }

    public Level getLevel() {
        if (threadDisabled()) return Logger.OFF;
        // Under SLF4J the level cannot be read through this class and null is returned; setLevel
        // likewise does nothing then.
        if (Logger.useLog4j) {
            return getNativeLog().getLevel();
        } else {
            return null;
        }
    }

    public void setLevel(Level level) {
        if (threadDisabled()) return;
        if (Logger.useLog4j) {
            getNativeLog().setLevel(level);
        }
    }

    public Level getInstanceLevel() {
        // An instance override wins; otherwise this falls back to the backend level, which is OFF
        // on a disabled thread and null under SLF4J.
        if (level != null) {
            return level;
        }
        return getLevel();
    }

    public void setInstanceLevel(Level level) {
        this.level = level;
    }

    /**
     * Keyed by category; synchronizedMap guards single puts, and restoreSavedThresholds locks on
     * the map for its whole iteration.
     */
    private static Map<String, Level> savedThresholds = java.util.Collections.synchronizedMap(new HashMap<String, Level>());

    public static void saveCurrentThreshold(String category) {
        if (threadDisabled()) return;
        if (Logger.useLog4j) {

            Level level = Log4jLogger.getLevelForCategory(category);
            // A second save for the same category overwrites the first: saving at INFO, switching
            // to DEBUG and saving again means a restore sets DEBUG.
            savedThresholds.put(category, level);
        }
    }

    public static void restoreSavedThresholds() {
        if (threadDisabled()) return;
        if (Logger.useLog4j) {

            // The map is locked while iterating and clearing, so a concurrent save waits for the
            // restore. The map is cleared afterwards, so each save is restored only once.
            synchronized (savedThresholds) {
                for (java.util.Map.Entry<String, Level> entry : savedThresholds.entrySet()) {
                    Log4jLogger.setLevelForCategory(entry.getKey(), entry.getValue());
                }
                savedThresholds.clear();
            }
        }
    }
}
