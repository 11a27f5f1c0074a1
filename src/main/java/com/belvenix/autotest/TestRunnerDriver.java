package com.belvenix.autotest;

import org.apache.commons.cli.CommandLine;

/**
 * The launcher behind the packaged test runner (TestRunner.main). Unlike TestRunnerLauncher it
 * reads no commit mail: the user name (-un), branch (-br) and batch log come from the command line,
 * the log either as -lg TEXT or piped to stdin with -lp. The log is plain text, so no file list or
 * commit message is parsed out of it. A run over all scripts records the batch and stores its
 * results unless -c, -nc or -p says otherwise, and mail goes only to the addresses given.
 */
public class TestRunnerDriver extends TestRunnerLauncher {

    private CommandLine line;

    public TestRunnerDriver(CommandLine line) throws Exception {
        super(line);
        this.line = line;

        if (line.hasOption("un")) setUserName(line.getOptionValue("un"));
        if (line.hasOption("lg")) setBatchLog(line.getOptionValue("lg"));
        if (line.hasOption("re")) setRepeatEmail(line.getOptionValues("re"));
        if (line.hasOption("se")) setSenderEmail(line.getOptionValue("se"));
    }

    /**
     * With -lp the batch log is read from stdin; otherwise it was given with -lg (or not at all).
     */
    protected void setOptionsFromStdIn(CommandLine line) throws Exception {
        if (line != null && line.hasOption("lp")) setBatchLog(Utils.getBatchLogFromSystemIn(null).trim());
    }

    protected boolean autoResolveCommit() {
        return !line.hasOption("c") && !line.hasOption("nc") && !line.hasOption("p");
    }

    protected boolean useDefaultMailAddresses() {
        return false;
    }

    public boolean canParseLog(String suiteName) {
        return false;
    }

    protected String extractCommitMessage(String batchLog) {
        return batchLog == null ? null : batchLog.trim();
    }
}
