package com.belvenix.log;

import com.belvenix.base.Config;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.log4j.Level;

/**
 * Logging facade over log4j 1.2 or, when the system property "iscUseSlf4j" is "true", SLF4J.
 * <p>
 * Messages are prefixed with the current thread's context stack (see {@link #pushContext(String)})
 * and with the optional message prefix passed to the constructor.  Logging can be switched off
 * entirely by setting the system property "iscLogEnabled" to "false".
 */
@SuppressWarnings({
		"deprecation", "unchecked"
})
public class Logger {

	private static boolean initialized = false;

	public static Logger auth;
	public static Logger timing;
	public static Logger validation;
	public static Logger fileSandbox;
	public static Logger resultData;
	public static Logger download;
	public static Logger global;

	public static org.apache.log4j.Level ALL = org.apache.log4j.Level.ALL;
	public static org.apache.log4j.Level DEBUG = org.apache.log4j.Level.DEBUG;
	public static org.apache.log4j.Level ERROR = org.apache.log4j.Level.ERROR;
	public static org.apache.log4j.Level FATAL = org.apache.log4j.Level.FATAL;
	public static org.apache.log4j.Level INFO = org.apache.log4j.Level.INFO;
	public static org.apache.log4j.Level OFF = org.apache.log4j.Level.OFF;
    public static org.apache.log4j.Level WARN = org.apache.log4j.Level.WARN;

    private static org.apache.log4j.spi.LoggerRepository repository;
    
    public static org.apache.log4j.spi.LoggerRepository getLoggerRepository() {
    	return repository;
    }

    private static org.apache.log4j.Hierarchy hierarchy;
    
    @Deprecated
    public static org.apache.log4j.Hierarchy getHierarchy() {
        return hierarchy;
    }
    
	/**
	 * Internal property that indicates if logging is enabled at all. The value of this property 
	 * is set from the system property "iscLogEnabled" value which defaults to "true".
	 */
	protected static boolean logEnabled = true;
	// Causes the context to be prefixed by the package of the object using this class
	private static boolean prefixWithPackage = false;
	private static boolean useExistingLogOnly = false;
	// Context stacks, keyed by thread name
	private static Map threadContext = Collections.synchronizedMap(new HashMap());

	private static boolean useSlf4j = false;
	
	private static boolean useLog4jConfig = true;
	
	public static boolean useLog4j() {
		// This is true whenever a log4j repository was set up, including in SLF4J mode when
		// iscUseLog4jConfig was not "false".
		return repository != null;
	}

	public static Throwable getRealTargetException(Throwable ite) {
		if (ite instanceof InvocationTargetException) {
			// This unwraps nested reflection wrappers recursively, so the logged exception is the
			// innermost cause thrown by the invoked method.
			return getRealTargetException(((InvocationTargetException) ite).getTargetException());
		}
		return ite;
	}

	static {
		try {

			String sLogEnabled = System.getProperty( "iscLogEnabled" );
			if ( "false".equals( sLogEnabled ) ) {
				logEnabled = false;
			} 

			String sUseSlf4j = System.getProperty( "iscUseSlf4j" );
			if ( "true".equals( sUseSlf4j ) ) {
				useSlf4j = true;
			} 

			if ( useSlf4j ) {
				
				// This property is read only in SLF4J mode. Plain log4j mode always configures
				// log4j.
				String sUseLog4jConfig = System.getProperty( "iscUseLog4jConfig" );
				if ( "false".equals( sUseLog4jConfig ) ) {
					useLog4jConfig = false;
				} 
			}
			
			if ( useLog4jConfig ) {
				if ( !logEnabled ) {
					if ( useSlf4j ) {
						// In SLF4J mode the shared default log4j repository is reused and its root
						// level is changed. In plain log4j mode a private Hierarchy is created
						// instead, so the application's own log4j setup is not touched.
						repository = org.apache.log4j.LogManager.getRootLogger().getLoggerRepository();
						repository.getRootLogger().setLevel( OFF );
					} else {
						hierarchy = new org.apache.log4j.Hierarchy( new org.apache.log4j.spi.RootLogger( OFF ) );
						repository = hierarchy;
					}
				} else {
					if ( useSlf4j ) {
						repository = org.apache.log4j.LogManager.getRootLogger().getLoggerRepository();
						repository.getRootLogger().setLevel( WARN );
					} else {
						hierarchy = new org.apache.log4j.Hierarchy( new org.apache.log4j.spi.RootLogger( WARN ) );
						repository = hierarchy;
					}
	
					// The project file below is applied only when this base file is found. Being
					// applied second, its settings override the base ones for the same loggers.
					URL configURL = org.apache.log4j.helpers.Loader.getResource( "log4j.isc.config.xml" );
					if ( configURL == null ) {
						System.out.println( "=== SmartClient Init: log4j.isc.config.xml not found in CLASSPATH. Assuming log4j configuration for com.belvenix is located in some other log4j configuration file." );
					} else {
						System.out.println( "ISC: Configuring log4j from: " + configURL );
						new org.apache.log4j.xml.DOMConfigurator().doConfigure( configURL, repository );
	
						// Support for project-specific logging configuration
	
						URL projectConfigURL = org.apache.log4j.helpers.Loader.getResource( "log4j.isc.project.config.xml" );
						if ( projectConfigURL != null ) {
							System.out.println( "ISC: Appending log4j config from: " + projectConfigURL );
							new org.apache.log4j.xml.DOMConfigurator().doConfigure( projectConfigURL, repository );
						}
					}
	
					// Without any appender log4j would complain, so add a NullAppender
					org.apache.log4j.Logger rootLogger = repository.getRootLogger();
					@SuppressWarnings("unchecked")
					Enumeration<org.apache.log4j.Appender> e = rootLogger.getAllAppenders();
					// Add the NullAppender only when configuration left the root logger with no
					// appenders, so configured appenders are never joined by it.
					if ( !e.hasMoreElements() ) {
						rootLogger.addAppender( new org.apache.log4j.varia.NullAppender() );
					}
				}
			}

		} catch ( Throwable t ) {
			StringWriter sw = new StringWriter();
			t.printStackTrace( new PrintWriter( sw ) );
			try {
				sw.close();
			} catch ( Exception e ) {
			}
			System.out.println( "ISC: ERROR: Unable to configure log4j - logging may not be available.\r\n" + sw.toString() );
		}

	}
	
    public static void initialize() {    	
		// initialize static Config first
		Config.getGlobal();
		ANSIColorizedPatternLayout.initialize();		

		// The static loggers below stay null until initialize() runs, so any use of them before
		// then throws a NullPointerException.
		Logger log = new Logger( Logger.class.getName() );
		log.info("Logging system started.");

    	auth = new Logger("com.belvenix.auth.Auth");
    	timing = new Logger("com.belvenix.timing.Timing");
    	validation = new Logger("com.belvenix.validation.Validation");
    	fileSandbox = new Logger("com.belvenix.fileSandbox.FileSandbox");
    	resultData = new Logger("com.belvenix.resultData.ResultData");
    	download = new Logger("com.belvenix.download.Download");
    	global = new Logger("GLOBAL");    	
    }

	/**
	 * A set of Threads whose log calls are suppressed. Threads are added to this set using
	 * <code>Logger.ignoreThread()</code>.
	 */
	public static Set ignoreThreads = null;
	
	/**
	 * Suppresses logging from the current Thread. 
	 */
	public static void ignoreThread() {
		// The set is created lazily and is not synchronized. Concurrent calls from several threads
		// can race both on its creation and on add/remove.
		if (Logger.ignoreThreads == null) {
			Logger.ignoreThreads = new HashSet();
		}
		
		// A Set ignores duplicates anyway, so this check only avoids a redundant add.
		if (!Logger.threadIgnored()) {
			Logger.ignoreThreads.add(Thread.currentThread() );
		}
	}
	
	/**
	 * Indicates that the current thread is no longer ignored.
	 */
	public static void observeThread() {
		if (Logger.ignoreThreads != null)
			Logger.ignoreThreads.remove(Thread.currentThread() );
	}
	
	/**
	 * Indicates whether or not the current thread should be ignored based on the 
	 * set of threads maintained by Logger.ignoreThread() and Logger.observeThread().
	 */
	public static boolean threadIgnored() {
		return ((Logger.ignoreThreads != null) && Logger.ignoreThreads.contains(Thread.currentThread()));
	}
	
	private static String prependContext( Object message ) {
		// This will determine if any context available for this thread.
		Stack s = getStackForCurrentThread();
		// With an empty stack the message goes out unchanged. Otherwise it reads as the Stack's
		// toString form, for example "[ctx1, ctx2] message".
		if ( s.empty() ) {
			// Default is no context.
			return message.toString();
		}
		return s.toString() + " " + message.toString();
	}

	/**
	 * holds the upper-cased second-to-last segment of the subsystem name, or the whole
	 * subsystem name if it has no such segment
	 */
	private String packageName;
	/**
	 * holds the package prefix to the messages, only used if prefixWithPackage is true
	 * for example: COM.ISOMORPHIC.TEST - 
	 */
	private String packagePrefix;
	/**
	 * holds the message prefix passed to the constructor followed by " - "
	 * for example: my context - 
	 */
	private String messagePrefix;

	/**
	 * Instance-level threshold.  When non-null it is used by {@link #isEnabledFor(Object)}
	 * instead of the underlying logger's level.
	 */
	public Level level;

    // Underlying log4j logger, or the SLF4J logger when SLF4J is used
    private org.apache.log4j.Logger nativeLog;
    private org.slf4j.Logger slf4jLogger;
	
	private String prefixMessage( Object message ) {
		// adds thread context info (if available), then the package and message prefixes
		if ( message != null ) {
			// The order gives "<messagePrefix><packagePrefix><context> message", because each step
			// prepends to the result of the one before it.
			message = prependContext( message );
			if ( prefixWithPackage )
				message = packagePrefix + message.toString();
			if ( messagePrefix != null )
				message = messagePrefix + message.toString();
		} else {
			// A null message is logged as the text "null" and gets no context or prefixes.
			message = "null";
		}
		return message.toString();
	}

	public Logger( Class objClass ) {
		this( objClass.getName() );
	}

	public Logger( Object obj ) {
		this( obj.getClass().getName() );
	}

	public Logger( String subsystem ) {
		this( subsystem, null );
	}

	public Logger( String subsystem, String messagePrefix ) {
		// If null, subsystems resolve as "Undefined Subsystem"
		int start = 0;
		int end = 0;
		if ( subsystem == null ) {
			subsystem = DEFAULT_SUBSYSTEM;
		}

		// Take end at the last dot and start at the dot before it. For "com.belvenix.test.Foo",
		// end is 19 and start is 14, so the package name is "TEST".
		if ( subsystem.indexOf( "." ) != -1 ) {
			end = subsystem.lastIndexOf( "." );
			// When start ends up 0, as for "a.B", the test below fails and the whole subsystem
			// name is used as the package name. So only a name with at least two dots, such as
			// "com.belvenix.test.Foo", yields "TEST".
			start = subsystem.lastIndexOf( ".", end - 1 );
		}

		// Use the second-to-last name segment, upper-cased, as the package name.
		if ( ( start > 0 ) && ( end > start ) ) {
			packageName = subsystem.substring( start + 1, end ).toUpperCase();
		} else {
			packageName = subsystem;
		}

		packagePrefix = packageName + " - ";

		if ( !useSlf4j ) {
			// This reads repository, which stays null when iscUseLog4jConfig is "false" or when
			// static setup failed, so constructing a Logger then throws a NullPointerException.
			// Only SLF4J mode avoids that read.
			nativeLog = repository.getLogger( subsystem );
		} else {
			this.slf4jLogger = org.slf4j.LoggerFactory.getLogger( subsystem );
		}

		if ( messagePrefix != null ) {
			this.messagePrefix = messagePrefix + " - ";
		}
	}

	public Logger() {
		this( Logger.DEFAULT_SUBSYSTEM );
	}

	/**
	 * Logs a message at FATAL level.
	 * @param message - Context info or -may- just be error messages.
	 */
	public void fatal( Object message ) {
		if ( this.isFatalEnabled() && !threadIgnored()) {
			if ( nativeLog != null ) {
				nativeLog.fatal( prefixMessage( message ) );
			} else {
				// SLF4J has no FATAL level, so fatal messages go out at ERROR.
				slf4jLogger.error( prefixMessage( message ) );
			}
		}
	}

	/**
	 * Logs a message and an exception at FATAL level.
	 * @param message - Context info or -may- just be error messages.
	 * @param t the exception to log
	 */
	public void fatal( Object message, Throwable t ) {
		if ( this.isFatalEnabled() && !threadIgnored()) {
			if ( nativeLog != null ) {
				nativeLog.fatal( prefixMessage( message ), getRealTargetException( t ) );
			} else {
				slf4jLogger.error( prefixMessage( message ), getRealTargetException( t ) );
			}
		}
	}

	/**
	 * Logs "message: o" at FATAL level.
	 * @param message the message body to log
	 * @param o - appended to the message via toString()
	 */
	public void fatal( Object message, Object o ) {
		if ( this.isFatalEnabled() && !threadIgnored()) {
			String ostring = "null";
			if ( o != null ) {
				ostring = o.toString();
			}
			// Formatting is done only after the level check, so toString() is not called for
			// suppressed levels. A null message throws a NullPointerException here, unlike the
			// single-argument form, which logs "null".
			fatal( message.toString() + ": " + ostring );
		}
	}

	/**
	 * Logs a message at ERROR level.
	 * @param message - Context info or -may- just be error messages.
	 */
	public void error( Object message ) {
		if ( this.isErrorEnabled() && !threadIgnored()) {
			if ( nativeLog != null ) {
				nativeLog.error( prefixMessage( message ) );
			} else {
				slf4jLogger.error( prefixMessage( message ) );
			}
		}
	}

	/**
	 * Logs a message and an exception at ERROR level.
	 * @param message
	 * @param t the exception to log
	 */
	public void error( Object message, Throwable t ) {
		if ( this.isErrorEnabled() && !threadIgnored()) {
			if ( nativeLog != null ) {
				nativeLog.error( prefixMessage( message ), getRealTargetException( t ) );
			} else {
				slf4jLogger.error( prefixMessage( message ), getRealTargetException( t ) );
			}
		}
	}

	/**
	 * Logs "message: o" at ERROR level.
	 * @param message - context info or just message.
	 * @param o - msg and o.toString() added together.
	 */
	public void error( Object message, Object o ) {
		if ( this.isErrorEnabled() && !threadIgnored()) {
			String ostring = "null";
			if ( o != null ) {
				ostring = o.toString();
			}
			error( message.toString() + ": " + ostring );
		}
	}

	/**
	 * Logs a message at WARN level.
	 * @param message -  Context info or -may- just be message.
	 */
	public void warning( Object message ) {
		if ( this.isWarnEnabled() && !threadIgnored()) {
			if ( nativeLog != null ) {
				nativeLog.warn( prefixMessage( message ) );
			} else {
				slf4jLogger.warn( prefixMessage( message ) );
			}
		}
	}

	/**
	 * Logs a message and an exception at WARN level.
	 * @param message - Context info or -may- just be warning message.
	 * @param t the exception to log
	 */
	public void warning( Object message, Throwable t ) {
		if ( this.isWarnEnabled() && !threadIgnored()) {
			if ( nativeLog != null ) {
				nativeLog.warn( prefixMessage( message ), getRealTargetException( t ) );
			} else {
				slf4jLogger.warn( prefixMessage( message ), getRealTargetException( t ) );
			}
		}
	}

	/**
	 * Logs "message: o" at WARN level.
	 * @param message
	 * @param o - appended to the message via toString()
	 */
	public void warning( Object message, Object o ) {
		if ( this.isWarnEnabled() && !threadIgnored()) {
			String ostring = "null";
			if ( o != null ) {
				ostring = o.toString();
			}
			warning( message.toString() + ": " + ostring );
			
		}
	}

	/**
	 * Same as warning().
	 */
	public void warn( Object message ) {
		if ( this.isWarnEnabled() && !threadIgnored()) {
			if ( nativeLog != null ) {
				nativeLog.warn( prefixMessage( message ) );
			} else {
				slf4jLogger.warn( prefixMessage( message ) );
			}
		}
	}

	/**
	 * Same as warning().
	 */
	public void warn( Object message, Throwable t ) {
		if ( this.isWarnEnabled() && !threadIgnored()) {
			if ( nativeLog != null ) {
				nativeLog.warn( prefixMessage( message ), getRealTargetException( t ) );
			} else {
				slf4jLogger.warn( prefixMessage( message ), getRealTargetException( t ) );
			}
		}
	}

	/**
	 * Same as warning().
	 */
	public void warn( Object message, Object o ) {
		if ( this.isWarnEnabled() && !threadIgnored()) {
			// Calls the Logger warning method which will do an additional
			// check.
			warning( message, o );
			
		}
	}

	/**
	 * Logs a message and an exception at INFO level.
	 * @param message - Context info or -may- just info message.
	 * @param t the exception to log
	 */
	public void info( Object message, Throwable t ) {
		if ( this.isInfoEnabled() && !threadIgnored()) {
			if ( nativeLog != null ) {
				nativeLog.info( prefixMessage( message ), getRealTargetException( t ) );
			} else {
				slf4jLogger.info( prefixMessage( message ), getRealTargetException( t ) );
			}
		}
	}

	/**
	 * Logs a message at INFO level.
	 * @param message - Context info or -may- just info message.
	 */
	public void info( Object message ) {
		if ( this.isInfoEnabled() && !threadIgnored()) {
			if ( nativeLog != null ) {
				nativeLog.info( prefixMessage( message ) );
			} else {
				slf4jLogger.info( prefixMessage( message ) );
			}
		}
	}

	/**
	 * Logs "message: o" at INFO level.
	 */
	public void info( Object message, Object o ) {
		if ( this.isInfoEnabled() && !threadIgnored()) {
			String ostring = "null";
			if ( o != null ) {
				ostring = o.toString();
			}
			info( message.toString() + ": " + ostring );
		}
	}

	/**
	 * Logs a message at DEBUG level.
	 * @param message
	 */
	public void debug( Object message ) {
		if ( this.isDebugEnabled() && !threadIgnored()) {
			if ( nativeLog != null ) {
				nativeLog.debug( prefixMessage( message ) );
			} else {
				slf4jLogger.debug( prefixMessage( message ) );
			}
		}
	}

	/**
	 * Logs a message and an exception at DEBUG level.
	 * @param message
	 * @param t the exception to log
	 */
	public void debug( Object message, Throwable t ) {
		if ( this.isDebugEnabled() && !threadIgnored()) {
			if ( nativeLog != null ) {
				nativeLog.debug( prefixMessage( message ), getRealTargetException( t ) );
			} else {
				slf4jLogger.debug( prefixMessage( message ), getRealTargetException( t ) );
			}
		}
	}

	/**
	 * Logs "message: o" at DEBUG level.
	 * @param message
	 * @param o
	 */
	public void debug( Object message, Object o ) {
		if ( this.isDebugEnabled() && !threadIgnored()) {
			String ostring = "null";
			if ( o != null ) {
				ostring = o.toString();
			}
			debug( message.toString() + ": " + ostring );
		}
	}

	public boolean isFatalEnabled() {
		return isEnabledFor( org.apache.log4j.Level.FATAL );
	}

	public boolean isDebugEnabled() {
		return isEnabledFor( org.apache.log4j.Level.DEBUG );
	}

	public boolean isInfoEnabled() {
		return isEnabledFor( org.apache.log4j.Level.INFO );
	}

	public boolean isWarnEnabled() {
		return isEnabledFor( org.apache.log4j.Level.WARN );
	}

	/**
	 * If this logger instance's {@link #level} is non-null it will be used for determining this logger's effective level.
	 */
	public boolean isErrorEnabled() {
		return isEnabledFor( org.apache.log4j.Level.ERROR );
	}

	public boolean isEnabledFor( Object level ) {
		// The iscLogEnabled=false switch wins over any instance level or backend level.
		if ( !logEnabled ) {
			return false;
		}
		if ( this.level != null ) {
			// The instance level takes over from the underlying logger entirely. With it set to
			// WARN, a WARN or ERROR check passes and INFO fails, whatever the log4j or SLF4J
			// configuration says.
			return ( ( org.apache.log4j.Level )level).isGreaterOrEqual( this.level );
		}
		if ( nativeLog != null ) {
			return nativeLog.isEnabledFor( ( org.apache.log4j.Level )level );
		} else {
			// Map log4j levels onto SLF4J; FATAL is treated as ERROR
			if ( FATAL.equals( level ) ) { 
				return slf4jLogger.isErrorEnabled();
			} else if ( ERROR.equals( level ) ) {
				return slf4jLogger.isErrorEnabled();
			} else if ( WARN.equals( level ) ) {
				return slf4jLogger.isWarnEnabled();
			} else if ( INFO.equals( level ) ) {
				return slf4jLogger.isInfoEnabled();
			} else {
				return slf4jLogger.isDebugEnabled();
			}
		}

	}

	/**
	 * Returns a Stack for the current thread.
	 */
	private static Stack getStackForCurrentThread() {
		// Stacks are keyed by thread name, not by Thread. Two threads with the same name share one
		// stack, and a pooled thread keeps its stack across tasks until removeContext() is called.
		Stack s = ( Stack )threadContext.get( Thread.currentThread().getName() );
		if ( s == null ) {
			// Create empty stack using name as key.
			s = new Stack();
			// This stores an empty stack on every first lookup, including lookups from peekContext
			// and from plain logging. It stays in the map until removeContext().
			threadContext.put( Thread.currentThread().getName(), s );
		}
		return s;
	}

	/**
	 * Pushes a String onto the context stack of the current thread.  You can use this method to set
	 * the context information.
	 * 
	 * @param message the message to display in this context
	 */
	public static void pushContext( String message ) {
		Stack s = getStackForCurrentThread();
		s.push( message );
	}

	public static void popContext() {
		Stack s = getStackForCurrentThread();
		try {
			// Popping an empty stack throws EmptyStackException. It is swallowed so that
			// unbalanced pops never disturb the caller.
			s.pop();
		} catch ( Exception e ) {
		}
	}

	/**
	 * Returns the "context" stack as a String, or null if it is empty.
	 * @return the context stack.
	 */
	public static String peekContext() {
		Stack s = getStackForCurrentThread();
		if ( s.empty() ) {
			return null;
		}
		return s.toString();
	}

	/**
	 * Remove the thread's context stack.
	 */
	public static void removeContext() {
		threadContext.remove( Thread.currentThread().getName() );
	}

	/**
	 * Returns the level assigned to the underlying log4j logger, or null if log4j is not used.
	 * @return org.apache.log4j.Level
	 */
	public Object getLevel() {
		// In SLF4J mode there is no native logger, so the level is unknown.
		if ( nativeLog == null ) {
			return null;
		}
		return nativeLog.getLevel();
	}

	/**
	 * <P>
	 * Sets the {@link org.apache.log4j.Level level} of the underlying log4j logger to the
	 * {@link org.apache.log4j.Level level} argument passed as parameter.
	 * <P>
	 * If the level is set to <code>null</code> then the level is inherited.
	 * Has no effect if log4j is not used.
	 * @param level
	 */
	public void setLevel( Object level ) {
		// In SLF4J mode this silently does nothing. Use setInstanceLevel to filter in that mode.
		if ( nativeLog != null ) {
			nativeLog.setLevel( ( org.apache.log4j.Level )level );
		}
	}

	/**
	 * Returns the instance level if set, otherwise the logger's level.
	 * @return org.apache.log4j.Level
	 */
	public Object getInstanceLevel() {
		if ( level != null )
			return level;
		return getLevel();
	}

	/**
	 * Sets the level of this instance, a level that overrides the logger's normal level behavior.
	 * @param level
	 */
	public void setInstanceLevel( Object level ) {
		// Passing null clears the override and returns control to the underlying logger's level. A
		// non-log4j Level object throws a ClassCastException.
		this.level = ( org.apache.log4j.Level )level;
	}
	
	/**
	 * Saved thresholds by category, for later restoration
	 */
	private static Map<String,Level> savedThresholds = Collections.synchronizedMap( new HashMap<String,Level>() );

	/**
	 * @param category the log4j category whose current level is saved
	 */
	public static void saveCurrentThreshold(String category) {
		if (useLog4j()) {
			// A null level, meaning it is inherited, is also saved, and restoring it brings back
			// inheritance.
			Level level = repository.getLogger( category ).getLevel();
			savedThresholds.put(category, level);
		}
	}

	public static void restoreSavedThresholds() {
		if (useLog4j()) {
			// The map is locked while iterating and clearing, so a concurrent save waits for the
			// restore.
			synchronized (savedThresholds) {
			for (Map.Entry<String,Level> entry : savedThresholds.entrySet()) {
				org.apache.log4j.Logger logger = repository.getLogger(entry.getKey());
				if (logger != null) {
					logger.setLevel(entry.getValue());
				}
			}
			// Clearing after a restore means each save is applied at most once. A second restore
			// does nothing until new saves are made.
			savedThresholds.clear();
			}
		}
	}
	
	/**
	 * Default subsystem used when log contexts are null
	 */
	private static final String DEFAULT_SUBSYSTEM = "Undefined Subsystem";
	
}
