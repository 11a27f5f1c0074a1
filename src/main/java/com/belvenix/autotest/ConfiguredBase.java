package com.belvenix.autotest;

/**
 * Base of the runner's helpers and data access objects: they all read the one configuration of
 * the current run, which TestRunner.setConfiguration installs before any test or report method
 * runs. The field is shared by every subclass.
 */
public abstract class ConfiguredBase {

    protected static TestRunnerConfiguration config;

    public static TestRunnerConfiguration getConfiguration() {
        return config;
    }

    public static void setConfiguration(TestRunnerConfiguration configuration) {
        config = configuration;
    }
}
