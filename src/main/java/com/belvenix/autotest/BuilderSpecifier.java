package com.belvenix.autotest;

import com.belvenix.base.Config;

/**
 * Describes the test suites that exercise a hosted (cloud) builder rather than a local server.
 * Batches of such suites record the cloud target they ran against (the batch-run DataSource's
 * reifyCloudTarget column). Which suite names are cloud suites is set by the regular expression
 * of the "autotest.cloudSuitePattern" setting; without it no suite is one.
 */
public class BuilderSpecifier {

    /**
     * True when the suite name matches the configured cloud-suite pattern (case-insensitive); a
     * null suite (the plain .test run) never does.
     */
    public static boolean isReifyCloud(String suiteName) {
        if (suiteName == null) return false;
        String pattern = Config.getGlobal().getString("autotest.cloudSuitePattern");
        if (pattern == null || pattern.trim().length() == 0) return false;
        return suiteName.matches("(?i)" + pattern.trim());
    }
}
