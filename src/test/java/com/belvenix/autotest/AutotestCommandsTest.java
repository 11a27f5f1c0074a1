/*
 * Runs each autotest command's main in its own process through AutotestFixture, which supplies the
 * database, the GreenMail server, the test pages and the settings. Each test then checks what the
 * command left: batch_run and test_result rows, received mail, exit codes, EC2 instance states and
 * log files. Helpers seed rows directly. result inserts one test_result row on branch MAIN,
 * seedEarlierBatch adds a day-old batch whose outcomes differ from those the sample pages give,
 * and daysAgo and yesterdaysBatch build timestamps cut to whole seconds. Every test opens the
 * fixture in try-with-resources, so it is closed even when an assertion fails.
 */
package com.belvenix.autotest;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.belvenix.stubs.Ec2StandIn;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each autotest command run as its own process (its main, with a server.properties for the
 * fixture's database, pages, browser and mail server ahead on the classpath): the launcher and
 * the packaged runner run the pages of src/test/resources/autotest in chromium through Selenium
 * RC, store the results and the batch and mail the changes against the batch before; the
 * evaluator's exit codes; the nightly status mail; the AWS clean-up against the EC2 stand-in.
 */
public class AutotestCommandsTest {

    /** A CVS commit mail as the launcher reads it from stdin: headers, then the HTML body. */
    static final String COMMIT_MAIL =
        "Return-Path: <dev.one@example.org>\n" +
        "Date: Thu, 02 May 2024 10:15:00 +0000\n" +
        "Subject: CVS commit: src/grid\n" +
        "\n" +
        "<html>\n" +
        "<body>\n" +
        "<table>\n" +
        "<tr class=\"title\"><td>Commit in <b>src/grid</b> on MAIN</td></tr>\n" +
        "<tr><td><a href=\"#file1\">http://cvs.example.org/src/grid/Grid.js?rev=1.2</a></td></tr>\n" +
        "</table>\n" +
        "<pre class=\"comment\">Fix grid sorting</pre>\n" +
        "</body>\n" +
        "</html>\n";

    /**
     * Inserts one earlier result. Plain test files pass a null showcase, while the evaluator and
     * reporter tests pass a showcase name.
     */
    private static void result(AutotestFixture fixture, Timestamp batch, String file, int number,
                               String result, String showcase) throws Exception {
        fixture.update("INSERT INTO test_result (testFile, testNumber, batchStartTime, test_result, branch,"
                       + " showcase, description) VALUES (?, ?, ?, ?, 'MAIN', ?, 'earlier run')",
                       file, number, batch, result, showcase);
    }

    private static Timestamp daysAgo(double days) {
        // Days are given as a fraction, so daysAgo(2.0 / 24) is two hours back. The cast drops any
        // fraction of a millisecond.
        long millis = System.currentTimeMillis() - (long) (days * 86400000L);
        // Cut to whole seconds, so that for example 12345 ms becomes 12000 ms and the stored value
        // holds no milliseconds.
        return new Timestamp(millis / 1000 * 1000);
    }

    /** The earlier batch: test 1 of passing.test failed, failing.test passed. */
    private static Timestamp seedEarlierBatch(AutotestFixture fixture) throws Exception {
        // A day back keeps the seeded batch before the one the run creates, so "batchStartTime >
        // earlier" selects only the new rows.
        Timestamp earlier = daysAgo(1);
        fixture.update("INSERT INTO batch_run (batchStartTime, commit_user, branch, batch_log, completionStatus)"
                       + " VALUES (?, 'dev.two', 'MAIN', 'earlier commit', 'success')", earlier);
        // Here test 1 of passing.test failed and test 1 of failing.test passed. The run's opposite
        // outcomes then count as one fixed and one regression.
        result(fixture, earlier, "passing.test", 1, "failure", null);
        result(fixture, earlier, "passing.test", 2, "success", null);
        result(fixture, earlier, "failing.test", 1, "success", null);
        result(fixture, earlier, "greeting.rctest.html", 1, "success", null);
        return earlier;
    }

    @Test
    public void launcherRunsTheBatchStoresEachResultAndMailsTheChanges(@TempDir Path dir) throws Exception {
        try (AutotestFixture fixture = new AutotestFixture(dir)) {
            Timestamp earlier = seedEarlierBatch(fixture);

            // The commit mail is fed on stdin, and -e names the alert recipient.
            AutotestFixture.Run run = fixture.run(TestRunnerLauncher.class, COMMIT_MAIL,
                                                  "-c", "-p", "-e", "alerts@example.org");
            assertEquals(0, run.exitCode, run.output);

            List<Map<String, Object>> results = fixture.query("SELECT testFile, testNumber, test_result,"
                    + " description, details, showcase FROM test_result WHERE batchStartTime > ?"
                    + " ORDER BY testFile, testNumber", earlier);
            // Four rows: two from passing.test and one each from failing.test and
            // greeting.rctest.html. Ordering by file, then number, fixes their positions.
            assertEquals(4, results.size(), results + "\n" + run.output);
            // The map keys are the upper-case column names the database returns.
            assertEquals(Arrays.asList("failing.test", "greeting.rctest.html", "passing.test", "passing.test"),
                         Arrays.asList(results.get(0).get("TESTFILE"), results.get(1).get("TESTFILE"),
                                       results.get(2).get("TESTFILE"), results.get(3).get("TESTFILE")));
            assertEquals("failure", results.get(0).get("TEST_RESULT"));
            assertEquals("upper-cases a word", results.get(0).get("DESCRIPTION"));
            assertEquals("expected Grid, got GRID", results.get(0).get("DETAILS"));
            assertEquals("success", results.get(1).get("TEST_RESULT"), run.output);
            assertEquals("success", results.get(2).get("TEST_RESULT"));
            assertEquals(2, ((Number) results.get(3).get("TESTNUMBER")).intValue());
            assertEquals("joins words", results.get(3).get("DESCRIPTION"));

            List<Map<String, Object>> batches = fixture.query("SELECT * FROM batch_run WHERE batchStartTime > ?", earlier);
            assertEquals(1, batches.size());
            Map<String, Object> batch = batches.get(0);
            // The batch row takes the user part of the Return-Path, the branch after "on", the
            // linked file without its ?rev query, and the log from the comment block.
            assertEquals("dev.one", batch.get("COMMIT_USER"));
            assertEquals("MAIN", batch.get("BRANCH"));
            assertEquals("http://cvs.example.org/src/grid/Grid.js", batch.get("MODIFIEDFILES"));
            assertTrue(((String) batch.get("BATCH_LOG")).contains("Fix grid sorting"));
            assertNotNull(batch.get("BATCHENDTIME"));
            assertNotNull(batch.get("CVSDATE"));

            // Waits up to two seconds for one mail, because delivery can trail the end of the
            // process.
            assertTrue(fixture.greenMail.waitForIncomingEmail(2000, 1), run.output);
            MimeMessage mail = fixture.greenMail.getReceivedMessages()[0];
            assertEquals("alerts@example.org", mail.getAllRecipients()[0].toString());
            String subject = mail.getSubject();
            // The one regression is failing.test and the one fix is passing.test test 1, compared
            // with the seeded batch.
            assertTrue(subject.contains("1 regression") && subject.contains("1 fixed"), subject);
            assertTrue(subject.contains("on checkin by dev.one") && subject.contains("\"Fix grid sorting\""), subject);
            String body = GreenMailUtil.getBody(mail);
            assertTrue(body.contains("Regressions: 1") && body.contains("Fixed: 1"), body);
            assertTrue(body.contains("failing.test") && body.contains("expected Grid, got GRID"), body);
            // The commit mail's HTML is carried into the alert body.
            assertTrue(body.contains("Commit in <b>src/grid</b>"), body);
        }
    }

    @Test
    public void launcherPrintsUsageAndRefusesABadOption(@TempDir Path dir) throws Exception {
        try (AutotestFixture fixture = new AutotestFixture(dir)) {
            // A null stdin means no commit mail is given.
            AutotestFixture.Run help = fixture.run(TestRunnerLauncher.class, null, "-h");
            assertEquals(0, help.exitCode, help.output);
            assertTrue(help.output.contains("usage:") && help.output.contains("--alert-email")
                       && help.output.contains("--files"), help.output);

            AutotestFixture.Run bad = fixture.run(TestRunnerLauncher.class, null, "--no-such-option");
            assertNotEquals(0, bad.exitCode, bad.output);
            assertTrue(bad.output.contains("Unrecognized option: --no-such-option"), bad.output);

            // Asking for -x and -nx together is refused, and the empty batch_run shows that no
            // batch was started.
            AutotestFixture.Run clash = fixture.run(TestRunnerLauncher.class, null, "-x", "-nx");
            assertTrue(clash.output.contains("mutually exclusive options -x and -nx"), clash.output);
            assertTrue(fixture.query("SELECT * FROM batch_run").isEmpty());
        }
    }

    @Test
    public void testRunnerRunsTheBatchWithItsOwnOptions(@TempDir Path dir) throws Exception {
        try (AutotestFixture fixture = new AutotestFixture(dir)) {
            Timestamp earlier = seedEarlierBatch(fixture);

            // TestRunner takes the user, the log and the branch as options instead of reading a
            // commit mail. They go straight into the batch row, and -ms starts the mail subject.
            AutotestFixture.Run run = fixture.run(TestRunner.class, null, "-un", "tester",
                    "-lg", "Nightly run of the sample pages", "-br", "MAIN", "-c", "-p",
                    "-e", "alerts@example.org", "-ms", "[sample] batch", "-dt", "40");
            assertEquals(0, run.exitCode, run.output);

            List<Map<String, Object>> batches = fixture.query("SELECT * FROM batch_run WHERE batchStartTime > ?", earlier);
            assertEquals(1, batches.size(), run.output);
            assertEquals("tester", batches.get(0).get("COMMIT_USER"));
            assertEquals("Nightly run of the sample pages", batches.get(0).get("BATCH_LOG"));
            assertNotNull(batches.get(0).get("BATCHENDTIME"));

            List<Map<String, Object>> results = fixture.query("SELECT testFile, test_result FROM test_result"
                    + " WHERE batchStartTime > ? ORDER BY testFile", earlier);
            assertEquals(4, results.size(), results + "\n" + run.output);
            // Ordered by file only: failing.test comes first with a failure, and
            // greeting.rctest.html second with a success.
            assertEquals("failure", results.get(0).get("TEST_RESULT"));
            assertEquals("success", results.get(1).get("TEST_RESULT"));

            assertTrue(fixture.greenMail.waitForIncomingEmail(2000, 1), run.output);
            MimeMessage mail = fixture.greenMail.getReceivedMessages()[0];
            // The subject starts with the -ms text and still names the -un user as the committer.
            assertTrue(mail.getSubject().startsWith("[sample] batch"), mail.getSubject());
            assertTrue(mail.getSubject().contains("on checkin by tester"), mail.getSubject());
            assertEquals("testrunner@example.org", mail.getFrom()[0].toString());
            assertTrue(GreenMailUtil.getBody(mail).contains("Nightly run of the sample pages"));
        }
    }

    @Test
    public void testRunnerComparesTheTestsOfAFileOneByOne(@TempDir Path dir) throws Exception {
        try (AutotestFixture fixture = new AutotestFixture(dir)) {
            Path page = fixture.tests.resolve("passing.test");
            String passing = Files.readString(page);
            // the first batch: test 1 passes, test 2 fails; in the second both pass
            Files.writeString(page, passing.replace("join(\"-\")", "join(\"+\")"));
            assertEquals(0, fixture.run(TestRunner.class, null, "-br", "MAIN", "-c", "-p", "passing").exitCode);
            Files.writeString(page, passing);
            AutotestFixture.Run run = fixture.run(TestRunner.class, null, "-br", "MAIN", "-c", "-p",
                                                  "-e", "alerts@example.org", "passing");
            assertTrue(fixture.greenMail.waitForIncomingEmail(2000, 1), run.output);
            String body = GreenMailUtil.getBody(fixture.greenMail.getReceivedMessages()[0]);
            assertTrue(body.contains("Regressions: 0") && body.contains("Fixed: 1"), body);
        }
    }

    /** A time in the window that getLastBatchFromPreviousDay takes as yesterday's. */
    static Timestamp yesterdaysBatch() {
        // Starts from 23:59:59.999 today in the default time zone, steps back a day and subtracts
        // the current America/Los_Angeles offset.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        long startOfToday = calendar.getTimeInMillis() - 86400000L
                - TimeZone.getTimeZone("America/Los_Angeles").getOffset(System.currentTimeMillis());
        // Then twelve hours more, cut to whole seconds. In a default zone of UTC with an offset of
        // −8 h: 23:59:59.999 − 24 h + 8 h − 12 h gives 19:59:59 yesterday.
        return new Timestamp((startOfToday - 12 * 3600000L) / 1000 * 1000);
    }

    @Test
    public void batchEvaluatorGivesTheBranchHealthAsExitCode(@TempDir Path dir) throws Exception {
        try (AutotestFixture fixture = new AutotestFixture(dir)) {
            // An empty database gives 5 with no branch and 10 with -br MAIN.
            assertEquals(5, fixture.run(BatchEvaluator.class, null).exitCode);
            assertEquals(10, fixture.run(BatchEvaluator.class, null, "-br", "MAIN").exitCode);

            Timestamp batch = yesterdaysBatch();
            // A failed batch in yesterday's window gives 20.
            fixture.update("INSERT INTO batch_run (batchStartTime, branch, completionStatus) VALUES (?, 'MAIN', 'failure')", batch);
            assertEquals(20, fixture.run(BatchEvaluator.class, null, "-br", "MAIN").exitCode);

            fixture.update("UPDATE batch_run SET completionStatus = 'success'");
            // Once that batch is marked success, one passing test out of three gives 30.
            result(fixture, batch, "a.test", 1, "success", null);
            result(fixture, batch, "a.test", 2, "failure", null);
            result(fixture, batch, "b.test", 1, "failure", null);
            AutotestFixture.Run low = fixture.run(BatchEvaluator.class, null, "-br", "MAIN");
            assertEquals(30, low.exitCode, low.output);

            fixture.update("UPDATE test_result SET test_result = 'success'");
            // All tests passing plus one smartclient showcase row gives 32.
            result(fixture, batch, "sample", 1, "success", "smartclient");
            assertEquals(32, fixture.run(BatchEvaluator.class, null, "-br", "MAIN").exitCode);

            // With rows added for the other three showcases, the evaluator exits 0.
            result(fixture, batch, "sample", 1, "success", "smartgwtlgpl");
            result(fixture, batch, "sample", 1, "success", "smartgwtee");
            result(fixture, batch, "SampleTest.java", 1, "success", "smartgwtrunner");
            AutotestFixture.Run healthy = fixture.run(BatchEvaluator.class, null, "-br", "MAIN");
            assertEquals(0, healthy.exitCode, healthy.output);
        }
    }

    @Test
    public void batchReporterMailsTheNightlyStatus(@TempDir Path dir) throws Exception {
        try (AutotestFixture fixture = new AutotestFixture(dir)) {
            Timestamp batch = yesterdaysBatch();
            fixture.update("INSERT INTO batch_run (batchStartTime, branch, completionStatus) VALUES (?, 'MAIN', 'success')", batch);
            // a.test has one success in two, which matches the 50.0% expected for the autotests
            // below.
            result(fixture, batch, "a.test", 1, "success", null);
            result(fixture, batch, "a.test", 2, "failure", null);
            result(fixture, batch, "sample", 1, "success", "smartclient");

            AutotestFixture.Run run = fixture.run(BatchReporter.class, null, "-e", "nightly@example.org");
            assertEquals(0, run.exitCode, run.output);
            assertTrue(fixture.greenMail.waitForIncomingEmail(2000, 1), run.output);
            MimeMessage mail = fixture.greenMail.getReceivedMessages()[0];
            assertEquals("nightly@example.org", mail.getAllRecipients()[0].toString());
            assertTrue(mail.getSubject().startsWith("Nightly Build Status 20"), mail.getSubject());
            String body = GreenMailUtil.getBody(mail);
            // The body also reports the SGWT LGPL showcase, which has no rows, at 0.0% below 50%.
            // ISC_83_BRANCH, with no batch in the window, is listed as having none yesterday.
            assertTrue(body.contains("<td>MAIN</td><td>4.0</td>"), body);
            assertTrue(body.contains("SC AutoTests: 50.0%") && body.contains("SC Feature Explorer: 100.0%"), body);
            assertTrue(body.contains("below 50%: SGWT LGPL Showcase 0.0%"), body);
            assertTrue(body.contains("<td>ISC_83_BRANCH</td><td>3.1</td>") && body.contains("no batch yesterday"), body);
        }
    }

    @Test
    public void awsHelperEndsOldInstancesAndDropsTheirRows(@TempDir Path dir) throws Exception {
        Ec2StandIn ec2StandIn = new Ec2StandIn();
        int port = ec2StandIn.start(0);
        try (AutotestFixture fixture = new AutotestFixture(dir)) {
            // The helper reads its credentials file and EC2 endpoint from these settings. The
            // lifespan of 3600000 ms is one hour.
            Path credentials = dir.resolve("AwsCredentials.properties");
            Files.writeString(credentials, "accessKey=AKIDEXAMPLE\nsecretKey=secret\nsecurityGroupIds=sg-1\n"
                              + "machineInstanceType=t2.micro\namazonMachineImageId=ami-autotest\n");
            fixture.set("autotest.aws.credentialsFile", credentials.toString());
            fixture.set("autotest.aws.ec2Endpoint", "http://127.0.0.1:" + port);
            fixture.set("autotest.awsMaximumLifespan", String.valueOf(3600000));

            AmazonEC2 ec2 = AmazonEC2ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("AKIDEXAMPLE", "secret")))
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration("http://127.0.0.1:" + port, "us-east-1"))
                .build();
            String old = ec2.runInstances(new RunInstancesRequest().withImageId("ami-autotest").withMinCount(1)
                    .withMaxCount(1)).getReservation().getInstances().get(0).getInstanceId();
            String young = ec2.runInstances(new RunInstancesRequest().withImageId("ami-autotest").withMinCount(1)
                    .withMaxCount(1)).getReservation().getInstances().get(0).getInstanceId();

            // The batches are two hours, ten minutes and fifteen minutes old, so with a one-hour
            // lifespan only the first is over the limit.
            Timestamp oldBatch = daysAgo(2.0 / 24), youngBatch = daysAgo(1.0 / 24 / 6), goneBatch = daysAgo(1.0 / 24 / 4);
            Object[][] rows = {{old, 1, oldBatch}, {young, 2, youngBatch}, {"i-00000000000000999", 3, goneBatch}};
            for (Object[] row : rows) {
                fixture.update("INSERT INTO aws_instances (instanceId, vpnKeyOrdinal, batchStartTime) VALUES (?, ?, ?)", row);
                // The batch_run insert takes the same row's start time and instance id in swapped
                // order.
                fixture.update("INSERT INTO batch_run (batchStartTime, branch, instanceId) VALUES (?, 'ISC_91_BRANCH', ?)",
                               row[2], row[0]);
            }

            AutotestFixture.Run run = fixture.run(AwsHelper.class, null);
            assertEquals(0, run.exitCode, run.output);

            // Only the old instance is terminated, and the young one keeps running.
            assertEquals("terminated", ec2StandIn.getState(old), run.output);
            assertEquals("running", ec2StandIn.getState(young));
            List<Map<String, Object>> left = fixture.query("SELECT instanceId FROM aws_instances");
            // One row is left: the old instance's row and the never-launched one are both gone.
            assertEquals(1, left.size(), left + "\n" + run.output);
            assertEquals(young, left.get(0).get("INSTANCEID"));
            // The old instance's batch is marked zombie.
            assertEquals("zombie", fixture.query("SELECT completionStatus FROM batch_run WHERE instanceId = ?", old)
                                          .get(0).get("COMPLETIONSTATUS"));
            // A kill log named after the instance is written under the fixture's tmp/awslogs, and
            // it starts with the lifespan text.
            Path killed = fixture.tmp.resolve("awslogs/killed-" + old);
            assertTrue(Files.readString(killed).startsWith("Lifespan of 1"), run.output);
        } finally {
            ec2StandIn.stop();
        }
    }
}
