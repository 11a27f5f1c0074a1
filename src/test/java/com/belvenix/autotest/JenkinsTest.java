/*
 * Drives the Jenkins client against a JenkinsStandIn server that is started for each test and
 * stopped after it. The main method runs in a separate JVM whose classpath begins with a temporary
 * settings directory, so its configuration points at this server with the test credentials. The
 * test checks the exit code and merged output and then polls for the build the server recorded.
 * In-process, a JenkinsBuild is followed through queue, run and completion, stopped in each state
 * and timed out in the queue, with the server's timings changed between steps.
 */
package com.belvenix.autotest;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.stubs.JenkinsStandIn;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Jenkins's main, run as its own process against the Jenkins stand-in on a free loopback port
 * (jenkins.* settings from a server.properties ahead on the classpath), and JenkinsBuild's waits,
 * stop and cancel in-process.
 */
public class JenkinsTest {

    /**
     * JUnit creates a fresh temporary directory for each test, and runMain writes the settings
     * file and the run log into it.
     */
    @TempDir
    Path dir;

    private JenkinsStandIn standIn;

    @BeforeEach
    public void startStandIn() throws Exception {
        // There are two jobs: nightly without parameters, and deploy with defaults for BRANCH and
        // TARGET. One user is accepted. start(0) lets the server pick its port, which getBaseURL
        // reports, and the tests below change the times to keep builds running or to drop queue
        // items at once.
        standIn = new JenkinsStandIn(JenkinsStandIn.parseJobs("nightly", "deploy:BRANCH=main,TARGET=staging"),
                                     Map.of("autotest", "s3cret"))
            .setTimes(200, 500, 60000)
            .start(0);
    }

    @AfterEach
    public void stopStandIn() {
        // Each test gets its own server, so builds and build numbers never carry over between
        // tests.
        standIn.stop();
    }

    private Object[] runMain(String... args) throws Exception {
        Path settings = Files.createDirectories(dir.resolve("settings"));
        // The settings are the project's own server.properties with the jenkins.* keys appended,
        // so main reaches this server as the accepted user.
        Files.writeString(settings.resolve("server.properties"),
                Files.readString(Paths.get("src/main/resources/server.properties")) +
                "\njenkins.baseURL: " + standIn.getBaseURL() + "\njenkins.username: autotest\njenkins.password: s3cret\n");
        // The child runs on the same JVM as the tests, and the settings directory comes first on
        // its classpath, so its server.properties is found before any later copy.
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                settings + File.pathSeparator + System.getProperty("java.class.path"),
                Jenkins.class.getName()));
        command.addAll(Arrays.asList(args));
        File output = dir.resolve("run.log").toFile();
        // Error output is merged into the log so that assertion messages show everything main
        // printed; waitFor limits a run to 60 seconds.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "Jenkins did not finish");
        // Element 0 is the boxed exit code and element 1 is the log text.
        return new Object[]{process.exitValue(), Files.readString(output.toPath())};
    }

    private Map<String, Object> finishedBuild(String job) throws Exception {
        // The build may still be queued or running when main exits, so the newest build is polled
        // up to 50 times at 100 ms, about five seconds, until it has a result.
        for (int i = 0; i < 50; i++) {
            List<Map<String, Object>> builds = standIn.getBuilds(job);
            if (!builds.isEmpty() && builds.get(0).get("result") != null) return builds.get(0);
            Thread.sleep(100);
        }
        fail("no finished build of " + job + ": " + standIn.getBuilds(job));
        // This line is never reached because fail throws, but the compiler still needs a return.
        return null;
    }

    @Test
    public void mainTriggersJobsWithParametersAndReportsUnknownOnes() throws Exception {
        Object[] run = runMain("nightly");
        assertEquals(0, run[0], (String) run[1]);
        Map<String, Object> build = finishedBuild("nightly");
        assertEquals("SUCCESS", build.get("result"));
        // A job without parameters is triggered with an empty parameter map.
        assertEquals(Map.of(), build.get("parameters"));

        run = runMain("-D", "BRANCH=feature/x", "deploy");
        assertEquals(0, run[0], (String) run[1]);
        build = finishedBuild("deploy");
        assertEquals("SUCCESS", build.get("result"));
        // -D overrides only BRANCH; TARGET keeps its job default.
        assertEquals(Map.of("BRANCH", "feature/x", "TARGET", "staging"), build.get("parameters"));

        run = runMain("nosuchjob");
        // An unknown job makes main exit with 1 after reporting the server's 404. The server
        // records no build list for it at all, so getBuilds returns null, not an empty list.
        assertEquals(1, run[0], (String) run[1]);
        assertTrue(((String) run[1]).contains("Build nosuchjob FAILED") && ((String) run[1]).contains("404"), (String) run[1]);
        assertNull(standIn.getBuilds("nosuchjob"));

        run = runMain("-h");
        // -h prints the usage, including the -D syntax, and also exits with 1.
        assertEquals(1, run[0], (String) run[1]);
        assertTrue(((String) run[1]).contains("-D <parameter=value>"), (String) run[1]);
    }

    @Test
    public void buildsAreFollowedStoppedAndCancelled() throws Exception {
        Jenkins jenkins = new Jenkins(standIn.getBaseURL(), "autotest", "s3cret");
        // httpClient is visible within this package and is set up by the constructor.
        assertNotNull(jenkins.httpClient);

        // blocks until the build has run: queued, then running, then finished
        Map params = new HashMap(Map.of("BRANCH", "release"));
        // With block set, triggerBuild returns only after the build is done, so the status read
        // right after it is final, and TARGET is filled from the job default.
        JenkinsBuild build = jenkins.triggerBuild("deploy", params, Map.of("block", true));
        DataTypeMap status = build.buildStatus();
        assertEquals("SUCCESS", status.getString("result"));
        assertEquals(Map.of("BRANCH", "release", "TARGET", "staging"), standIn.getBuilds("deploy").get(0).get("parameters"));

        // a queue item still in its quiet period is cancelled
        JenkinsBuild queued = jenkins.triggerBuild("deploy", new HashMap(Map.of("delay", "60sec")));
        queued.stop();
        // The delay keeps the item in the queue, so stop cancels it there instead of aborting a
        // build.
        assertEquals("CANCELLED_IN_QUEUE", queued.waitForExecutionComplete(5000).getString("result"));

        // a running build is aborted
        standIn.setTimes(0, 60000, 60000);
        JenkinsBuild running = jenkins.triggerBuild("nightly");
        // waitForExecutionStart returns once the build runs, with building true; stop then aborts
        // it.
        assertEquals(Boolean.TRUE, running.waitForExecutionStart(5000).getBoolean("building"));
        running.stop();
        assertEquals("ABORTED", running.buildStatus().getString("result"));

        // the queue item is forgotten at once: the build is found through the job's history
        standIn.setTimes(0, 0, 0);
        JenkinsBuild recovered = jenkins.triggerBuild("nightly");
        // With queue items dropped at once, queueStatus is already null and the build is found
        // through the job's history. It is number 2 because the aborted nightly build above was
        // number 1.
        assertNull(recovered.queueStatus());
        assertEquals("SUCCESS", recovered.waitForExecutionComplete(5000).getString("result"));
        assertEquals(2, recovered.buildStatus().getInt("number", -1));

        // a wrong password is refused at the crumb
        Exception e = assertThrows(Exception.class,
            () -> new Jenkins(standIn.getBaseURL(), "autotest", "wrong").triggerBuild("nightly"));
        // The crumb is requested before the build is triggered, and the failure there is what
        // reports the wrong password.
        assertTrue(e.getMessage().contains("Couldn't obtain crumb"), e.getMessage());
    }

    @Test
    public void aBuildStillQueuedAtTheTimeoutIsCancelled() throws Exception {
        Jenkins jenkins = new Jenkins(standIn.getBaseURL(), "autotest", "s3cret");
        JenkinsBuild queued = jenkins.triggerBuild("deploy", new HashMap(Map.of("delay", "60sec")));
        // The wait of 2000 ends while the 60sec delay still holds the item in the queue;
        // assertTimeoutPreemptively ends the test after 30 seconds if the wait never returns.
        DataTypeMap status = assertTimeoutPreemptively(Duration.ofSeconds(30),
            () -> queued.waitForExecutionComplete(2000));
        // When the wait times out, the queue item is also cancelled, and its queue status shows
        // this.
        assertEquals("TIMED_OUT_IN_QUEUE", status.getString("result"));
        assertTrue(queued.queueStatus().getBoolean("cancelled", false));
    }
}
