package com.belvenix.autotest;

import com.belvenix.autotest.model.TestResult;
import com.belvenix.base.ISCInit;

import java.util.Date;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

/**
 * This class evaluates the health of a branch using the last batch from the
 * previous day, and reports the result through the exit status.
 */
public class BatchEvaluator 
{
    // exit status used when there is no batch from the previous day
    protected static final int NO_NEW_COMMITS = 10;

    /**
     * main() is responsible for branch health evaluation.
     * 
     * The exit status is
     * 0    if the branch passes
     * 5    if the command-line options are incorrect
     * 10   if there is no batch from the previous day
     * 20   if the batch did not complete successfully
     * 30+n if showcase n did not reach the required pass ratio
     */
    public static void main(String[] args) throws Exception {
        ISCInit.go(BatchEvaluator.class.getName());
        CommandLineParser parser = new PosixParser();
        Options options = new Options();

        Option branchOption = new Option("br", "branch", 
        true, "Branch to evaluate");
        branchOption.setRequired(true);
        options.addOption(branchOption);

        TestRunnerLauncher config = 
            new TestRunnerLauncher();
        
        // If parsing fails, exit 5 follows, so later code never sees a null line.
        CommandLine line = null;
        try {
            line = parser.parse( options, args );
            TestRunner.setConfiguration(config);
            config.installOptionValues(line);
            config.initFileRoot();
        }
        catch(MissingOptionException moe) {
            Utils.outputHelp("batchEvaluator [OPT1] [ARG1] [OPT2] [ARG2] ...", options, moe.getMessage());
            System.exit(5);
        }
        String branch = config.getBranch();
        
        // get the last batch from the previous day for this branch
        Date targetBatch = BatchRunDao.getLastBatchFromPreviousDay(branch);
        if (targetBatch == null) {
            // System.exit ends the run here. The success check and the showcase loop therefore run
            // only for a batch that exists and succeeded.
            System.exit(NO_NEW_COMMITS);
        } else {
            String status = BatchRunDao.getBatchProperty(targetBatch, "completionStatus");
            if (!"success".equals(status)) {
                System.exit(20);
            }
        }

        // do the showcase evaluation
        List<String> showcases = ShowcaseSpecifier.getValidShowcases(branch, null);
        // The exit status depends on the showcase's index; for example, a failure of the third
        // showcase (i = 2) gives exit status 32. Only the first failing showcase is reported.
        for(int i=0;i<showcases.size();i++) {
            // branches ordered before MAIN need 80%, the others 50%
            double passRatio = Utils.compareBranches(branch, "MAIN") < 0 ?
                0.8 :
                0.5;
            if (getPassRatio(targetBatch, showcases.get(i), branch) < passRatio) {
                System.exit(30 + i);
            }
        }
        System.exit(0);
    }

    protected static double getPassRatio(Date targetBatch, String showcase, String branch) 
        throws Exception {
        List<TestResult> tests =
            TestResultDao.getTestsForBatch(targetBatch, showcase, branch);
        // Comparing the batch with itself fills TestRunner's shared results so that getPassRatio
        // can read them. They are cleared afterwards so the next showcase starts empty.
        TestRunner.compareBatches(tests, tests);
        double ratio = TestRunner.getPassRatio();
        TestRunner.clearTestResults();
        return ratio;
    }

    /**
     * Exit status 10 means nothing new to test, not a failure.
     */
    protected static boolean isStatusError(int status) {
        return (status!= 0) && (status != NO_NEW_COMMITS);
    }
}
