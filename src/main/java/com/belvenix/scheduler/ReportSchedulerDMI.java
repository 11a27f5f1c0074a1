package com.belvenix.scheduler;

import com.belvenix.base.Config;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.criterion.AndCriterion;
import com.belvenix.criteria.criterion.IsNullCriterion;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.ReportDeliveryEmail;
import com.belvenix.rpc.ReportRenderer;
import com.belvenix.rpc.ReportTables;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * DMI for {@code rb_scheduled_reports} records: validates schedules and keeps the Quartz jobs
 * in step with the rows.
 * <p>
 * {@link #remove} cancels the job of every removed row.
 */
public class ReportSchedulerDMI {

    private static Logger log = new Logger(ReportSchedulerDMI.class.getName());

    static final String DS_ID = "rb_scheduled_reports";
    static final String JOB_GROUP = "reportDelivery";

    /**
     * An anonymous client request may not set the owner: drop {@code createdBy} from its values.
     */
    private static void stripAnonymousOwner(DSRequest req, Map values) {
        if (req.isClientRequest() && req.getUserId() == null) {
            values.remove("createdBy");
        }
    }

    // fields the server owns: run history, the next-run forecast and the creation date. A
    // client-supplied value is dropped on update
    private static final String[] SERVER_OWNED_FIELDS =
        {"lastRunDate", "lastRunStatus", "lastRunMessage", "nextRunDate", "createdDate"};

    /**
     * Number of successive fires sampled when estimating a cron expression's shortest interval.
     */
    private static final int INTERVAL_SAMPLE_FIRES = 100;

    static final String OWNERLESS_FETCH = "ownerlessFetch";
    static final String OWNERLESS_REMOVE = "ownerlessRemove";

    /**
     * Fetch scheduled-report records. The {@code ownerlessFetch} operation lists the schedules
     * with no owner and is open to report administrators only.
     */
    public DSResponse fetch(DSRequest req) throws Exception {
        String refusal = ReportDeliveryEmail.userRefusal(req);
        if (refusal != null) {
            return refusedResponse(refusal);
        }
        // Storage is created on demand, so the first request in a sandbox builds its table.
        ensureStorage(req.getDataSource());
        if (OWNERLESS_FETCH.equals(req.getOperationId())) {
            return ownerless(req, false);
        }
        return req.execute();
    }

    /** Validate the schedule and deliverable, insert the row, then create the schedule. */
    public DSResponse add(DSRequest req) throws Exception {
        if (!ReportDeliveryCapabilitiesDMI.schedulingEnabled()) {
            return disabledResponse();
        }
        String refusal = ReportDeliveryEmail.userRefusal(req);
        if (refusal != null) {
            return refusedResponse(refusal);
        }
        ensureStorage(req.getDataSource());
        Map values = req.getValues();
        stripAnonymousOwner(req, values);
        String unixCron = (String) values.get("cronExpression");
        DSResponse invalid = validateSchedule(unixCron, (String) values.get("timezone"), true);
        if (invalid == null) {
            invalid = validateDelivery(values, true);
        }
        if (invalid != null) {
            return invalid;
        }
        // The creation date is set by the server and overrides any client value.
        values.put("createdDate", new Date());
        // A new schedule with no status defaults to active.
        if (values.get("status") == null) {
            values.put("status", "active");
        }
        // The sandbox is read before execute so the job key matches the sandbox the row was
        // written to.
        String sandboxName = currentSandbox(req.getDataSource());
        DSResponse resp = req.execute();
        if (resp.getStatus() != 0) {
            return resp;
        }
        Map record = responseRecord(resp);
        if (record != null) {
            syncTrigger(record, req.getRPCManager(), sandboxName);
        }
        return resp;
    }

    /** Validate the changed values, update the row, then replace the schedule. */
    public DSResponse update(DSRequest req) throws Exception {
        if (!ReportDeliveryCapabilitiesDMI.schedulingEnabled()) {
            return disabledResponse();
        }
        String refusal = ReportDeliveryEmail.userRefusal(req);
        if (refusal != null) {
            return refusedResponse(refusal);
        }
        Map values = req.getValues();
        // Stripped before validation and execute, so a client cannot set run history, the forecast
        // or the creation date through update.
        for (String field : SERVER_OWNED_FIELDS) {
            values.remove(field);
        }
        stripAnonymousOwner(req, values);
        String unixCron = (String) values.get("cronExpression");
        String timezone = (String) values.get("timezone");
        // A timezone-only update checks the zone but not the stored cron, which is unchanged.
        if (unixCron != null || timezone != null) {
            // the cron is checked only when it is being set
            DSResponse invalid = validateSchedule(unixCron, timezone, unixCron != null);
            if (invalid != null) {
                return invalid;
            }
        }
        DSResponse invalidDelivery = validateDelivery(values, false);
        if (invalidDelivery != null) {
            return invalidDelivery;
        }
        String sandboxName = currentSandbox(req.getDataSource());
        DSResponse resp = req.execute();
        if (resp.getStatus() != 0) {
            return resp;
        }
        Map record = responseRecord(resp);
        // A scheduleId is required to address the job and the write-back; without it the trigger
        // is left as it was.
        if (record != null && record.get("scheduleId") != null) {
            syncTrigger(record, req.getRPCManager(), sandboxName);
        }
        return resp;
    }

    /**
     * Remove the selected rows and cancel their Quartz jobs.
     */
    public DSResponse remove(DSRequest req) throws Exception {
        String refusal = ReportDeliveryEmail.userRefusal(req);
        if (refusal != null) {
            return refusedResponse(refusal);
        }
        if (OWNERLESS_REMOVE.equals(req.getOperationId())) {
            return ownerless(req, true);
        }
        String sandboxName = currentSandbox(req.getDataSource());
        DSResponse resp = req.execute();
        // An empty data list after a successful remove falls back to the request's scheduleId, so
        // a remove by id still cancels its job.
        if (resp.getStatus() == 0 && resp.getAffectedRows() > 0) {
            List removed = resp.getDataList();
            if (removed != null && !removed.isEmpty()) {
                for (Object row : removed) {
                    if (row instanceof Map) {
                        deleteJob(((Map) row).get("scheduleId"), sandboxName);
                    }
                }
            } else {
                deleteJob(req.getValues().get("scheduleId"), sandboxName);
            }
        }
        return resp;
    }

    // --- ownerless (shared) schedule management --------------------------------------------

    /**
     * Handle the {@code ownerlessFetch} / {@code ownerlessRemove} operations on schedules with no
     * {@code createdBy}. Only a signed-in user in the {@code reportDelivery.adminRole} role may use
     * them; the work runs as trusted server requests restricted to ownerless rows.
     */
    private static DSResponse ownerless(DSRequest req, boolean remove) throws Exception {
        String role = Config.getGlobal().getString("reportDelivery.adminRole", "reportAdmin");
        if (req.getUserId() == null || !req.isUserInRole(role, req.getHttpServletRequest())) {
            return refusedResponse("Only a report administrator can manage schedules with no owner.");
        }
        DSRequest fetch = trustedRequest("fetch", req.getRPCManager());
        // remove addresses a single row by id: without a scheduleId nothing is deleted
        Object scheduleId = req.getCriteria().get("scheduleId");
        // Even the fetch repeats the createdBy-is-null test, so an owned schedule can never be
        // removed through this operation.
        fetch.setAdvancedCriteria(remove
            ? new AdvancedCriteria(new AndCriterion(
                new Criterion[] {new IsNullCriterion("createdBy"),
                                 new SimpleCriterion("scheduleId", scheduleId)}))
            : new AdvancedCriteria(new IsNullCriterion("createdBy")));
        DSResponse found = fetch.execute();
        if (!remove) {
            return found;
        }
        List rows = found.getDataList();
        if (scheduleId == null || rows == null || rows.isEmpty()) {
            return refusedResponse("No such schedule without an owner.");
        }
        DSRequest delete = trustedRequest("remove", req.getRPCManager());
        Map<String, Object> criteria = new HashMap<String, Object>();
        criteria.put("scheduleId", scheduleId);
        delete.setCriteria(criteria);
        String sandboxName = currentSandbox(req.getDataSource());
        DSResponse resp = delete.execute();
        // The job is cancelled only after the row is gone; a failed delete leaves both in place.
        if (resp.getStatus() == 0) {
            deleteJob(scheduleId, sandboxName);
        }
        return resp;
    }

    private static DSResponse refusedResponse(String reason) {
        DSResponse resp = new DSResponse();
        resp.setStatus(DSResponse.STATUS_FAILURE);
        resp.setData(reason);
        return resp;
    }

    // --- gating ----------------------------------------------------------------------------

    private static DSResponse disabledResponse() {
        DSResponse resp = new DSResponse();
        resp.setStatus(DSResponse.STATUS_FAILURE);
        resp.setData("Scheduled report delivery is not enabled on this server.");
        return resp;
    }

    // --- validation ------------------------------------------------------------------------

    /**
     * Validate a schedule's cron expression and minimum interval (when {@code checkCron}) and its
     * time zone ({@link #validateCronExpression}, {@link #validateMinInterval},
     * {@link #validateTimeZone}), returning a validation error at the offending field.
     */
    private static DSResponse validateSchedule(String unixCron, String timezone, boolean checkCron) {
        String error = checkCron ? validateCronExpression(unixCron) : null;
        String field = "cronExpression";
        // The interval check runs only on a cron that already parsed, so its message never
        // duplicates a syntax error.
        if (error == null && checkCron) {
            error = validateMinInterval(unixCron);
        }
        if (error == null) {
            error = validateTimeZone(timezone);
            // The field moves to timezone only when no cron error was found, so a cron error keeps
            // the cronExpression field.
            field = "timezone";
        }
        if (error == null) {
            return null;
        }
        DSResponse errorResp = new DSResponse();
        errorResp.setStatus(DSResponse.STATUS_VALIDATION_ERROR);
        errorResp.addError(field, error);
        return errorResp;
    }

    /**
     * Validate the deliverable path and the recipients. Unless {@code required}, only fields
     * present in {@code values} are checked, so an update that touches neither passes.
     */
    private static DSResponse validateDelivery(Map values, boolean required) {
        String field = null;
        String error = null;
        if (required || values.containsKey("deployedUrl")) {
            error = ReportRenderer.validateReportPath(
                        (String) values.get("deployedUrl"));
            field = "deployedUrl";
        }
        // Normalizing runs on update too when the path is present, and only once it validated.
        if (error == null && values.containsKey("deployedUrl")) {
            // store the normalized path
            values.put("deployedUrl",
                       ReportRenderer.normalizeReportPath(
                           (String) values.get("deployedUrl")));
        }
        if (error == null && (required || values.containsKey("recipients"))) {
            error = ReportDeliveryEmail.validateRecipients(
                        (String) values.get("recipients"));
            field = "recipients";
        }
        if (error == null) {
            return null;
        }
        DSResponse errorResp = new DSResponse();
        errorResp.setStatus(DSResponse.STATUS_VALIDATION_ERROR);
        errorResp.addError(field, error);
        return errorResp;
    }

    /**
     * Translate a 5-field Unix cron expression to Quartz's 6-field format (seconds set to 0),
     * resolving the DOM/DOW combination Quartz rejects (the non-wildcard field wins; when both
     * are set, day-of-week wins) and normalizing day-of-week to Quartz names, since Quartz numbers
     * days 1-7 from Sunday while Unix cron uses 0-7 (0 and 7 are Sunday).
     */
    static String toQuartzCron(String unixCron) {
        if (unixCron == null) {
            return null;
        }
        String[] parts = unixCron.trim().split("\\s+");
        if (parts.length != 5) {
            log.warn("Expected 5-field Unix cron, got: " + unixCron);
            // A wrong field count is passed on with a seconds field prepended, so the Quartz
            // parser rejects it or reads it as it stands; validateCronExpression catches the count
            // first.
            return "0 " + unixCron;
        }
        String min = parts[0];
        String hour = parts[1];
        String dom = parts[2];
        String month = parts[3];
        String dow = parts[4];
        // A concrete day-of-week makes day-of-month "?", since Quartz rejects a schedule with both
        // set; so "0 9 1 * MON" runs every Monday, not on the 1st.
        if (!"*".equals(dow) && !"?".equals(dow)) {
            dom = "?";
        } else if (!"*".equals(dom) && !"?".equals(dom)) {
            dow = "?";
        } else {
            // both wildcards: every day
            dom = "?";
            if ("?".equals(dow)) {
                dow = "*";
            }
        }
        return "0 " + min + " " + hour + " " + dom + " " + month + " " + toQuartzDayOfWeek(dow);
    }

    private static final String[] DAY_NAMES = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};

    /** Unix day-of-week field (0-7 or SUN..SAT, lists, ranges, steps) mapped to Quartz's SUN..SAT */
    static String toQuartzDayOfWeek(String dow) {
        if ("*".equals(dow) || "?".equals(dow)) {
            return dow;
        }
        boolean[] days = new boolean[7];
        for (String item : dow.split(",")) {
            String range = item;
            String stepText = null;
            int slash = item.indexOf('/');
            if (slash >= 0) {
                range = item.substring(0, slash);
                stepText = item.substring(slash + 1);
            }
            int from;
            int to;
            if ("*".equals(range)) {
                from = 0;
                to = 6;
            } else if (range.indexOf('-') > 0) {
                from = dayNumber(range.substring(0, range.indexOf('-')));
                to = dayNumber(range.substring(range.indexOf('-') + 1));
            } else {
                from = dayNumber(range);
                // a single day with a step runs through to Saturday
                to = stepText == null ? from : 6;
            }
            // A non-numeric step throws NumberFormatException, which validateCronExpression
            // reports as an invalid expression.
            int step = stepText == null ? 1 : Integer.parseInt(stepText);
            // A reversed range such as "5-1" or a zero step is rejected rather than producing no
            // days or looping forever.
            if (step < 1 || from > to) {
                throw new IllegalArgumentException("Invalid day-of-week field: " + dow);
            }
            for (int d = from; d <= to; d += step) {
                // Modulo 7 folds Unix 7 into Sunday, so "5-7" sets FRI, SAT and SUN, and "SUN,7"
                // names Sunday once.
                days[d % 7] = true;
            }
        }
        StringBuilder names = new StringBuilder();
        for (int d = 0; d < 7; d++) {
            if (days[d]) {
                if (names.length() > 0) {
                    names.append(',');
                }
                names.append(DAY_NAMES[d]);
            }
        }
        return names.toString();
    }

    /** Parse a Unix weekday (0-7, 0 and 7 = Sunday, or SUN..SAT) to its number; names give 0..6. */
    private static int dayNumber(String token) {
        for (int i = 0; i < DAY_NAMES.length; i++) {
            if (DAY_NAMES[i].equalsIgnoreCase(token)) {
                return i;
            }
        }
        // Names are matched first, case-insensitively, so "mon" gives 1; anything else must parse
        // as a number from 0 to 7.
        int n = Integer.parseInt(token);
        if (n < 0 || n > 7) {
            throw new IllegalArgumentException("Invalid weekday: " + token);
        }
        return n;
    }

    /**
     * Check the cron is present, 5 fields, and a valid Quartz expression - one message for every
     * failure mode, so callers can surface it directly.
     */
    static String validateCronExpression(String unixCron) {
        if (unixCron == null || unixCron.trim().isEmpty()) {
            return "No cron expression provided";
        }
        String[] parts = unixCron.trim().split("\\s+");
        if (parts.length != 5) {
            return "Expected 5-field Unix cron (MIN HOUR DOM MONTH DOW), got " + parts.length + " fields";
        }
        try {
            CronExpression.validateExpression(toQuartzCron(unixCron));
            return null;
        } catch (Exception e) {
            return "Invalid cron expression: " + e.getMessage();
        }
    }

    /**
     * Enforce the minimum time between successive runs
     * ({@code reportScheduler.minIntervalMinutes}). Cron fires are enumerated in UTC starting from
     * the current instant and the smallest gap over the first {@link #INTERVAL_SAMPLE_FIRES}
     * firings is taken as the schedule's shortest interval. Returns a message when the schedule
     * fires more often than the minimum allows. The limit defaults to 60 minutes; a non-positive
     * value disables the check.
     */
    static String validateMinInterval(String unixCron) {
        int minInterval = getMinIntervalMinutes();
        if (minInterval <= 0) {
            return null;
        }
        // Stays Long.MAX_VALUE when the expression fires at most once, which the check below
        // treats as passing.
        long minGapMs = Long.MAX_VALUE;
        try {
            CronExpression cron = new CronExpression(toQuartzCron(unixCron));
            // Gaps are measured in UTC whatever the record's zone, so a daylight-saving shift does
            // not shorten a gap; the sampled fires start from now.
            cron.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date prev = cron.getNextValidTimeAfter(new Date());
            int i = 0;
            // A 100-fire sample can miss a short gap that only appears later; for example an
            // hourly schedule with an extra fire on one monthly day may not show it within the
            // sample.
            while (prev != null && i < INTERVAL_SAMPLE_FIRES) {
                Date next = cron.getNextValidTimeAfter(prev);
                if (next == null) {
                    break;
                }
                minGapMs = Math.min(minGapMs, next.getTime() - prev.getTime());
                prev = next;
                i++;
            }
        } catch (Exception e) {
            return "Invalid cron expression: " + e.getMessage();
        }
        // Integer division rounds down, so a 59.5-minute gap counts as 59 and fails a 60-minute
        // minimum.
        long minGapMinutes = minGapMs / 60000;
        if (minGapMs != Long.MAX_VALUE && minGapMinutes < minInterval) {
            return "Schedule fires every " + minGapMinutes + " minute" + (minGapMinutes == 1 ? "" : "s")
                + " at its most frequent, below the minimum allowed interval of " + minInterval + " minutes";
        }
        return null;
    }

    /**
     * Validate a schedule's {@code timezone} (null and blank are accepted) as parseable by
     * {@link ZoneId#of} - the call the trigger builder makes - so a bad zone is rejected before
     * the record is saved.
     */
    static String validateTimeZone(String timezone) {
        if (timezone == null || timezone.trim().isEmpty()) {
            return null;
        }
        try {
            ZoneId.of(timezone.trim());
            return null;
        } catch (DateTimeException e) {
            return "Unknown time zone: " + timezone;
        }
    }

    /** configured minimum minutes between runs ({@code reportScheduler.minIntervalMinutes}, default 60) */
    static int getMinIntervalMinutes() {
        return Config.getGlobal().getInt("reportScheduler.minIntervalMinutes", 60);
    }

    // --- Quartz job sync -------------------------------------------------------------------

    private static JobKey jobKey(Object scheduleId, String sandboxName) {
        // The sandbox is part of the key, so rows with the same scheduleId in different sandboxes
        // get separate jobs; a null sandbox gives "report-<id>".
        return new JobKey("report-" + (sandboxName == null ? "" : sandboxName + "-") + scheduleId, JOB_GROUP);
    }

    /** Name of the database an {@code rb_scheduled_reports} datasource is bound to. */
    static String dbName(DataSource ds) {
        return ReportScheduleSandboxes.dbNameOf(ds);
    }

    /**
     * Sandbox that requests on the given datasource currently target - see
     * {@link ReportScheduleSandboxes#current}. Job keys include it, so jobs of different sandboxes
     * stay apart.
     */
    private static String currentSandbox(DataSource ds) {
        return sandboxForDatabase(dbName(ds));
    }

    private static String sandboxForDatabase(String dbName) {
        return dbName == null ? null : ReportScheduleSandboxes.current(dbName);
    }

    /**
     * Reconcile a schedule record with the scheduler: delete the record's existing job, then
     * schedule a new one when the status is {@code active}, and write back the next run date.
     * {@code lastRunMessage} carries the error when scheduling fails.
     */
    private static void syncTrigger(Map record, RPCManager rpc, String sandboxName) {
        Object scheduleId = record.get("scheduleId");
        String status = (String) record.get("status");
        Map changes = new HashMap();
        // A row with no status is treated as active and the status is written back.
        if (status == null) {
            status = "active";
            changes.put("status", "active");
        }
        if (!ReportDeliveryCapabilitiesDMI.builtInTriggerConfigured()) {
            // the built-in trigger is off: forecast the next run from the cron fields
            changes.put("nextRunDate",
                "active".equals(status)
                    ? forecastNextRun((String) record.get("cronExpression"),
                                      (String) record.get("timezone"))
                    : null);
            // The record is patched in memory only when the write succeeded, so the returned row
            // matches the table.
            if (!valuesMatch(record, changes) && updateRecord(scheduleId, changes, rpc)) {
                record.putAll(changes);
            }
            return;
        }
        try {
            Scheduler scheduler = QuartzBasicDataSource.getScheduler();
            if (scheduler == null) {
                throw new Exception("Quartz scheduler is not initialized");
            }
            // The old job is always deleted first, so a status change to inactive or a new cron
            // leaves no stale trigger; deleting a missing job is harmless.
            scheduler.deleteJob(jobKey(scheduleId, sandboxName));
            Date nextRun = null;
            if ("active".equals(status)) {
                nextRun = scheduleJob(scheduler, scheduleId, (String) record.get("cronExpression"),
                              (String) record.get("timezone"), sandboxName);
                log.info("Scheduled report delivery: scheduleId=" + scheduleId + ", next run " + nextRun);
            } else {
                // inactive schedules have no job
                log.info("Report schedule " + scheduleId + " is " + status + "; no job");
            }
            changes.put("nextRunDate", nextRun);
        } catch (Exception e) {
            // the record is saved; surface the problem on it rather than failing the write
            log.error("Failed to schedule report delivery for scheduleId=" + scheduleId, e);
            // A scheduling failure marks the row "error", so restoreIn skips it on the next
            // startup until it is saved again.
            changes.put("status", "error");
            changes.put("nextRunDate", null);
            changes.put("lastRunMessage", "Failed to schedule delivery: " + e.getMessage());
        }
        if (!valuesMatch(record, changes) && updateRecord(scheduleId, changes, rpc)) {
            record.putAll(changes);
        }
    }

    /** Register the delivery job and its cron trigger, starting the scheduler as needed. */
    private static Date scheduleJob(Scheduler scheduler, Object scheduleId, String unixCron, String timezone,
            String sandboxName) throws Exception {
        JobKey key = jobKey(scheduleId, sandboxName);
        JobDetail job = JobBuilder.newJob(ReportDeliveryJob.class)
            .withIdentity(key)
            .withDescription("Scheduled report delivery #" + scheduleId)
            .usingJobData("scheduleId", String.valueOf(scheduleId))
            .usingJobData("sandbox", sandboxName)
            .build();
        CronScheduleBuilder cronSchedule = CronScheduleBuilder.cronSchedule(toQuartzCron(unixCron))
            // a missed fire runs once right away rather than piling up a burst
            .withMisfireHandlingInstructionFireAndProceed();
        if (timezone != null && !timezone.trim().isEmpty()) {
            cronSchedule.inTimeZone(TimeZone.getTimeZone(ZoneId.of(timezone.trim())));
        }
        CronTrigger trigger = TriggerBuilder.newTrigger()
            .withIdentity(key.getName(), JOB_GROUP)
            .forJob(job)
            .withSchedule(cronSchedule)
            .startNow()
            .build();
        Date first = scheduler.scheduleJob(job, trigger);
        // A scheduler in standby also counts as not running, so adding the first job starts it.
        if (!scheduler.isStarted() || scheduler.isInStandbyMode()) {
            // start the scheduler if it is not running yet
            scheduler.start();
            log.info("Quartz scheduler started");
        }
        return first;
    }

    /**
     * A schedule's next run: the live Quartz triggers' next fire time when the built-in trigger
     * is configured, otherwise a forecast from the record's cron fields (null when inactive).
     */
    static Date nextRunDate(Object scheduleId, Map schedule) {
        if (ReportDeliveryCapabilitiesDMI.builtInTriggerConfigured()) {
            return nextFireTime(scheduleId);
        }
        String status = (String) schedule.get("status");
        if (status != null && !"active".equals(status)) {
            return null; // inactive schedules never run
        }
        return forecastNextRun((String) schedule.get("cronExpression"),
                               (String) schedule.get("timezone"));
    }

    /**
     * Forecast the next fire time of a cron expression - the fallback when there is no registered
     * job to ask. Null when the expression is missing or invalid or will never fire again.
     */
    static Date forecastNextRun(String unixCron, String timezone) {
        if (unixCron == null || unixCron.trim().isEmpty()) {
            return null;
        }
        try {
            CronExpression cron = new CronExpression(toQuartzCron(unixCron));
            if (timezone != null && !timezone.trim().isEmpty()) {
                cron.setTimeZone(TimeZone.getTimeZone(ZoneId.of(timezone.trim())));
            }
            return cron.getNextValidTimeAfter(new Date());
        } catch (Exception e) {
            log.warn("Could not forecast the next run of cron '" + unixCron + "': " + e.getMessage());
            return null;
        }
    }

    /** Quartz's next fire time of the schedule's job(s) - null when no job is scheduled. */
    static Date nextFireTime(Object scheduleId) {
        try {
            Scheduler scheduler = QuartzBasicDataSource.getScheduler();
            if (scheduler == null) {
                return null;
            }
            // free the datasource only when no request context was already open
            boolean rcsActive = DataSourceManager.isActiveRCSOpen();
            DataSource ds = DataSourceManager.getDataSource(DS_ID);
            String sandboxName;
            try {
                sandboxName = currentSandbox(ds);
            } finally {
                if (!rcsActive) {
                    DataSourceManager.freeDataSource(ds);
                }
            }
            Date next = null;
            // The lowest next fire time across all triggers of the job wins; no triggers gives
            // null.
            for (Trigger t : scheduler.getTriggersOfJob(jobKey(scheduleId, sandboxName))) {
                Date d = t.getNextFireTime();
                if (d != null && (next == null || d.before(next))) {
                    next = d;
                }
            }
            return next;
        } catch (Exception e) {
            log.warn("Could not read next fire time of schedule " + scheduleId + ": " + e.getMessage());
            return null;
        }
    }

    /** Remove a schedule's Quartz job, e.g. when the record is deleted. Safe to call when the job does not exist. */
    static void deleteJob(Object scheduleId, String sandboxName) {
        if (scheduleId == null) {
            return;
        }
        try {
            Scheduler scheduler = QuartzBasicDataSource.getScheduler();
            if (scheduler != null) {
                scheduler.deleteJob(jobKey(scheduleId, sandboxName));
            }
            log.info("Removed report schedule: scheduleId=" + scheduleId);
        } catch (Exception e) {
            log.warn("Failed to remove Quartz job for scheduleId=" + scheduleId + ": " + e.getMessage());
        }
    }

    /**
     * Startup restore: re-register the jobs of all active schedules, in the base table and, when
     * sandbox tracking is enabled for the schedule database, in every listed sandbox that does not
     * match {@code reportScheduler.skipSandboxPattern}. Does nothing unless the built-in trigger is
     * configured. Idempotent: each active row's job is deleted then re-registered.
     */
    static void restoreAll() {
        if (!ReportDeliveryCapabilitiesDMI.builtInTriggerConfigured()) {
            log.info("The built-in report schedule trigger is not enabled; no schedules restored");
            return;
        }
        int restored = restoreIn(null);
        // a database that cannot be resolved leaves only the base schedules restored
        String dbName;
        try {
            boolean rcsActive = DataSourceManager.isActiveRCSOpen();
            DataSource ds = DataSourceManager.getDataSource(DS_ID);
            try {
                dbName = dbName(ds);
            } finally {
                if (!rcsActive) {
                    DataSourceManager.freeDataSource(ds);
                }
            }
        } catch (Exception e) {
            log.error("Could not resolve the schedule database; sandbox schedules are not restored", e);
            return;
        }
        if (dbName != null && ReportScheduleSandboxes.isEnabled(dbName)) {
            String skip = Config.getGlobal().getString("reportScheduler.skipSandboxPattern");
            List<String> sandboxes;
            try {
                sandboxes = ReportScheduleSandboxes.list(dbName);
            } catch (Exception e) {
                log.error("Could not list the sandboxes of " + dbName
                    + "; report schedules in sandboxes are not restored", e);
                sandboxes = new ArrayList<String>();
            }
            for (String sandboxName : sandboxes) {
                // The pattern must match the whole sandbox name, as String.matches does; a blank
                // pattern skips nothing.
                if (skip != null && !skip.trim().isEmpty() && sandboxName.matches(skip.trim())) {
                    continue;
                }
                // Each sandbox is entered and always left in finally, so a failed restore does not
                // leave later requests in that sandbox.
                ReportScheduleSandboxes.enter(dbName, sandboxName);
                try {
                    restored += restoreIn(sandboxName);
                } finally {
                    ReportScheduleSandboxes.leave(dbName);
                }
            }
        }
        log.info("Restored " + restored + " active report schedule(s)");
    }

    /**
     * Fetch the records in the current sandbox and sync the jobs of the active ones, returning
     * how many remain active afterward. A table that cannot be read is logged and skipped.
     */
    private static int restoreIn(String sandboxName) {
        String where = sandboxName == null ? "" : " in sandbox " + sandboxName;
        DSResponse resp;
        try {
            if (!storageExists()) {
                log.debug("No " + DS_ID + " table" + where + "; nothing to restore");
                return 0;
            }
            resp = trustedRequest("fetch").execute();
        } catch (Exception e) {
            log.error("Could not read report schedules to restore" + where, e);
            return 0;
        }
        List rows = resp.getDataList();
        int restored = 0;
        // Rows with no status are restored as active; syncTrigger may set status to error, so only
        // those still active afterwards are counted.
        for (Object row : (rows == null ? new ArrayList() : rows)) {
            Map record = (Map) row;
            String status = (String) record.get("status");
            if (status != null && !"active".equals(status)) {
                continue;
            }
            // A null RPCManager makes the write-back run outside any client transaction.
            syncTrigger(record, null, sandboxName);
            if ("active".equals(record.get("status"))) {
                restored++;
            }
        }
        return restored;
    }

    // --- helpers ---------------------------------------------------------------------------

    /** Server-originated DMI call: marked as not a client request and already through DMI. */
    static DSRequest trustedRequest(String operationType) {
        return trustedRequest(operationType, null);
    }

    static DSRequest trustedRequest(String operationType, RPCManager rpc) {
        DSRequest req = rpc == null
            ? new DSRequest(DS_ID, operationType)
            : new DSRequest(DS_ID, operationType, rpc);
        // Joining the caller's transaction means the server write commits or rolls back with the
        // client's change.
        if (rpc != null) {
            req.setPartOfTransaction(true);
        }
        // Flagged as server-originated and past DMI, so the request does not run back through
        // these DMI methods or the anonymous-owner check.
        req.setClientRequest(false);
        req.setBeenThroughDMI(true);
        return req;
    }

    /**
     * Server-side update of a schedule row, joining the caller's transaction when one is given.
     * Returns false when the update fails.
     */
    static boolean updateRecord(Object scheduleId, Map changes, RPCManager rpc) {
        try {
            DSRequest req = trustedRequest("update", rpc);
            Map<String, Object> criteria = new HashMap<String, Object>();
            criteria.put("scheduleId", scheduleId);
            req.setCriteria(criteria);
            // A copy is passed so the request cannot change the caller's map before the caller
            // applies it to the record.
            req.setValues(new HashMap(changes));
            DSResponse resp = req.execute();
            if (resp.getStatus() == DSResponse.STATUS_SUCCESS) {
                return true;
            }
            log.warn("Failed to update schedule " + scheduleId + ": " + resp.getData());
        } catch (Exception e) {
            log.warn("Failed to update schedule " + scheduleId + ": " + e.getMessage());
        }
        return false;
    }

    private static Map responseRecord(DSResponse resp) {
        List data = resp.getDataList();
        // Only the first returned row is used, and only when it is a Map.
        return (data != null && !data.isEmpty() && data.get(0) instanceof Map) ? (Map) data.get(0) : null;
    }

    /**
     * True when every value being written back already equals the loaded record, so a sync that
     * changes nothing issues no update.
     */
    private static boolean valuesMatch(Map record, Map changes) {
        for (Object key : changes.keySet()) {
            Object want = changes.get(key);
            Object have = record.get(key);
            // Null equals only null, so clearing nextRunDate on a row that already has none issues
            // no update.
            if (want == null ? have != null : !want.equals(have)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Create the schedule storage when missing (see {@link ReportTables}), in the datasource's
     * current sandbox.
     */
    static void ensureStorage(DataSource ds) throws Exception {
        ReportTables.ensure(ds, currentSandbox(ds));
    }

    /** Whether the storage table exists yet - never creates it. */
    private static boolean storageExists() {
        return ReportTables.exists(DS_ID);
    }

}
