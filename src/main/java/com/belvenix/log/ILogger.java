/*
 * Declares the backend contract that Logger drives: output at five levels with and without a
 * Throwable, per-level enable checks, level get and set, and MDC access. Logger builds either a
 * Log4jLogger or a Slf4jLogger of this type.
 */
package com.belvenix.log;

import java.util.Map;

public interface ILogger {

	public void fatal(String message);
	
	public void fatal(String message, Throwable t);

	public void error(String message);
	
	public void error(String message, Throwable t);

	public void warn(String message);

	public void warn(String message, Throwable t);

	public void info(String message, Throwable t);

	public void info(String message);

	public void debug(String message);

	public void debug(String message, Throwable t);

	public boolean isDebugEnabled();

	public boolean isInfoEnabled();

	public boolean isWarnEnabled();

	public boolean isErrorEnabled();

    public boolean isFatalEnabled();

	public Level getLevel();

	public void setLevel(Level level);

    public void clearMDC();

    public void putMDC(String key,Object value);

    public void removeMDC(String key);

    public Object getMDC(String key);

    public Map getMDC();

}
