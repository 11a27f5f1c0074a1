package com.belvenix.autotest;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.lang.StringUtils;

/**
 * The settings of one test run, taken from the command line and, for anything not given there,
 * from the "autotest." settings of server.properties.
 * <p>
 * Options reach the configuration two ways. installOptionValues calls, for every option given,
 * the public setter named after the option's long name ("batch-commit" calls setBatchCommit(true),
 * "alert-email" calls setAlertEmail(String[]), "no-email" calls setNoEmail()). Getters without a
 * value of their own call getOptionValue with their own method name: "getAlertEmail" reads the
 * option "alert-email" and else the setting "autotest.alertEmail".
 * <p>
 * Settings (all optional): autotest.browser (an RC browser string), autotest.webRoot (the web
 * application folder when webRoot is not set, default "webapp"), autotest.fileRoot (the folder
 * served at the HTTP base URL, default the webRoot), autotest.testRoot (where test scripts are
 * found, default the file root), autotest.httpTarget (default localhost), autotest.httpPort
 * (default 8080), autotest.httpBaseURL (instead of http://target:port/), autotest.showcaseRoot,
 * autotest.showcaseFile, autotest.seleniumTemplateFile, autotest.userExtensionsFile,
 * autotest.smartGWTExampleMapFile, autotest.seleniumTimeout and autotest.dotTestTimeout (seconds),
 * autotest.sgwtRunnerClassSpan, autotest.batchRunDS, autotest.testResultDS, autotest.mailTemplate,
 * autotest.mailSubject, autotest.historyDepth, autotest.awsLaunchDelay and
 * autotest.awsMaximumLifespan (milliseconds), autotest.fatalBatchError, autotest.captureScreenshot,
 * autotest.saveMessages, autotest.parseCommitLog, autotest.buildDate (or the BUILD_DATE environment
 * variable), autotest.nightlyBuildOffset (hours), autotest.cloudTarget, and the fallbacks of the
 * launcher's getters (autotest.alertEmail, autotest.ccEmail, autotest.repeatEmail,
 * autotest.userName, autotest.branch, autotest.mailHost).
 */
public class TestRunnerConfiguration {

    private static Logger log = new Logger(TestRunnerConfiguration.class.getName());

    protected static final String SETTINGS_PREFIX = "autotest.";

    /**
     * Options whose setter is not named after the option: long name to {setter, value passed}.
     */
    private static final Map<String, Object[]> SETTER_ALIASES = new HashMap<String, Object[]>();
    static {
        SETTER_ALIASES.put("maximize", new Object[] {"setMaximizeBrowser", Boolean.TRUE});
        SETTER_ALIASES.put("no-maximize", new Object[] {"setMaximizeBrowser", Boolean.FALSE});
        SETTER_ALIASES.put("no-batch-commit", new Object[] {"setBatchCommit", Boolean.FALSE});
    }

    private CommandLine commandLine;

    private String fileRoot;
    private String mailTemplate;
    private Integer historyDepth;

    public TestRunnerConfiguration() {
        // a command-line run has no servlet container to tell where the web application is
        Config global = Config.getGlobal();
        String webRoot = global.getString("webRoot");
        if (webRoot == null || "__AUTODETECT__".equals(webRoot)) {
            File folder = new File(global.getString(SETTINGS_PREFIX + "webRoot", "webapp"));
            if (folder.isDirectory()) global.put("webRoot", folder.getAbsolutePath());
        }
    }

    /**
     * Adds the options that the configuration itself reads: explicit test files, another test
     * root and a fatal batch error.
     */
    protected static void addOptions(Options options) {
        options.addOption("f",  "files",             true,  "Explicit test script paths (relative to the test root, or bare file names; glob patterns allowed), separated by spaces");
        options.addOption("ot", "test-root",         true,  "Test script root directory to use instead of the configured one (not with -sc)");
        options.addOption("fe", "fatal-batch-error", true,  "Completion status to record for this batch as a fatal build error before an AWS launch");
    }

    /**
     * Adds to options those options of the given class (its static addOptions(Options) method)
     * whose short and long names are both still free, and returns options.
     */
    protected static Options filterAndAddOptions(Options options, Class optionsClass) {
        Options extra = new Options();
        try {
            Method adder = optionsClass.getDeclaredMethod("addOptions", Options.class);
            adder.setAccessible(true);
            adder.invoke(null, extra);
        } catch (Exception e) {
            log.error("unable to read the options of " + optionsClass.getName(), e);
            return options;
        }
        for (Iterator i = extra.getOptions().iterator(); i.hasNext(); ) {
            Option option = (Option) i.next();
            if (options.hasOption(option.getOpt()) ||
                (option.getLongOpt() != null && options.hasOption(option.getLongOpt()))) {
                log.debug("option -" + option.getOpt() + " of " + optionsClass.getName() +
                          " is already defined; skipped");
                continue;
            }
            options.addOption(option);
        }
        return options;
    }

    /**
     * Keeps the command line for getOptionValue and calls the setter of every option given.
     */
    public void installOptionValues(CommandLine line) {
        commandLine = line;
        if (line == null) return;

        Set<String> done = new HashSet<String>();
        Option[] given = line.getOptions();
        for (int i = 0; i < given.length; i++) {
            Option option = given[i];
            String name = option.getLongOpt();
            if (name == null || !done.add(name)) continue;

            Object[] alias = SETTER_ALIASES.get(name);
            String setterName = alias != null ? (String) alias[0] : "set" + toCamelCase(name, true);
            Object flagValue = alias != null ? alias[1] : Boolean.TRUE;
            if (!callSetter(setterName, option.hasArg() ? line.getOptionValues(name) : null, flagValue)) {
                log.debug("no setter for option --" + name + "; read through getOptionValue");
            }
        }
    }

    private boolean callSetter(String setterName, String[] values, Object flagValue) {
        Method[] methods = getClass().getMethods();
        // with values: String[], then String, then numbers and booleans; without: no argument,
        // then a boolean
        Class[] order = values != null ?
            new Class[] {String[].class, String.class, int.class, Integer.class, long.class,
                         Long.class, double.class, Double.class, boolean.class, Boolean.class} :
            new Class[] {null, boolean.class, Boolean.class};
        for (int k = 0; k < order.length; k++) {
            for (int m = 0; m < methods.length; m++) {
                Method method = methods[m];
                if (!method.getName().equals(setterName) || Modifier.isStatic(method.getModifiers()))
                    continue;
                Class[] params = method.getParameterTypes();
                if (order[k] == null ? params.length != 0 :
                    params.length != 1 || params[0] != order[k]) continue;
                try {
                    Object argument = order[k] == null ? null :
                                      values != null ? convert(values, order[k]) : flagValue;
                    if (order[k] == null) method.invoke(this);
                    else method.invoke(this, argument);
                    return true;
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("option value " + StringUtils.join(values, ",") +
                                                       " is not a number");
                } catch (Exception e) {
                    throw new RuntimeException("unable to apply option through " + setterName, e);
                }
            }
        }
        return false;
    }

    private static Object convert(String[] values, Class type) {
        String joined = StringUtils.join(values, ",");
        if (type == String[].class) return values;
        if (type == String.class) return joined;
        if (type == int.class || type == Integer.class) return Integer.valueOf(joined.trim());
        if (type == long.class || type == Long.class) return Long.valueOf(joined.trim());
        if (type == double.class || type == Double.class) return Double.valueOf(joined.trim());
        return Boolean.valueOf(joined.trim());
    }

    /**
     * The value for a getter: the option named after it on the command line, else the
     * "autotest." setting named after it.
     */
    protected Object getOptionValue(String getterName) {
        return getOptionValue(getterName, null, true, null);
    }

    /**
     * @param getterName   the calling getter's name, e.g. getAlertEmail
     * @param optionName   the option's long name, or null to derive it from the getter
     *                     (alert-email)
     * @param useSettings  whether to fall back on the setting (autotest.alertEmail)
     * @param defaultValue what to return when neither gives a value
     * @return a String for an option with a value, Boolean.TRUE for a flag given, else the
     *         setting's value or the default
     */
    protected Object getOptionValue(String getterName, String optionName, boolean useSettings,
                                    Object defaultValue) {
        String property = getterName.replaceFirst("^(get|is|should|use|has)(?=[A-Z])", "");
        if (optionName == null) optionName = toOptionName(property);

        if (commandLine != null && commandLine.hasOption(optionName)) {
            String[] values = commandLine.getOptionValues(optionName);
            if (values == null || values.length == 0) return Boolean.TRUE;
            return StringUtils.join(values, ",");
        }
        if (useSettings) {
            String key = SETTINGS_PREFIX + Character.toLowerCase(property.charAt(0)) +
                         property.substring(1);
            Object value = Config.getGlobal().get(key);
            if (value != null && !"".equals(value)) return value;
        }
        return defaultValue;
    }

    /** HttpBaseURL gives http-base-url, BatchRunDS gives batch-run-ds. */
    protected static String toOptionName(String property) {
        return property.replaceAll("([a-z0-9])([A-Z])", "$1-$2")
                       .replaceAll("([A-Z])([A-Z][a-z])", "$1-$2").toLowerCase();
    }

    /** batch-commit gives BatchCommit (or batchCommit). */
    protected static String toCamelCase(String optionName, boolean capitalizeFirst) {
        StringBuilder result = new StringBuilder();
        String[] parts = optionName.split("-");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() == 0) continue;
            boolean upper = capitalizeFirst || result.length() > 0;
            result.append(upper ? Character.toUpperCase(parts[i].charAt(0)) : parts[i].charAt(0))
                  .append(parts[i].substring(1));
        }
        return result.toString();
    }

    private String getString(String getterName, String optionName, String defaultValue) {
        Object value = getOptionValue(getterName, optionName, true, defaultValue);
        return value == null ? null : value.toString();
    }

    private int getInt(String getterName, String optionName, int defaultValue) {
        Object value = getOptionValue(getterName, optionName, true, null);
        if (value == null) return defaultValue;
        if (value instanceof Number) return ((Number) value).intValue();
        return Integer.parseInt(value.toString().trim());
    }

    private long getLong(String getterName, long defaultValue) {
        Object value = getOptionValue(getterName, null, true, null);
        if (value == null) return defaultValue;
        if (value instanceof Number) return ((Number) value).longValue();
        return Long.parseLong(value.toString().trim());
    }

    private boolean getFlag(String getterName, String optionName) {
        Object value = getOptionValue(getterName, optionName, true, null);
        if (value == null) return false;
        if (value instanceof Boolean) return ((Boolean) value).booleanValue();
        return Boolean.valueOf(value.toString().trim()).booleanValue();
    }

    private static String canonicalPath(String path) {
        if (path == null) return null;
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            return new File(path).getAbsolutePath();
        }
    }

    /**
     * Settles the file root (the folder served at the HTTP base URL): the -fr option or the
     * autotest.fileRoot setting, else the webRoot, as a canonical path, as test file names and URL
     * paths are cut from the paths found under it.
     */
    public void initFileRoot() {
        String root = getString("getFileRoot", null, null);
        if (root == null) root = Config.getGlobal().getString("webRoot");
        if (root == null || "__AUTODETECT__".equals(root)) root = ".";
        fileRoot = canonicalPath(root);
        if (!new File(fileRoot).isDirectory()) {
            log.warn("the test file root " + fileRoot + " is not a directory");
        }
    }

    public String getFileRoot() {
        if (fileRoot == null) initFileRoot();
        return fileRoot;
    }

    /**
     * Where test scripts are found: for the plain run the -ot option or autotest.testRoot, for a
     * showcase autotest.showcaseTestRoot; else the file root.
     */
    public String getTestRoot(ShowcaseSpecifier showcase) {
        String root = showcase == null ?
                      getString("getTestRoot", null, null) :
                      Config.getGlobal().getString(SETTINGS_PREFIX + "showcaseTestRoot");
        return root == null ? getFileRoot() : canonicalPath(root);
    }

    /** The explicit test script paths (-f), separated by white space; null when not given. */
    public String getFiles() {
        return (String) getOptionValue("getFiles", null, false, null);
    }

    public String getHttpTarget() {
        return getString("getHttpTarget", null, "localhost");
    }

    public int getHttpPort(ShowcaseSpecifier showcase) {
        return getInt("getHttpPort", null, 8080);
    }

    /**
     * The URL that file paths relative to the file root are appended to, ending in "/"; for a
     * showcase, the showcase folder under it.
     */
    public String getHttpBaseURL(ShowcaseSpecifier showcase) {
        String base = getString("getHttpBaseURL", null, null);
        if (base == null) base = "http://" + getHttpTarget() + ":" + getHttpPort(showcase) + "/";
        if (!base.endsWith("/")) base += "/";
        if (showcase != null) {
            String root = Config.getGlobal().getString(SETTINGS_PREFIX + "showcaseRoot",
                                                       showcase.getDefaultShowcaseRoot());
            root = StringUtils.strip(root, "/");
            if (root.length() > 0) base += root + "/";
        }
        return base;
    }

    /** The showcase's entry page, relative to getHttpBaseURL(showcase). */
    public String getShowcaseFile(ShowcaseSpecifier showcase) {
        return Config.getGlobal().getString(SETTINGS_PREFIX + "showcaseFile",
                                            showcase.getDefaultShowcaseFile());
    }

    public String getSeleniumTemplateFile() {
        return getString("getSeleniumTemplateFile", null, "shared/autotest/suite.html");
    }

    public String getUserExtensionsFile() {
        return getString("getUserExtensionsFile", null, "shared/autotest/user-extensions.js");
    }

    public String getSmartGWTExampleMapFile() {
        return getString("getSmartGWTExampleMapFile", null, null);
    }

    /** Seconds to wait for an RC command or an HTML suite. */
    public int getSeleniumTimeout() {
        return getInt("getSeleniumTimeout", null, 120);
    }

    /** Seconds to wait for a .test page's results, unless its testConfig asks for more. */
    public int getDotTestTimeout() {
        return getInt("getDotTestTimeout", null, 120);
    }

    public int getSgwtRunnerClassSpan() {
        int span = getInt("getSgwtRunnerClassSpan", null, 10);
        return span > 0 ? span : 10;
    }

    public String getBatchRunDS() {
        return getString("getBatchRunDS", null, "batchRun");
    }

    public String getTestResultDS() {
        return getString("getTestResultDS", null, "testResult");
    }

    public void setMailTemplate(String mailTemplate) {
        this.mailTemplate = mailTemplate;
    }

    public String getMailTemplate() {
        if (mailTemplate != null) return mailTemplate;
        return getString("getMailTemplate", null,
                         "_internalSource/mailTemplates/testRunnerReport.template");
    }

    public String getMailSubject() {
        return getString("getMailSubject", null, null);
    }

    public void setHistoryDepth(int historyDepth) {
        this.historyDepth = Integer.valueOf(historyDepth);
    }

    /** Number of earlier batches whose results are shown beside each change; 0 for none. */
    public int getHistoryDepth() {
        if (historyDepth != null) return historyDepth.intValue();
        return getInt("getHistoryDepth", null, 5);
    }

    /** Milliseconds to wait after launching an AWS instance. */
    public int getAwsLaunchDelay() {
        return getInt("getAwsLaunchDelay", null, 60 * 1000);
    }

    /** Milliseconds an AWS instance may live (from its batch's start) before it is ended. */
    public long getAwsMaximumLifespan() {
        return getLong("getAwsMaximumLifespan", 3 * 60 * 60 * 1000L);
    }

    /** The completion status recording a fatal build error for this batch; null when none. */
    public String getFatalBatchError() {
        return getString("getFatalBatchError", null, null);
    }

    public boolean shouldCaptureScreenshot() {
        return getFlag("shouldCaptureScreenshot", "screenshot");
    }

    public boolean shouldSaveMessages() {
        return getFlag("shouldSaveMessages", "save-messages");
    }

    /**
     * Whether the batch log is a commit mail whose file list and message can be parsed; it also
     * decides whether results carry suites.
     */
    public boolean canParseLog() {
        return canParseLog(null);
    }

    public boolean canParseLog(String suiteName) {
        Object value = Config.getGlobal().get(SETTINGS_PREFIX + "parseCommitLog");
        return value == null || Boolean.valueOf(value.toString().trim()).booleanValue();
    }

    /** The build day (yyyy-MM-dd) that the nightly evaluation treats as today; null for today. */
    public String getBuildDate() {
        String buildDate = System.getenv("BUILD_DATE");
        if (buildDate != null && buildDate.trim().length() > 0) return buildDate.trim();
        return getString("getBuildDate", null, null);
    }

    /** Hours by which the nightly window's end is moved past midnight (Pacific time). */
    public double getNightlyBuildOffset() {
        Object value = getOptionValue("getNightlyBuildOffset", null, true, null);
        return value == null ? 0 : Double.parseDouble(value.toString().trim());
    }

    /** The hosted builder that cloud suites run against; null when not set. */
    public String getReifyCloudTarget() {
        return Config.getGlobal().getString(SETTINGS_PREFIX + "cloudTarget");
    }
}
