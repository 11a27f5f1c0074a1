/*
 * Runs an external command as a child process and collects its exit code and its standard output
 * and error as strings. The static execute methods create a fresh instance and call run, which
 * only starts the process. A later waitFor call reads both output streams to the end and waits for
 * the process to exit. An optional timeout in milliseconds kills the process. Results are read
 * from the getters after waitFor returns.
 */
package com.belvenix.util;

import com.belvenix.base.Base;
import com.belvenix.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents a system process run by ISC code, with an optional timeout (in ms) 
 * controlling how long the process may run.
 */
public class ISCSystem extends Base {
	private static Logger log = new Logger(ISCSystem.class.getName());

	public static final int NO_TIMEOUT = 0;
	private static final int POLL_DELAY = 50;

	
	public static ISCSystem execute(IExecutable theClass) throws Exception {
		return execute(theClass.getCommand(), NO_TIMEOUT);
	}

	public static ISCSystem execute(IExecutable theClass, int timeout) throws Exception {
		return execute(theClass.getCommand(), timeout);
	}

	public static ISCSystem execute(String command) throws Exception {
		return execute(command, NO_TIMEOUT);
	}

	public static ISCSystem execute(String command, int timeout) throws Exception {
		return new ISCSystem().run(command, timeout);
	}

	public static ISCSystem execute(String[] command) throws Exception {
		return execute(command, NO_TIMEOUT);
	}

	public static ISCSystem execute(String[] command,int timeout) throws Exception {
		return new ISCSystem().run(command, timeout);
	}

	String command;
	int timeout;
	Process p;
	String stdout, stderr;
	/**
	 * Stays 256 until waitFor completes, so a caller who reads it earlier, or after a timeout,
	 * sees 256 rather than a real exit code.
	 */
	int exitValue = 256;


	/**
	 * A single string is handed to sh -c, so the shell parses its quoting, pipes and redirection.
	 */
	public ISCSystem run(String command, int timeout) throws Exception {
		return run(new String[] {"sh", "-c", command}, timeout);
	}

	public ISCSystem run(String[] command, int timeout) throws Exception {
		this.timeout = timeout;
		// Used only for log and error messages, for example "[sh, -c, ls -l]".
		this.command = Arrays.toString(command);

		log.debug("executing command (" + (timeout == NO_TIMEOUT ? "no" : (timeout+"ms")) + " timeout): " + this.command);

		// A null environment makes the child inherit this process's environment unchanged.
		String[] envp = null;

		// in devenv mode, pass the environment on with DEVENV_CLASSPATH preferred over CLASSPATH
		if (config.getBoolean("devenv", false)) {
		    List<String> envList = new ArrayList<String>();
		    String classpath = null, devenvClasspath = null;
		    Map envMap = new HashMap(System.getenv());

		    String envVar;
		    String envValue;
		    for (Iterator i = envMap.keySet().iterator(); i.hasNext(); ) {
			envVar = (String) i.next();
			envValue = (String) envMap.get(envVar);

			if (envVar.equals("DEVENV_CLASSPATH")) {
			    devenvClasspath = envValue;
			} else if (envVar.equals("CLASSPATH")) {
			    classpath = envValue;
			} else {
			    envList.add(envVar + "=" + envValue);
			}
		    }

		    // DEVENV_CLASSPATH, when set, is passed under the name CLASSPATH. Otherwise any
		    // existing CLASSPATH is kept. DEVENV_CLASSPATH itself is never passed under its own
		    // name.
		    if (devenvClasspath != null) {
			envList.add("CLASSPATH="+devenvClasspath);
		    } else if (classpath != null) {
			envList.add("CLASSPATH="+classpath);
		    }

		    if (envp == null) 
			envp = DataTools.listToStringArray(envList);
		    else
			DataTools.listToStringArray(DataTools.addAll(DataTools.arrayToList(envp), envList));
		}

		p = Runtime.getRuntime().exec(command, envp);
		return this;
	}

	public ISCSystem waitFor() throws Exception {
		InputStream stdoutStream = p.getInputStream();
		InputStream stderrStream = p.getErrorStream();
		ThreadTimer tt = null;
		try {
			// With a timeout set, the timer is given this thread and the limit. An
			// InterruptedException from the joins or from p.waitFor below is treated as a timeout.
			if (timeout != ISCSystem.NO_TIMEOUT) {
				tt = new ThreadTimer(Thread.currentThread(), timeout);
				tt.start();
            }			
			// Both streams are drained on their own threads before waiting for exit, because a
			// child whose output pipe fills up can block and never finish.
			ProcessStreamReader stdoutThread = new ProcessStreamReader(p.getInputStream());
			ProcessStreamReader stderrThread = new ProcessStreamReader(p.getErrorStream());
			stdoutThread.start();
			stderrThread.start();
			stdoutThread.join();
			stderrThread.join();
			stdout = stdoutThread.getString();
			stderr = stderrThread.getString();
			exitValue = p.waitFor();
			return this;
		} catch (InterruptedException e) {
			// The process is killed, and the caller gets an exception instead of results.
			p.destroy();
			throw new Exception("execution of: " + command + " timed out after " + timeout+"ms" + " and was killed.");
		} finally {
			// an interrupt ends the timer before it fires
			if (tt != null) tt.interrupt();
		}
	}

	public int exitValue() {
		return exitValue;
	}
	
	public Process getProcess() {
		return p;
	}

	public String getStdout() throws Exception {
		return stdout;
	}

	public String getStderr() throws Exception {
		return stderr;
	}


	private static class ProcessStreamReader extends Thread {
		StringWriter sw = new StringWriter(); 
		InputStream is;
		
		public ProcessStreamReader(InputStream is) {
			this.is = is;
		}
		
		public void run() {
			try {
				// InputStreamReader uses the platform default charset here. A read error is
				// ignored, so getString returns whatever had been read by then.
				IOUtil.copyCharacterStreams(new InputStreamReader(is), sw);
			} catch (IOException e) {
				;
			}
		}
		
		public String getString() {
			return sw.toString();
		}
	}
}
