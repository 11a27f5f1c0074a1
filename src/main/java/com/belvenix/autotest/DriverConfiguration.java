package com.belvenix.autotest;

import org.apache.commons.cli.Options;

/**
 * The options of the packaged test runner (TestRunner.main) that say where the server under test
 * and its test scripts are, and where results go, so that a run needs no autotest settings in
 * server.properties. TestRunner adds them through TestRunnerConfiguration.filterAndAddOptions,
 * which drops any whose name the launcher already defines. Each is read by the configuration
 * getter named after its long name (--http-port by getHttpPort, --batch-run-ds by getBatchRunDS).
 */
public class DriverConfiguration {

    protected static void addOptions(Options options) {
        options.addOption("ht",  "http-target",            true, "Host name of the server under test (default localhost)");
        options.addOption("hp",  "http-port",              true, "HTTP port of the server under test (default 8080)");
        options.addOption("hu",  "http-base-url",          true, "Base URL that test file paths are appended to (default http://TARGET:PORT/)");
        options.addOption("fr",  "file-root",              true, "Directory served at the base URL; test pages are addressed by their path below it");
        options.addOption("ot",  "test-root",              true, "Directory holding the test scripts (default the file root)");
        options.addOption("st",  "selenium-timeout",       true, "Seconds to wait for a Selenium command or HTML suite");
        options.addOption("dt",  "dot-test-timeout",       true, "Seconds to wait for the results of a .test page");
        options.addOption("stf", "selenium-template-file", true, "HTML suite template wrapped around each .rctest file ({url} marks the test)");
        options.addOption("uef", "user-extensions-file",   true, "Selenium RC user extensions file");
        options.addOption("bds", "batch-run-ds",           true, "DataSource holding batch records");
        options.addOption("rds", "test-result-ds",         true, "DataSource holding test results");
        options.addOption("b",   "browser",                true, "Selenium RC browser string");
    }
}
