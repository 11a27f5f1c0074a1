/*
 * Keeps one process-wide Selenium RC server. getInstance lazily creates the single helper, and
 * startSeleniumServer builds a RemoteControlConfiguration from the test runner configuration and
 * the environment, then boots the server. stopSeleniumServer stops the server and clears the
 * shared reference. getSeleniumPort reads the port from the live server, so callers get a non-zero
 * port only between start and stop.
 */
package com.belvenix.autotest;

import com.belvenix.base.Config;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;

import java.io.File;

import org.openqa.selenium.server.RemoteControlConfiguration;
import org.openqa.selenium.server.SeleniumServer;

public class SeleniumServerHelper {

  private final static Logger log = new Logger(SeleniumServerHelper.class.getName());
  /**
   * Log directory is the TMP_DIR environment variable when set, else /tmp; the server log goes to
   * selenium.log inside it.
   */
  private static final String tmpDir = System.getenv("TMP_DIR") != null ? System.getenv("TMP_DIR") : "/tmp";

  private static SeleniumServerHelper INSTANCE = null;

  /**
   * Read once at class load from global config, with 4444 when the key is absent; it is also the
   * fallback when the environment override can't be parsed.
   */
  private static int defaultSeleniumServerPort = Config.getGlobal().getInt("selenium.server.port", 4444);

  private SeleniumServer seleniumServer = null;

  private SeleniumServerHelper(){
    super();
  }

  public static SeleniumServerHelper getInstance() {
    // Created on first call; every later call returns the same helper, so all callers share one
    // seleniumServer field.
    if (INSTANCE == null) {
      INSTANCE = new SeleniumServerHelper();
    }
  
    return INSTANCE;
  }

  public SeleniumServer getSeleniumServer() {
    return this.seleniumServer;
  }

  public int getSeleniumPort() {
    // 0 means no server has been created yet, or the last one was stopped, since a successful stop
    // nulls the field.
    if (this.seleniumServer == null) {
      return 0;
    } else {
      return this.seleniumServer.getPort();
    }
  }

  public void startSeleniumServer() {
    // start selenium server
    try {
      TestRunnerConfiguration config = TestRunner.getConfiguration();
      File userExtensions = ISCFile.getCanonicalFile(config.getUserExtensionsFile());
      int port = defaultSeleniumServerPort;

      // the port may be overridden through the environment
      String seleniumServerPortString = System.getenv("DEV_SELENIUM_SERVER_PORT");
      try {
        if (seleniumServerPortString != null) {
          // For example "5555" gives 5555, while "abc" throws NumberFormatException, which is
          // caught below and leaves the default port.
          port = Integer.valueOf(seleniumServerPortString);
          log.info("Selenium server port set to: "+port);
        }
      } catch(Exception e){
        log.error("Failed to initialize selenium port from env var 'DEV_SELENIUM_SERVER_PORT' with value: "+seleniumServerPortString+" - backing off to default value: "+defaultSeleniumServerPort,e);
        port = defaultSeleniumServerPort;
      }

      RemoteControlConfiguration conf = new RemoteControlConfiguration();
      // A missing extensions file is only logged; the server still boots, without user extensions.
      if (userExtensions != null && userExtensions.exists()) {
        conf.setUserExtensions(userExtensions);
      } else {
        log.error("Coudn't find the selenium user extensions configured to be at " + config.getUserExtensionsFile());
      }
      log.info("Selenium server starting on port: " + port);
      conf.setPort(port);
      conf.setLogOutFileName(tmpDir + "/selenium.log");

      // create the server

      this.seleniumServer = new SeleniumServer(false, conf);
      this.seleniumServer.boot();
      log.info("Selenium server started on port: " + port);

    } catch (Exception e) {
      // Says "create" while seleniumServer is still null, meaning the failure came before the new
      // server was assigned, and "start" once it exists and boot threw.
      String message = "Could not " + (this.seleniumServer == null ? "create" : "start") + " Selenium Server.";
      log.error(message, e);
      // The callers' stop is not reached after this throw, so a server that failed to boot is
      // stopped here.
      stopSeleniumServer();
      // Rethrown unchecked with the original cause, so callers such as SgwtRunnerHelper.testAll
      // never enter their try block after a failed start.
      throw new IllegalStateException(message, e);
    }
  }

  public void stopSeleniumServer() {
    // shut down selenium server
    if (this.seleniumServer != null) {
      try {
        // The field is cleared only after a successful stop; if stop throws, the reference stays
        // and getSeleniumPort keeps reporting its port.
        this.seleniumServer.stop();
        log.info("Selenium server stopped");
        this.seleniumServer = null;
      } catch (Exception e) {
        log.error("Could not stop Selenium Server.", e);
      }
    }
  }
}
