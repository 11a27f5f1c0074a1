/*
 * Starts and stops the server-side runtime with the web application: on context startup it hands
 * the servlet context to ISCFile, runs ISCInit.go and starts the Quartz-backed scheduler; on
 * shutdown it stops that scheduler.
 */
package com.belvenix.listener;

import com.belvenix.base.ISCInit;
import com.belvenix.base.Init;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.scheduler.QuartzBasicDataSource;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServlet;

public class InitListener extends HttpServlet implements ServletContextListener {
	private static Logger log = new Logger(Init.class.getName());

	public static void go() throws Exception {
		ISCInit.go();
	}

	public void contextDestroyed(ServletContextEvent contextEvent) {
		QuartzBasicDataSource.shutdown();
	}

	public void contextInitialized(ServletContextEvent contextEvent) {
		if (contextEvent != null) {
			ISCFile.servletContext = contextEvent.getServletContext();

		}
		try {
			ISCInit.go();
			// the report scheduler starts with the web application and restores the stored schedules
			QuartzBasicDataSource.start();
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown unchecked so that a failed startup escapes contextInitialized, which cannot
			// declare checked exceptions.
			throw new RuntimeException(e);
		}
	}
}
