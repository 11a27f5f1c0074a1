package com.belvenix.log;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.util.DataTools;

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
 * A wrapper for internal logging services.
 * <p>
 * <p> The Logger class is intended as a thin wrapper around whatever logging API (log4j, or slf4j / log4j2)
 * is available at the time, so that the API is kept apart from the implementation itself.
 */
public class Logger {

    public static Logger auth;
    public static Logger timing;
    public static Logger validation;
    public static Logger fileSandbox;
    public static Logger resultData;
    public static Logger download;
    public static Logger global;


    //
    // Characteristics of log-levels
    //

    public static final Level OFF = new Level(0);
    /**
     * FATAL is built with the same number as OFF, and ALL with the same number as DEBUG.
     * isEnabledFor tells levels apart only through Level's equals and isGreaterOrEqual.
     */
    public static final Level FATAL = new Level(0);
    public static final Level ERROR = new Level(3);
    public static final Level WARN = new Level(4);
    public static final Level INFO = new Level(6);
    public static final Level DEBUG = new Level(7);

    public static final Level ALL = new Level(7);


    protected static boolean logEnabled = true;
    private static boolean prefixWithPackage = false;
    private static boolean useSlf4j = false;
    private static boolean useLog4jConfig = true;
    public static boolean useLog4j = true;
    private static boolean useLog4j2 = false;
    private static boolean log4j2Present = false;
    private static String log4j2RMA = null;


    /**
     * These are two separate switches. A disabled thread skips logging and also level queries and
     * changes, and the force methods do not lift it. An ignored thread only drops log calls, and
     * each force method lifts that for a single call.
     */
    protected static final ThreadLocal<String> disableThreads = new ThreadLocal<String>();
    protected static final ThreadLocal<String> ignoreThreads = new ThreadLocal<String>();

    static {
        try {
            String sLogEnabled = System.getProperty("iscLogEnabled");
            if ("false".equals(sLogEnabled)) logEnabled = false;

            String sUseLog4j2 = System.getProperty("iscUseLog4j2");
            // Requesting log4j2 also forces the slf4j path and turns log4j off. iscUseSlf4j and
            // iscUseLog4jConfig are read only when log4j2 is not requested.
            if ("true".equals(sUseLog4j2)) {
                useLog4j2 = true;
                useSlf4j = true;
                useLog4j = false;
                log4j2RMA = System.getProperty("iscLog4j2RMA", "com.belvenix.log.RevolvingMemoryAppender");
            } else {
                String sUseSlf4j = System.getProperty("iscUseSlf4j");
                if ("true".equals(sUseSlf4j)) useSlf4j = true;
                if (useSlf4j) {
                    String sUseLog4jConfig = System.getProperty("iscUseLog4jConfig");
                    if ("false".equals(sUseLog4jConfig)) useLog4jConfig = false;
                    useLog4j = false;
                }
            }

            // Only the log4j path gets this early setup.
            if (useLog4j) {
                // Log4j is initialized here, before any loggers are created.
                Log4jLogger.init(logEnabled);
            }
        } catch (Throwable t) {
            // Logging may not work yet, so the failure and its stack trace go to standard output,
            // and class loading continues.
            StringWriter sw = new StringWriter();
            //noinspection CallToPrintStackTrace
            t.printStackTrace(new PrintWriter(sw));
            try {
                sw.close();
            } catch (Exception e) {
            }
            System.out.println("ISC: ERROR: Unable to configure log4j - logging may not be available.\r\n" + sw.toString());
        }

        // Check for the presence of log4j2 - ensure we simply fail silently if not available
        try {
            Class.forName("org.apache.logging.log4j.LogManager");
            log4j2Present = true;
        } catch (ClassNotFoundException cnfe) {
            log4j2Present = false;
        }
    }

    public static Object getLoggerRepository() {
        // Returns null for a disabled thread or when log4j is off.
        if (threadDisabled()) return null;
        if (!useLog4j) return null;

        return Log4jLogger.getLoggerRepository();
    }

    /**
     * Change the logger repository used by log4j.
     *
     * @param newRepos the new logger repository
     */
    public static void setLoggerRepository(Object newRepos) {
        if (threadDisabled()) return;
        if (!useLog4j) return;

        Log4jLogger.setLoggerRepository(newRepos);
    }

    /**
     * Disable the logger on the current thread.
     */
    public static void disableThread() {
        Logger.disableThreads.set("1");
    }

    /**
     * Enable the logger on the current thread, assuming the log was previously disabled.
     *
     * @return whether the log was disabled.
     */
    public static boolean enableThread() {
        // The earlier state is returned so a caller can restore it.
        boolean wasDisabled = threadDisabled();
        Logger.disableThreads.remove();
        return wasDisabled;
    }

    /**
     * Returns the disabled state of the current thread.
     *
     * @return The disabled state.
     */
    public static boolean threadDisabled() {
        return Logger.disableThreads.get() != null;
    }

    /**
     * Ignore all logging on the current thread, until enabled with observeThread().
     */
    public static void ignoreThread() {
        Logger.ignoreThreads.set("1");
    }

    /**
     * Enable the logger on the current thread, assuming the log was previously ignored.
     *
     * @return whether the log was ignored.
     */
    public static boolean observeThread() {
        // The earlier state is returned so the force methods can set the flag back.
        boolean wasIgnored = threadIgnored();
        Logger.ignoreThreads.remove();
        return wasIgnored;
    }

    /**
     * Returns the ignored state of the current thread.
     *
     * @return The ignored state.
     */
    public static boolean threadIgnored() {
        return Logger.ignoreThreads.get() != null;
    }


    // a helper method that will extract the real target exception for invocation-target
    // exceptions, returning the input in all other cases.

    public static Throwable getRealTargetException(Throwable ite) {
        // Nested InvocationTargetExceptions are unwrapped recursively. A wrapper whose target is
        // null yields null.
        if (ite instanceof InvocationTargetException)
            return getRealTargetException(((InvocationTargetException) ite).getTargetException());
        return ite;
    }

    public static void initialize() {

        // make sure the global configuration is read first
        Config.getGlobal();

        if (useLog4j) {
            ANSIColorizedPatternLayout.initialize();
        }

        // The MDC methods do nothing until this assignment. Calling initialize again replaces
        // staticLog and every named logger below.
        staticLog = new Logger(Logger.class.getName());

        staticLog.info("Logging system started.");

        auth = new Logger("com.belvenix.auth.Auth");
        timing = new Logger("com.belvenix.timing.Timing");
        validation = new Logger("com.belvenix.validation.Validation");
        fileSandbox = new Logger("com.belvenix.fileSandbox.FileSandbox");
        resultData = new Logger("com.belvenix.resultData.ResultData");
        download = new Logger("com.belvenix.download.Download");
        // "GLOBAL" has no dot, so its package name is the whole name.
        global = new Logger("GLOBAL");
    }

    /**
     * Returns the log-level currently in effect for the named category.
     *
     * @param category is a logger or subsystem name.
     * @return The level in effect for that named category, or Level.OFF.
     */
    public static Level getLevelForCategory(String category) {
        if (threadDisabled()) return OFF;
        // When log4j is on it answers. Otherwise log4j2 is asked through reflection, and the slf4j
        // path without log4j2 always gets OFF.
        if (useLog4j) return Log4jLogger.getLevelForCategory(category);

        if (_useLog4j2()) {
            try {
                Object ctx = _getLoggerContext();
                if (ctx != null) {
                    Object logger = Reflection.invokeMethod(ctx, "getLogger", category);
                    if (logger != null) {
                        // fromLog4j.get yields null for a level with no entry, so this can return
                        // null rather than OFF.
                        return fromLog4j.get(Reflection.invokeMethod(logger, "getLevel"));
                    }
                }
            } catch (Exception ex) {
                System.out.println("ISC: Failed to getLevelForCategory: " + ex.getMessage());
            }
        }

        return OFF;
    }

    /**
     * Set the name log-level for the named category to the level provided.
     *
     * @param category a logger or subsystem name.
     * @param level    a new level for that named category.
     */
    public static void setLevelForCategory(String category, Level level) {
        if (threadDisabled()) return;

        if (useLog4j) {
            Log4jLogger.setLevelForCategory(category, level);
        } else if (_useLog4j2()) {
            try {
                Object ctx = _getLoggerContext();
                if (ctx != null) {
                    Object configuration = Reflection.invokeMethod(ctx, "getConfiguration");
                    // log4j2's getLoggerConfig returns the nearest configured ancestor when the
                    // category has no config of its own. The new level can then land on a parent
                    // or the root config and affect every logger under it.
                    Object cfg = Reflection.invokeMethod(configuration, "getLoggerConfig", category);
                    if (cfg != null) {
                        Reflection.invokeMethod(cfg, "setLevel", toLog4j.get(level));
                        // updateLoggers pushes the changed configuration to loggers that already
                        // exist.
                        Reflection.invokeMethod(ctx, "updateLoggers");
                    }
                }
            } catch (Exception ex) {
                System.out.println("ISC: Failed to setLevelForCategory: " + ex.getMessage());
            }
        }
    }

    /**
     * Set the name log-level for the named category to the level provided.
     *
     * @param category a logger or subsystem name.
     * @param level    a new level for that named category.
     */
    public static void setLevelForCategory(String category, String level) {
        if (threadDisabled()) return;

        if (useSlf4j && _useLog4j2()) {
            _setLevelForCategory(category, level);
        } else {
            // Without log4j2 this always goes to Log4jLogger, even on the plain slf4j path where
            // useLog4j is false.
            Log4jLogger.setLevelForCategory(category, level);
        }
    }

    /**
     * This function will discover all loggers that have been created (for the current subsystems).
     *
     * @return a list of maps containing the logger names and levels.
     */
    public static List getCurrentLoggers() {
        if (threadDisabled()) return new ArrayList();

        if (useSlf4j && _useLog4j2()) {
            return _getCurrentLoggers();
        } else {
            return Log4jLogger.getCurrentLoggers();
        }
    }

    //
    // The rest of the code is the implementation of the Logger wrapper.
    //

    private static Logger staticLog;

    private ILogger log = null;

    private String subsystem;
    private String packageName;
    private String packagePrefix;
    private String messagePrefix;

    public Level level;

    public Logger(Class objClass) {
        this(objClass.getName());
    }

    public Logger(Object obj) {
        // The runtime class of obj names the subsystem, so a subclass instance gets its own
        // category.
        this(obj.getClass().getName());
    }

    public Logger(String subsystem) {
        this(subsystem, null);
    }

    // Derives an upper-cased package name from the subsystem (used as an optional prefix),
    // and appends a separator to the given message prefix.
    public Logger(String subsystem, String messagePrefix) {
        int start = 0;
        int end = 0;
        if (subsystem == null) {
            subsystem = DEFAULT_SUBSYSTEM;
        }
        if (subsystem.indexOf(".") != -1) {
            end = subsystem.lastIndexOf(".");
            start = subsystem.lastIndexOf(".", end - 1);
        }
        // For "com.belvenix.auth.Auth" the last two dots bracket "auth", so packageName is
        // "AUTH" and packagePrefix is "AUTH - ". With one dot, as in "a.B", the second search
        // returns -1. With no dot, start stays 0. In both cases packageName is the whole
        // subsystem, not upper-cased.
        if (start > 0 && end > start)
            packageName = subsystem.substring(start + 1, end).toUpperCase();
        else
            packageName = subsystem;
        //noinspection StringConcatenationMissingWhitespace
        packagePrefix = packageName + " - ";

        this.subsystem = subsystem;

        // If this thread is disabled during construction, no native log is made here. getNativeLog
        // creates it on first use from an enabled thread.
        if (!threadDisabled()) {
            if (!useSlf4j) {
                log = new Log4jLogger(subsystem);
            } else {
                log = new Slf4jLogger(subsystem);
            }
        }

        if (messagePrefix != null)
            this.messagePrefix = messagePrefix + " - ";
    }

    public Logger() {
        this(DEFAULT_SUBSYSTEM);
    }

    // This returns the Log4j logger if log4j is enabled, the slf4j logger otherwise,
    // creating it lazily. It is not synchronized.
    //
    // We intend it private: the API via Logger provides wrappers and handlers for it
    // that we want to manage.
    private ILogger getNativeLog() {
        // This is unsynchronized, so two threads may each build a native log; the later assignment
        // is the one kept.
        if (log == null && !threadDisabled()) {
            if (!useSlf4j) {
                log = new Log4jLogger(subsystem);
            } else {
                log = new Slf4jLogger(subsystem);
            }
        }

        return log;
    }

    private static String prependContext(Object message) {
        Stack s = getThreadContext();

        if (s.empty()) return message.toString();

        // After pushContext("user1") and pushContext("save"), "msg" becomes "[user1, save] msg",
        // the Stack's list form.
        return s.toString() + " " + message.toString();
    }

    private String prefixMessage(Object message) {
        if (message != null) {
            StringBuilder msg = new StringBuilder();

            // The order is message prefix, package prefix, context, then the message itself.
            if (messagePrefix != null) msg.append(messagePrefix);

            if (prefixWithPackage) {
                msg.append(packagePrefix);
            }
            msg.append(prependContext(message));

            return msg.toString();
        }

        // A null message is logged as the bare text "null", with no prefix or context.
        return "null";
    }

    //
    // public logging methods for an actual logger instance:

    //
    // consume an object as a message, then send it to the log as a string.
    //

    public void fatal(Object message) {
        if (threadDisabled()) return;
        if (threadIgnored()) return;

        if (isFatalEnabled())
            getNativeLog().fatal(prefixMessage(message));
    }

    public void forceFatal(Object message) {
        // This clears the ignore flag for one call and sets it back only if it had been set, so an
        // observing thread stays observing. The flag is restored only when fatal returns normally.
        boolean wasIgnored = observeThread();
        fatal(message);
        if (wasIgnored) ignoreThread();
    }

    public void fatal(Object message, Throwable t) {
        if (threadDisabled()) return;
        if (threadIgnored()) return;

        if (isFatalEnabled())
            getNativeLog().fatal(prefixMessage(message), getRealTargetException(t));
    }

    public void fatal(Throwable t) {
        fatal(STANDARD_MESSAGE, t);
    }

    public void forceFatal(Object message, Throwable t) {
        boolean wasIgnored = observeThread();
        fatal(message, t);
        if (wasIgnored) ignoreThread();
    }

    public void fatal(Object message, Object o) {
        if (threadDisabled()) return;
        if (threadIgnored()) return;

        if (isFatalEnabled()) {
            String ostring = "null";
            if (o != null) ostring = o.toString();

            // Unlike the other levels' (message, o) forms, this goes straight to the native log,
            // so no message prefix, package prefix or thread context is added. A null message
            // throws NullPointerException here, while fatal(Object) logs "null".
            getNativeLog().fatal(message.toString() + ": " + ostring);
        }
    }

    public void forceFatal(Object message, Object o) {
        boolean wasIgnored = observeThread();
        fatal(message, o);
        if (wasIgnored) ignoreThread();
    }

    public void error(Object message) {
        if (threadDisabled()) return;
        if (threadIgnored()) return;

        if (isErrorEnabled())
            getNativeLog().error(prefixMessage(message));
    }

    public void error(Throwable t) {
        error(STANDARD_MESSAGE, t);
    }

    public void forceError(Object message) {
        boolean wasIgnored = observeThread();
        error(message);
        if (wasIgnored) ignoreThread();
    }

    public void error(Object message, Throwable t) {
        if (threadDisabled()) return;
        if (threadIgnored()) return;

        if (isErrorEnabled())
            getNativeLog().error(prefixMessage(message), getRealTargetException(t));
    }

    public void forceError(Object message, Throwable t) {
        boolean wasIgnored = observeThread();
        error(message, t);
        if (wasIgnored) ignoreThread();
    }

    public void error(Object message, Object o) {
        if (threadDisabled()) return;
        if (threadIgnored()) return;

        if (isErrorEnabled()) {
            String ostring = "null";
            if (o != null) ostring = o.toString();

            // This goes through error(Object), which repeats the thread and level checks and adds
            // the prefixes and context.
            error(message.toString() + ": " + ostring);
        }
    }

    public void forceError(Object message, Object o) {
        boolean wasIgnored = observeThread();
        error(message, o);
        if (wasIgnored) ignoreThread();
    }

    public void warning(Object message) {
        warn(message);
    }

    public void warning(Throwable t) {
        warning(STANDARD_MESSAGE, t);
    }

    public void warning(Object message, Throwable t) {
        warn(message, t);
    }

    public void warning(Object message, Object o) {
        warn(message, o);
    }

    public void warn(Object message) {
        if (threadDisabled()) return;
        if (threadIgnored()) return;

        if (isWarnEnabled()) {
            getNativeLog().warn(prefixMessage(message));
        }
    }

    public void warn(Throwable t) {
        warn(STANDARD_MESSAGE, t);
    }

    public void forceWarn(Object message) {
        boolean wasIgnored = observeThread();
        warn(message);
        if (wasIgnored) ignoreThread();
    }

    public void warn(Object message, Throwable t) {
        if (threadDisabled()) return;
        if (threadIgnored()) return;

        if (isWarnEnabled()) {
            getNativeLog().warn(prefixMessage(message), getRealTargetException(t));
        }
    }

    public void forceWarn(Object message, Throwable t) {
        boolean wasIgnored = observeThread();
        warn(message, t);
        if (wasIgnored) ignoreThread();
    }

    public void warn(Object message, Object o) {
        if (threadDisabled()) return;
        if (threadIgnored()) return;

        if (isWarnEnabled()) {
            String ostring = "null";
            if (o != null) ostring = o.toString();

            //noinspection StringConcatenationMissingWhitespace
            warn(message.toString() + ": " + ostring);
        }
    }

    public void forceWarn(Object message, Object o) {
        boolean wasIgnored = observeThread();
        warn(message, o);
        if (wasIgnored) ignoreThread();
    }


    public void info(Object message, Throwable t) {
        if (threadDisabled()) return;
        if (threadIgnored()) return;

        if (isInfoEnabled())
            getNativeLog().info(prefixMessage(message), getRealTargetException(t));
    }

    public void forceInfo(Object message) {
        boolean wasIgnored = observeThread();
        info(message);
        if (wasIgnored) ignoreThread();
    }

    public void info(Object message) {
        if (threadDisabled()) return;
        if (threadIgnored()) return;

        if (isInfoEnabled())
            getNativeLog().info(prefixMessage(message));
    }

    public void forceInfo(Object message, Throwable t) {
        boolean wasIgnored = observeThread();
        info(message, t);
        if (wasIgnored) ignoreThread();
    }

    public void info(Object message, Object o) {
        if (threadDisabled()) return;
        if (threadIgnored()) return;

        if (isInfoEnabled()) {
            String ostring = "null";
            if (o != null) ostring = o.toString();

            //noinspection StringConcatenationMissingWhitespace
            info(message.toString() + ": " + ostring);
        }
    }

    public void forceInfo(Object message, Object o) {
        boolean wasIgnored = observeThread();
        info(message, o);
        if (wasIgnored) ignoreThread();
    }

    public void debug(Object message) {
        if (threadDisabled()) return;
        if (threadIgnored()) return;

        if (isDebugEnabled())
            getNativeLog().debug(prefixMessage(message));
    }

    public void forceDebug(Object message) {
        boolean wasIgnored = observeThread();
        debug(message);
        if (wasIgnored) ignoreThread();
    }

    public void debug(Object message, Throwable t) {
        if (threadDisabled()) return;
        if (threadIgnored()) return;

        if (isDebugEnabled())
            getNativeLog().debug(prefixMessage(message), getRealTargetException(t));
    }

    public void forceDebug(Object message, Throwable t) {
        boolean wasIgnored = observeThread();
        debug(message, t);
        if (wasIgnored) ignoreThread();
    }

    public void debug(Object message, Object o) {
        if (threadDisabled()) return;
        if (threadIgnored()) return;

        if (isDebugEnabled()) {
            String ostring = "null";
            if (o != null) ostring = o.toString();

            //noinspection StringConcatenationMissingWhitespace
            debug(message.toString() + ": " + ostring);
        }
    }

    public void forceDebug(Object message, Object o) {
        boolean wasIgnored = observeThread();
        debug(message, o);
        if (wasIgnored) ignoreThread();
    }

    // the following tests are a method of minimizing logging overhead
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

    //
    // General-level checking API
    //
    public boolean isEnabledFor(Level level) {
        // The iscLogEnabled switch is checked first, then the thread. An instance level set
        // through setInstanceLevel then overrides the native logger's configuration.
        if (!logEnabled) return false;
        if (threadDisabled()) return false;

        // This is called before the instance-level test, so the native log is created here even
        // when this.level decides the answer.
        ILogger log = getNativeLog();

        if (this.level != null) {
            return level.isGreaterOrEqual(this.level);
        }

        // Any level not equal to FATAL, ERROR, WARN or INFO falls through to the native debug
        // check.
        if (FATAL.equals(level)) return log.isFatalEnabled();
        if (ERROR.equals(level)) return log.isErrorEnabled();
        if (WARN.equals(level)) return log.isWarnEnabled();
        if (INFO.equals(level)) return log.isInfoEnabled();
        return log.isDebugEnabled();
    }

    //
    // Thread safe logging context information (NDC)
    //

    private static Stack getThreadContext() {
        Stack s = threadContext.get();
        if (s == null) {
            s = new Stack();
            threadContext.set(s);
        }
        return s;
    }

    public static final String STANDARD_MESSAGE = "Caught unexpected exception";

    private static final String DEFAULT_SUBSYSTEM = "Undefined Subsystem";

    private static final ThreadLocal<Stack> threadContext = new ThreadLocal<Stack>();

    // Mapped diagnostic context, delegated to the native logger of the static logger.
    // Does nothing until initialize() has been called.
    public static void clearMDC() {
        if (Logger.staticLog == null) return;
        Logger.staticLog.getNativeLog().clearMDC();
    }

    public static void putMDC(String key, Object o) {
        if (Logger.staticLog == null) return;
        Logger.staticLog.getNativeLog().putMDC(key, o);
    }

    public static void removeMDC(String key) {
        if (Logger.staticLog == null) return;
        Logger.staticLog.getNativeLog().removeMDC(key);
    }

    public static Object getMDC(String key) {
        if (Logger.staticLog == null) return null;
        return Logger.staticLog.getNativeLog().getMDC(key);
    }

    public static Map getMDC() {
        if (Logger.staticLog == null) return null;
        return staticLog.getNativeLog().getMDC();
    }

    // the methods for 'pushContext' and 'popContext' should always be invoked such that
    // they bracket some block of code, so that as follows:
    //
    // Logger.pushContext("My new context item");
    // try {
    //    Blah.blahBlah();
    // } finally {
    //    Logger.popContext();
    // }

    // The context usually represents 'who' is doing 'what', where each item introduced to the
    // context represents a 'who' or 'what' more specific than the item introduced preceiding.

    public static void pushContext(String message) {
        Stack s = getThreadContext();

        s.push(message);
    }

    public static boolean containsContext(String message) {
        Stack s = getThreadContext();

        return s.contains(message);
    }

    public static boolean pushUniqueContext(String message) {
        // This returns true only when it pushed. Pop only in that case, or an outer item is
        // removed.
        Stack s = getThreadContext();

        if (!containsContext(message)) {
            s.push(message);
            return true;
        }
        return false;
    }

    public static void popContext() {
        Stack s = getThreadContext();
        // Popping an empty stack throws EmptyStackException, which is swallowed, so an unbalanced
        // pop does nothing.
        try {
            s.pop();
        } catch (Exception e) {
        }
    }

    public static String peekContext() {
        // This returns the whole stack in list form, not just the top item, and null when the
        // stack is empty.
        Stack s = getThreadContext();

        if (s.empty()) return null;

        return s.toString();
    }

    public static void removeContext() {
        // This drops the whole stack. A pooled thread otherwise keeps its context items into its
        // next task, since the ThreadLocal outlives the task.
        threadContext.remove();
    }

    //
    // Exposed log4j API
    //

    /**
     * Returns the log-level currently in effect for this specific subsystemName.
     *
     * @return The level in effect for THIS specific subsystemName.
     */
    public Level getLevel() {
        if (threadDisabled()) return OFF;

        // Outside log4j this returns null, so getInstanceLevel can return null as well.
        if (useLog4j) return getNativeLog().getLevel();
        return null;
    }

    /**
     * Sets the current log level in effect for this specific subsystem (log4j only),
     * using one of the Level constants of this class, e.g. Logger.DEBUG or Logger.WARN.
     */
    public void setLevel(Level level) {
        if (threadDisabled()) return;

        // Outside log4j this is ignored. setInstanceLevel or setLevelForCategory work there.
        if (useLog4j) {
            getNativeLog().setLevel(level);
        }
    }

    //
    // Context/Instance level API
    //

    /**
     * Gets the instance level in effect in this log instance.
     * If no instance level is set, returns the global level instead
     */
    public Level getInstanceLevel() {
        if (this.level != null) return this.level;
        return getLevel();
    }

    /**
     * Sets an instance level in effect in this log instance.
     *
     * @param level the instance level.
     */
    public void setInstanceLevel(Level level) {
        this.level = level;
    }

    /**
     * This map is shared by all threads. Each save or restore sees every category saved from any
     * thread.
     */
    private static Map<String, Level> savedThresholds = Collections.synchronizedMap(new HashMap<String, Level>());

    public static void saveCurrentThreshold(String category) {
        if (threadDisabled()) return;

        if (_useLog4j2()) {
            try {
                Object ctx = _getLoggerContext();
                if (ctx != null) {
                    Object logger = Reflection.invokeMethod(ctx, "getLogger", category);
                    if (logger != null) {
                        Level level = fromLog4j.get(Reflection.invokeMethod(logger, "getLevel"));
                        // A second save for the same category replaces the first, so only the
                        // latest level is restored.
                        savedThresholds.put(category, level);
                        return;
                    }
                }
            } catch (Exception ex) {
                System.out.println("ISC: Failed to _saveCurrentThreshold: " + ex.getMessage());
            }
        }

        // If the log4j2 path above fails, this runs only when useLog4j is set, and it is not set
        // when log4j2 was requested.
        if (useLog4j) {
            Level level = Log4jLogger.getLevelForCategory(category);
            savedThresholds.put(category, level);
        }
    }

    public static void restoreSavedThresholds() {
        if (threadDisabled()) return;

        if (_useLog4j2()) {
            try {
                Object ctx = _getLoggerContext();
                if (ctx != null) {
                    Object configuration = Reflection.invokeMethod(ctx, "getConfiguration");
                    synchronized (savedThresholds) {
                        for (Map.Entry<String, Level> entry : savedThresholds.entrySet()) {
                            Object cfg = Reflection.invokeMethod(configuration, "getLoggerConfig", entry.getKey());
                            if (cfg != null) {
                                Reflection.invokeMethod(cfg, "setLevel", toLog4j.get(entry.getValue()));
                            }
                        }
                        // One updateLoggers call applies all restored levels together.
                        Reflection.invokeMethod(ctx, "updateLoggers");

                        // Saved levels are cleared only after all were applied. An exception leaves
                        // them in place for another restore.
                        savedThresholds.clear();
                    }
                    return;
                }
            } catch (Exception ex) {
                System.out.println("ISC: Failed to _restoreSavedThresholds(): " + ex.getMessage());
            }
        }

        if (useLog4j) {
            synchronized (savedThresholds) {
                for (Map.Entry<String, Level> entry : savedThresholds.entrySet()) {
                    Log4jLogger.setLevelForCategory(entry.getKey(), entry.getValue());
                }
                savedThresholds.clear();
            }
        }
    }

    //
    // If we are to use Log4j2 instead of Log4j for Logging, check for presence of the classes.
    // These will also ensure that we simply fail silently if Log4j2 is not available.
    //

    public static boolean _useLog4j2() {
        return useLog4j2 && log4j2Present;
    }

    public static String _log4j2RMA() {
        // The appender class name is given out only when log4j2 is both requested and on the
        // classpath.
        return (useLog4j2 && log4j2Present) ? log4j2RMA : null;
    }

    private static Object _context = null;

    private static Object _getLoggerContext() throws Exception {
        // The context is fetched once and kept. A null result is fetched again on the next call.
        // There is no synchronization.
        if (_context == null) {
            _context = Reflection.invokeStaticMethod("org.apache.logging.log4j.LogManager", "getContext",
                    new Object[]{Boolean.FALSE});
        }
        return _context;
    }

    private static void _setLoggerContext(Object newContext) {
        _context = newContext;
    }

    /**
     * This is built after the Level constants above, so its keys are already set. If the log4j2
     * Level class is missing, the exception is caught and the map stays empty or partly filled.
     */
    private static final Map<Level, Object> toLog4j = new HashMap<Level, Object>() {
        {
            try {
                put(ALL, Class.forName("org.apache.logging.log4j.Level").getDeclaredField("ALL").get(null));
                put(OFF, Class.forName("org.apache.logging.log4j.Level").getDeclaredField("OFF").get(null));
                put(FATAL, Class.forName("org.apache.logging.log4j.Level").getDeclaredField("FATAL").get(null));
                put(ERROR, Class.forName("org.apache.logging.log4j.Level").getDeclaredField("ERROR").get(null));
                put(WARN, Class.forName("org.apache.logging.log4j.Level").getDeclaredField("WARN").get(null));
                put(INFO, Class.forName("org.apache.logging.log4j.Level").getDeclaredField("INFO").get(null));
                put(DEBUG, Class.forName("org.apache.logging.log4j.Level").getDeclaredField("DEBUG").get(null));
            } catch (Exception ex) {
                System.out.println("ISC: Failed to get Log4j2 logging levels: " + ex.getMessage());
            }
        }
    };

    public static final Map<Object, Level> fromLog4j = new HashMap<Object, Level>() {
        {
            try {
                put(Class.forName("org.apache.logging.log4j.Level").getDeclaredField("ALL").get(null), ALL);
                put(Class.forName("org.apache.logging.log4j.Level").getDeclaredField("OFF").get(null), OFF);
                put(Class.forName("org.apache.logging.log4j.Level").getDeclaredField("FATAL").get(null), FATAL);
                put(Class.forName("org.apache.logging.log4j.Level").getDeclaredField("ERROR").get(null), ERROR);
                put(Class.forName("org.apache.logging.log4j.Level").getDeclaredField("WARN").get(null), WARN);
                put(Class.forName("org.apache.logging.log4j.Level").getDeclaredField("INFO").get(null), INFO);
                put(Class.forName("org.apache.logging.log4j.Level").getDeclaredField("DEBUG").get(null), DEBUG);
                // TRACE has no level of its own here and maps to ALL.
                put(Class.forName("org.apache.logging.log4j.Level").getDeclaredField("TRACE").get(null), ALL);
            } catch (Exception ex) {
                System.out.println("ISC: Failed to get Log4j2 logging levels: " + ex.getMessage());
            }
        }
    };

    private static List _getCurrentLoggers() {
        List loggers = new ArrayList();

        try {
            Object ctx = _getLoggerContext();
            if (ctx != null) {
                Object configuration = Reflection.invokeMethod(ctx, "getConfiguration");
                // Only configured LoggerConfigs are listed, not every logger that has been
                // created.
                Map cfgMap = (Map) Reflection.invokeMethod(configuration, "getLoggers");
                for (Object cfg : cfgMap.values()) {
                    loggers.add(DataTools.buildMap("category", Reflection.invokeMethod(cfg, "getName"),
                            "threshold", Reflection.invokeMethod(cfg, "getLevel").toString()));
                }
            }
        } catch (Exception ex) {
            System.out.println("ISC: Log4j2 failed to _getCurrentLogger(): " + ex.getMessage());
        }

        return loggers;
    }

    private static void _setLevelForCategory(String category, String level) {
        try {
            Object ctx = _getLoggerContext();
            if (ctx != null) {
                Object configuration = Reflection.invokeMethod(ctx, "getConfiguration");
                Object cfg = Reflection.invokeMethod(configuration, "getLoggerConfig", category);
                if (cfg != null) {
                    // log4j2's Level.toLevel turns a name it does not recognise into DEBUG.
                    Object levelConverted = Reflection.invokeStaticMethod("org.apache.logging.log4j.Level", "toLevel", new Object[]{level});
                    Reflection.invokeMethod(cfg, "setLevel", levelConverted);
                    Reflection.invokeMethod(ctx, "updateLoggers");
                }
            }
        } catch (Exception ex) {
            System.out.println("ISC: Log4j2 failed to _setLevelForCategory(): " + ex.getMessage());
        }
    }
}
