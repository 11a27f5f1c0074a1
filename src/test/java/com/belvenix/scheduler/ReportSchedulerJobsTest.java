/*
 * Runs scheduled report delivery end to end. setUp makes sure the report tables exist, starts a
 * loopback SMTP server and signs in one RpcSession that all tests share. Schedules are added,
 * fetched, updated and removed through the rb_scheduled_reports datasource over /svc/IDACall. The
 * tests then look in the Quartz scheduler for the job registered under the schedule's ID. The
 * second test fires a job at once and checks both the mail and the run fields written back to the
 * row.
 */
package com.belvenix.scheduler;

import com.belvenix.base.Config;
import com.belvenix.base.ISCInit;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.rpc.ReportTables;
import com.belvenix.sql.SQLConnectionManager;
import com.belvenix.test.LoopbackSmtp;
import com.belvenix.test.RpcSession;
import com.belvenix.test.TestServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Scheduled report delivery through the running server: schedules added, changed and removed
 * through /svc/IDACall by a signed-in user keep their Quartz jobs in step, come back after a
 * restart, and a fired job mails the report link (SMTP on loopback) and records the run.
 */
public class ReportSchedulerJobsTest {

    /**
     * The name serves both as the datasource ID and as the table name in the direct SQL update
     * below.
     */
    static final String DS = "rb_scheduled_reports";
    static GreenMail smtp;
    static RpcSession client;

    @BeforeAll
    static void setUp() throws Exception {
        // Its return value is discarded; it is called before anything else for what it sets up.
        TestServer.baseUrl();
        ISCInit.go();
        smtp = new LoopbackSmtp();
        smtp.start();
        DataSource ds = DataSourceManager.getDataSource(DS);
        try {
            ReportTables.ensure(ds, null);
        } finally {
            // Freed in finally so the datasource is returned even when ensure fails.
            DataSourceManager.freeDataSource(ds);
        }
        client = RpcSession.signedIn();
    }

    @AfterAll
    static void tearDown() {
        smtp.stop();
    }

    /**
     * Every schedule shares the same URL, subject and title; only cron, zone and recipients vary.
     */
    private static String add(String cron, String zone, String recipients) throws Exception {
        return client.dsText(DS, "add", "values", RpcSession.map("cronExpression", cron, "timezone", zone,
                "deployedUrl", "http://elsewhere/shared/sales.html?view=month", "recipients", recipients,
                "subject", "Sales h30", "reportTitle", "Sales"));
    }

    private static String fetch(String id) throws Exception {
        return client.dsText(DS, "fetch", "criteria", RpcSession.map("scheduleId", Long.valueOf(id)));
    }

    private static JobKey job(String id) {
        // The key must match the one the scheduler code registers: name "report-" plus the ID, in
        // group reportDelivery.
        return new JobKey("report-" + id, "reportDelivery");
    }

    /** The hour and minute of a time in a zone, as hh:mm. */
    private static String clock(String millis, String zone) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(zone));
        cal.setTimeInMillis(Long.parseLong(millis));
        // Zero-padded, so 9 hours and 5 minutes print as 09:05.
        return String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    @Test
    void schedulesAreCheckedStoredAndKeptInStepWithTheirJobs() throws Exception {
        // A validation failure comes back as status -4, with the message keyed by the field at
        // fault.
        String refused = add("0 9 * *", "Europe/Berlin", "a@example.com");
        assertEquals("-4", RpcSession.value(refused, "status"));
        assertTrue(refused.contains("cronExpression:\"Expected 5-field Unix cron (MIN HOUR DOM MONTH DOW), got 4 fields\""));
        // Every 20 minutes is under the configured minimum, so the interval check refuses it.
        assertTrue(add("*/20 9 * * *", "Europe/Berlin", "a@example.com")
                .contains("cronExpression:\"Schedule fires every 20 minutes at its most frequent"));
        assertTrue(add("30 9 * * 1-5", "Mars/Base", "a@example.com").contains("timezone:\"Unknown time zone: Mars/Base\""));
        // One bad address refuses the whole list.
        assertTrue(add("30 9 * * 1-5", "Europe/Berlin", "a@example.com, bob")
                .contains("recipients:\"Invalid recipient address: bob\""));

        String added = add("30 9 * * 1-5", "Europe/Berlin", "a@example.com");
        assertEquals("0", RpcSession.value(added, "status"));
        String id = RpcSession.value(added, "scheduleId");
        Scheduler scheduler = QuartzBasicDataSource.getScheduler();
        // A successful add registers its job at once.
        assertTrue(scheduler.checkExists(job(id)));

        String fetched = fetch(id);
        // Only the path and query of the URL are stored; the host is dropped.
        assertEquals("/shared/sales.html?view=month", RpcSession.value(fetched, "deployedUrl"));
        // createdBy is the signed-in user, not a value the client sent.
        assertEquals("admin", RpcSession.value(fetched, "createdBy"));
        String next = RpcSession.value(fetched, "nextRunDate");
        assertEquals("09:30", clock(next, "Europe/Berlin"));
        // The stored forecast equals the trigger's next fire time to the millisecond.
        assertEquals(Long.parseLong(next), scheduler.getTriggersOfJob(job(id)).get(0).getNextFireTime().getTime());

        // Only cronExpression changes. The job must be rescheduled, and the stored forecast must
        // follow it.
        String updated = client.dsText(DS, "update", "criteria", RpcSession.map("scheduleId", Long.valueOf(id)),
                "values", RpcSession.map("scheduleId", Long.valueOf(id), "cronExpression", "0 18 * * *"));
        assertEquals("0", RpcSession.value(updated, "status"));
        Date fires = scheduler.getTriggersOfJob(job(id)).get(0).getNextFireTime();
        assertEquals("18:00", clock(String.valueOf(fires.getTime()), "Europe/Berlin"));
        assertEquals(String.valueOf(fires.getTime()), RpcSession.value(fetch(id), "nextRunDate"));

        // a restart: the application stops and starts again, the stored schedule is registered anew
        QuartzBasicDataSource.shutdown();
        // A new scheduler after shutdown does not have the job. start() must register it again
        // from the stored row.
        assertFalse(QuartzBasicDataSource.getScheduler().checkExists(job(id)));
        QuartzBasicDataSource.start();
        List<? extends Trigger> restored = QuartzBasicDataSource.getScheduler().getTriggersOfJob(job(id));
        // The restored trigger keeps the same next fire time.
        assertEquals(fires, restored.get(0).getNextFireTime());

        String removed = client.dsText(DS, "remove", "criteria", RpcSession.map("scheduleId", Long.valueOf(id)));
        assertEquals("0", RpcSession.value(removed, "status"));
        assertFalse(QuartzBasicDataSource.getScheduler().checkExists(job(id)));
        // Once removed, a fetch returns no record, so there is no scheduleId.
        assertNull(RpcSession.value(fetch(id), "scheduleId"));
    }

    @Test
    void aFiredScheduleMailsTheReportLinkAndRecordsTheRun() throws Exception {
        // Two recipients in different domains, each receiving one copy.
        String id = RpcSession.value(add("0 7 * * *", "UTC", "h30-one@example.com; h30-two@example.org"), "scheduleId");
        // the forecast is cleared, so only the run can write it again
        Connection conn = SQLConnectionManager.getConnection("hsqldb");
        try (PreparedStatement stmt = conn.prepareStatement("UPDATE rb_scheduled_reports SET nextRunDate = NULL WHERE scheduleId = ?")) {
            // The generated ID is assumed to fit in an int.
            stmt.setInt(1, Integer.parseInt(id));
            stmt.executeUpdate();
        } finally {
            SQLConnectionManager.free(conn);
        }

        // triggerJob fires the job now, ignoring the 07:00 schedule.
        QuartzBasicDataSource.getScheduler().triggerJob(job(id));
        // one message to two mailboxes
        for (int i = 0; i < 100 && smtp.getReceivedMessages().length < 2; i++) Thread.sleep(100);
        assertEquals(2, smtp.getReceivedMessages().length);
        MimeMessage mail = smtp.getReceivedMessagesForDomain("h30-two@example.org")[0];
        assertEquals("Sales h30", mail.getSubject());
        // The link joins the configured base URL to the stored path, not to the host given at add
        // time.
        String link = Config.getGlobal().getString("reportScheduler.baseUrl") + "/shared/sales.html?view=month";
        assertTrue(GreenMailUtil.getBody(mail).contains("href=\"" + link + "\""));

        String fetched = null;
        // Polls for up to 5 s until the run has written lastRunStatus.
        for (int i = 0; i < 50 && RpcSession.value(fetched = fetch(id), "lastRunStatus") == null; i++) Thread.sleep(100);
        assertEquals("success", RpcSession.value(fetched, "lastRunStatus"));
        // The run date must fall within the last 60 s.
        assertTrue(Long.parseLong(RpcSession.value(fetched, "lastRunDate")) > System.currentTimeMillis() - 60000);
        // The cleared forecast is written again by the run, here as 07:00 UTC.
        assertEquals("07:00", clock(RpcSession.value(fetched, "nextRunDate"), "UTC"));
        // Removed so that no job or row is left for later tests.
        client.dsText(DS, "remove", "criteria", RpcSession.map("scheduleId", Long.valueOf(id)));
    }
}
