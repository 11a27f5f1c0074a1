/*
 * Emails an HTML report of branch status, built from a mail template. main parses the required
 * alert-email option into a TestRunnerLauncher, installs it as TestRunner's configuration, sets
 * the mail host and template, and fills the static branch list. sendReport reads that
 * configuration and that list, so it must run after main's setup.
 */
package com.belvenix.autotest;

import com.belvenix.base.ISCInit;
import com.belvenix.log.Logger;
import com.belvenix.mail.TemplatedMailMessage;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.mail.Message;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

/**
 * This class reads data from the autotest database to create a data
 * report organized by branch.  The report is sent in an email.
 * 
 **/
public class BatchReporter {
    private static Logger log = new Logger(BatchReporter.class.getName());
    /**
     * Reaches the template as its "branches" entry, in insertion order.
     */
    private static List<BranchSummary> branches =
        new LinkedList<BranchSummary>();

    public static void main(String[] args) throws Exception {
        ISCInit.go(BatchReporter.class.getName());
        CommandLineParser parser = new PosixParser();
        Options options = new Options();

        Option emailOption = new Option("e", "alert-email", true, 
                                    "Recipient(s) to email");
        emailOption.setRequired(true);
        options.addOption(emailOption);

        TestRunnerLauncher config =
            new TestRunnerLauncher();
        
        CommandLine line = null;
        try {
            line = parser.parse( options, args );
            TestRunner.setConfiguration(config);
            config.installOptionValues(line);
            config.initFileRoot();
        }
        catch(MissingOptionException moe) {
            Utils.outputHelp("batchReporter [OPT1] [ARG1] [OPT2] [ARG2] ...", options, moe.getMessage());
            // Exit status 5 for a missing required option, the same status BatchEvaluator uses.
            System.exit(5);
        }

        config.setMailHost("buildhost.example");
        config.setMailTemplate("_internalSource/mailTemplates/nightlyBuildStatus.template");
        config.configureMailHost();

        branches.add(new BranchSummary("MAIN", "4.0", 0.5));
        branches.add(new BranchSummary("ISC_83_BRANCH", "3.1", 0.8));
        branches.add(new BranchSummary("ISC_82_BRANCH", "3.0", 0.8));
        branches.add(new BranchSummary("ISC_SC81_BRANCH", "2.5", 0.8));

        sendReport();
    }

    public static void sendReport() throws Exception {

        // Depends on main's setup: the installed configuration must be a TestRunnerLauncher that
        // carries the alert email and the template path.
        TestRunnerLauncher launcher = (TestRunnerLauncher)TestRunner.getConfiguration();

        TemplatedMailMessage msg = new TemplatedMailMessage();
        msg.setFrom("packager@buildhost.example");
        msg.addRecipients(launcher.getAlertEmail(), Message.RecipientType.TO);
        Calendar calendar = Calendar.getInstance();
        DecimalFormat decimal = new DecimalFormat("00");
        // Calendar months start at 0, hence the +1, and the two-digit format pads, so the fifth
        // day of the third month prints as 03.05.
        msg.setSubject("Nightly Build Status " + calendar.get(Calendar.YEAR) + "." +
            decimal.format(calendar.get(Calendar.MONTH)+1) + "."+
            decimal.format(calendar.get(Calendar.DATE)));
        msg.addHeader("Content-Type", "text/html");
        
        Map<String,Object> dataMap = new HashMap<String,Object>();
        dataMap.put("branches", branches);
        msg.setContextMap(dataMap);
        
        String mailTemplate = launcher.getMailTemplate();
         
        msg.setTemplateFile(mailTemplate);
        // The template path is set on the message and also passed to buildMessage, together with
        // the same data map given as the context map.
        msg.buildMessage(dataMap, mailTemplate);
        try {
            // A send failure is logged, printed and rethrown, so main ends with the exception.
            msg.send();
        } catch (Exception e) {
            log.warn(e);
            e.printStackTrace();
            throw e;
        }
    }
}
