/*
 * Checks the static schedule checks of ReportSchedulerDMI: conversion of 5-field Unix cron to
 * Quartz cron, validation messages for cron and time zone, the minimum-interval rule, and the
 * next-run forecast. Each check returns null when the input is accepted and a message string
 * otherwise. Tests that push config overrides rely on clearOverrides popping all of them
 * afterwards.
 */
package com.belvenix.scheduler;

import com.belvenix.base.Config;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The schedule checks of ReportSchedulerDMI that need no database: Unix cron to Quartz, the cron
 * and time-zone messages, the minimum interval and the next-run forecast.
 */
public class ReportSchedulerDMIValidationTest {

    @AfterEach
    void clearOverrides() {
        while (!Config.getGlobal().getThreadLocalOverrides().isEmpty()) Config.popThreadLocal();
    }

    @Test
    void unixCronBecomesQuartzCron() {
        // A seconds field of 0 is prepended. The range 1-5 is expanded to day names, and
        // day-of-month becomes ?, since Quartz needs one of the two day fields to be ?.
        assertEquals("0 0 9 ? * MON,TUE,WED,THU,FRI", ReportSchedulerDMI.toQuartzCron("0 9 * * 1-5"));
        // When the weekday is *, it is the weekday field that becomes ?.
        assertEquals("0 30 8 1 * ?", ReportSchedulerDMI.toQuartzCron("30 8 1 * *"));
        // 0 and 7 are both Sunday; with both day fields set, the weekday wins
        assertEquals("0 0 6 ? * SUN", ReportSchedulerDMI.toQuartzCron("0 6 15 * 0,7"));
        // Every hour on the hour: both day fields are *, and the weekday one still turns into ?.
        assertEquals("0 0 * ? * *", ReportSchedulerDMI.toQuartzCron("0 * * * *"));
    }

    @Test
    void badCronExpressionsAreRefusedWithTheirMessage() {
        // A blank string is treated as no expression at all.
        assertEquals("No cron expression provided", ReportSchedulerDMI.validateCronExpression(" "));
        assertEquals("Expected 5-field Unix cron (MIN HOUR DOM MONTH DOW), got 4 fields",
                     ReportSchedulerDMI.validateCronExpression("0 9 * *"));
        // Hour 25 is out of range, and 5-1 is a descending range; both fail with the same prefix,
        // while day-name ranges are accepted.
        assertTrue(ReportSchedulerDMI.validateCronExpression("0 25 * * *").startsWith("Invalid cron expression: "));
        assertTrue(ReportSchedulerDMI.validateCronExpression("0 9 * * 5-1").startsWith("Invalid cron expression: "));
        assertNull(ReportSchedulerDMI.validateCronExpression("0 9 * * mon-fri"));
    }

    @Test
    void schedulesFiringMoreOftenThanTheMinimumAreRefused() {
        Config.pushThreadLocal(Collections.singletonMap("reportScheduler.minIntervalMinutes", "60"));
        assertEquals("Schedule fires every 5 minutes at its most frequent, below the minimum allowed interval of 60 minutes",
                     ReportSchedulerDMI.validateMinInterval("*/5 * * * *"));
        assertNotNull(ReportSchedulerDMI.validateMinInterval("0,30 9 * * *"));
        assertNull(ReportSchedulerDMI.validateMinInterval("0 * * * *"));
        assertNull(ReportSchedulerDMI.validateMinInterval("0 9 * * 1"));
        // zero switches the check off
        Config.pushThreadLocal(Collections.singletonMap("reportScheduler.minIntervalMinutes", "0"));
        assertNull(ReportSchedulerDMI.validateMinInterval("*/5 * * * *"));
    }

    @Test
    void timeZonesMustBeKnown() {
        // A null zone is accepted, while an unknown ID is refused with the ID in the message.
        assertNull(ReportSchedulerDMI.validateTimeZone(null));
        assertNull(ReportSchedulerDMI.validateTimeZone("Europe/Berlin"));
        assertEquals("Unknown time zone: Mars/Base", ReportSchedulerDMI.validateTimeZone("Mars/Base"));
    }

    @Test
    void nextRunIsForecastInTheScheduleZone() {
        // 07:15 is read in the Tokyo zone, so the forecast must show 7 and 15 on a calendar in
        // that zone, whatever the JVM default is.
        Date next = ReportSchedulerDMI.forecastNextRun("15 7 * * *", "Asia/Tokyo");
        assertTrue(next.after(new Date()));
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        cal.setTime(next);
        assertEquals(7, cal.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, cal.get(Calendar.MINUTE));
        // An unparsable expression yields null rather than an exception.
        assertNull(ReportSchedulerDMI.forecastNextRun("not a cron", null));
    }
}
