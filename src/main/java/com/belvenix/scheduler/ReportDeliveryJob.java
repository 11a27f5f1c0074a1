/*
 * Emails a scheduled report as a Quartz job. execute reads a sandbox name from the merged job
 * data, enters that sandbox's database when one is named, and runs deliver. deliver loads the
 * schedule row with a DSRequest fetch and skips paused schedules. It then turns the stored path
 * into an absolute URL, tries a headless render for a snapshot image and an export model, and
 * builds an Excel workbook from that model when asked. sendDeliveryEmail picks one of four MIME
 * layouts by which of image and workbook exist, and updateRunStatus writes the outcome and next
 * fire time back to the same row.
 */
package com.belvenix.scheduler;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.log.Logger;
import com.belvenix.rpc.MultiSheetDataExport;

import jakarta.activation.CommandMap;
import jakarta.activation.DataContentHandler;
import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.activation.MailcapCommandMap;
import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.poi.ss.usermodel.Workbook;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Trigger;

/**
 * Quartz job that delivers a scheduled report by email.
 *
 * <p>Flow: fetch the schedule record from the DB, rebuild the render URL
 * against the configured base URL, attempt a headless render for a PNG
 * snapshot and an Excel export model, build a {@link MultiSheetDataExport}
 * workbook from the collected model, compose a multipart/related
 * (+ mixed for Excel) MIME email, and send.</p>
 *
 * <p>If headless rendering fails or yields nothing, the email is still sent
 * with a link to the live report, so delivery is never silently dropped.</p>
 */
public class ReportDeliveryJob implements Job {

    /**
     * Static and declared above the static block: field initializers and static blocks run in
     * textual order, and registerOwnMailHandlers may call log.warn, so the logger must already
     * exist when that block runs.
     */
    private static Logger log = new Logger(ReportDeliveryJob.class.getName());

    /**
     * The img tag's cid: reference and the image part's Content-ID header both use this value, and
     * they must match for a mail client to show the snapshot inline.
     */
    private static final String SNAPSHOT_CID = "report-snapshot";
    /**
     * Content type given to the workbook attachment's data source, which mail clients use to
     * choose an application for the .xlsx file.
     */
    private static final String XLSX_MIME_TYPE =
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    static {
        // Runs once when the class is initialized, so the handlers are registered before any
        // instance's execute can build or send a message.
        registerOwnMailHandlers();
    }

    /**
     * javax.mail and Jakarta Mail both ship a META-INF/mailcap naming their own content handlers
     * for the same MIME types, and the first on the classpath answers for both APIs (a javax
     * handler then fails here with a ClassCastException). The entries whose handler is a Jakarta
     * handler are added programmatically, which takes precedence over the files.
     */
    private static void registerOwnMailHandlers() {
        // Only a MailcapCommandMap accepts addMailcap; any other default map is left alone, and
        // the method returns before setDefaultCommandMap.
        CommandMap map = CommandMap.getDefaultCommandMap();
        if (!(map instanceof MailcapCommandMap)) return;
        ClassLoader loader = ReportDeliveryJob.class.getClassLoader();
        try {
            // getResources returns every META-INF/mailcap visible to this class's loader, one per
            // jar, not just the first, so Jakarta entries are found wherever they sit on the
            // classpath.
            Enumeration<URL> files = loader.getResources("META-INF/mailcap");
            while (files.hasMoreElements()) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(
                        files.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        // A line is used only if it names a content handler and is not a #
                        // comment; anything else is skipped.
                        int at = line.indexOf("x-java-content-handler=");
                        if (at < 0 || line.trim().startsWith("#")) continue;
                        // The handler class name runs up to the first ';' or whitespace. For
                        // "text/html;; x-java-content-handler=p.q.HtmlHandler;
                        // x-java-fallback-entry=true" this yields "p.q.HtmlHandler". If a space
                        // follows '=', element 0 is empty, Class.forName throws
                        // ClassNotFoundException, and the line is skipped.
                        String handler = line.substring(at + "x-java-content-handler=".length()).split("[;\\s]")[0];
                        try {
                            // Loading with initialize=false avoids running the handler's static
                            // code. The isAssignableFrom check against the Jakarta
                            // DataContentHandler keeps only Jakarta handlers, so javax entries are
                            // never added. The whole trimmed line is registered programmatically,
                            // which ranks above the file entries.
                            if (DataContentHandler.class.isAssignableFrom(Class.forName(handler, false, loader))) {
                                ((MailcapCommandMap) map).addMailcap(line.trim());
                            }
                        } catch (ClassNotFoundException | LinkageError e) {
                            // a handler that is not on the classpath
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An I/O failure ends the scan at that point. Entries added before it stay registered,
            // and the map is still installed as the default below.
            log.warn("Could not register the Jakarta Mail content handlers: " + e.getMessage());
        }
        // the default map is kept per context class loader unless set: set it, so threads of other
        // loaders (the server's, the scheduler's) send with these handlers too
        CommandMap.setDefaultCommandMap(map);
    }

    /** Render timeout, in seconds. */
    private static final long RENDER_TIMEOUT_SECONDS = 60;

    /**
     * Only exceptions from the sandbox lookup, enter or leave can escape to Quartz. deliver
     * catches its own exceptions and records a failed run in the schedule row.
     */
    @Override
    public void execute(JobExecutionContext ctx) throws JobExecutionException {
        // The schedule's row lives in the sandbox it was saved in (job data "sandbox"), so the run
        // reads and records it there.
        String sandboxName = ctx.getMergedJobDataMap().getString("sandbox");
        // Stays null when the job data has no "sandbox" entry, and deliver then runs with no enter
        // or leave.
        String sandboxDb = null;
        if (sandboxName != null) {
            try {
                // The lookup is given the table name. If it fails, the run ends here without
                // touching the schedule row, since deliver has not started.
                sandboxDb = ReportScheduleSandboxes.dbNameOf("rb_scheduled_reports");
            } catch (Exception e) {
                log.error("Could not resolve the database of sandbox " + sandboxName + "; delivery skipped", e);
                return;
            }
        }
        if (sandboxDb != null) {
            // enter is outside the try, so an enter that throws is never paired with leave. Once
            // it returns, the finally pairs it with leave even if deliver throws.
            ReportScheduleSandboxes.enter(sandboxDb, sandboxName);
        }
        try {
            deliver(ctx);
        } finally {
            if (sandboxDb != null) {
                ReportScheduleSandboxes.leave(sandboxDb);
            }
        }
    }

    /**
     * Steps run in this order: fetch, paused check, URL, render, workbook, send, status. The
     * "success" status is written only after Transport.send has returned.
     */
    private void deliver(JobExecutionContext ctx) {
        // The id must be a decimal integer string. A null or non-numeric value makes
        // Integer.parseInt in fetchScheduleRecord throw. The catch below then calls
        // updateRunStatus, whose own parse throws again, and that second failure is only logged as
        // a warning.
        String scheduleIdStr = ctx.getMergedJobDataMap().getString("scheduleId");
        log.info("ReportDeliveryJob firing for scheduleId=" + scheduleIdStr);

        try {
            // 1. Fetch the schedule record
            Map schedule = fetchScheduleRecord(scheduleIdStr);
            // null covers both a fetch with non-zero status and a fetch that matched no row. No
            // run status is written, because there is no row to update.
            if (schedule == null) {
                log.error("Schedule record not found: " + scheduleIdStr);
                return;
            }

            String status = (String) schedule.get("status");
            // Only the exact string "paused" skips a run; any other status, including null,
            // proceeds. A skipped run records nothing in the row.
            if ("paused".equals(status)) {
                log.info("Schedule " + scheduleIdStr + " is paused; skipping");
                return;
            }

            String recipients = (String) schedule.get("recipients");
            String subject    = (String) schedule.get("subject");
            String reportTitle = (String) schedule.get("reportTitle");
            String reportFileName = (String) schedule.get("reportFileName");
            String storedUrl = (String) schedule.get("deployedUrl");
            // Only a Boolean true turns Excel on; null, false or a String "true" all leave it off.
            boolean attachExcel = Boolean.TRUE.equals(schedule.get("attachExcel"));

            // A blank subject is derived from the title: title "Sales" gives "Report: Sales", and
            // a null title gives "Report: Untitled".
            if (subject == null || subject.trim().isEmpty()) {
                subject = "Report: " + (reportTitle != null ? reportTitle : "Untitled");
            }

            // 2. Determine the URL to render.
            //    Rebuild the stored URL against the configured
            //    reportScheduler.baseUrl.
            if (storedUrl == null || storedUrl.trim().isEmpty()) {
                // This is thrown inside the try, so the catch at the end records it as an "error"
                // run with this message; it does not reach Quartz.
                throw new JobExecutionException(
                    "Schedule " + scheduleIdStr + " has no deployedUrl (reportFileName="
                    + reportFileName + ")");
            }
            String skin = (String) schedule.get("skin");
            String deployedUrl = buildRenderUrl(storedUrl);

            // 3. Headless-browse the frontend: snapshot + export model
            byte[] imageBytes = null;
            // Fallback type, kept when the data URL header has no ';' to mark where the type ends.
            String imageMimeType = "image/png";
            Map<String, Object> renderResult = null;

            // A failed render is logged and swallowed, so the email still goes out with the live
            // link and no snapshot or workbook.
            try {
                renderResult = headlessRender(deployedUrl, attachExcel);
            } catch (Exception e) {
                log.warn("Headless render failed for scheduleId=" + scheduleIdStr
                         + ": " + e.getMessage());
            }

            if (renderResult != null) {
                String snapshotDataURL = (String) renderResult.get("snapshotDataURL");
                // Only data URLs with an image type are used; anything else leaves imageBytes null
                // and the email has no inline image.
                if (snapshotDataURL != null && snapshotDataURL.startsWith("data:image/")) {
                    int commaPos = snapshotDataURL.indexOf(',');
                    if (commaPos > 0) {
                        // substring(5) skips "data:". For "data:image/jpeg;base64,AAAA" the header
                        // is "image/jpeg;base64" and the type becomes "image/jpeg"; everything
                        // after the comma is decoded.
                        String header = snapshotDataURL.substring(5, commaPos);
                        int semiPos = header.indexOf(';');
                        if (semiPos > 0) {
                            imageMimeType = header.substring(0, semiPos);
                        }
                        try {
                            // Malformed base64 leaves imageBytes null, so the email is composed
                            // without the image part.
                            imageBytes = Base64.getDecoder().decode(
                                snapshotDataURL.substring(commaPos + 1));
                        } catch (IllegalArgumentException e) {
                            log.warn("Failed to decode snapshot base64: " + e.getMessage());
                        }
                    }
                }
            }

            // 5. Build Excel attachment
            byte[] excelBytes = null;
            // Default attachment name, used when the report title is blank.
            String excelFileName = "report-export.xlsx";

            // A workbook is built only when it was requested and the render returned a result;
            // otherwise excelBytes stays null and no attachment is added.
            if (attachExcel && renderResult != null) {
                Object exportModelRaw = renderResult.get("exportModel");
                if (exportModelRaw != null) {
                    try {
                        // Parse exportModel (it may arrive as a Map or as a JSON string)
                        Map<String, Object> exportModel;
                        // A Map is used as is through an unchecked cast. Any other value is turned
                        // into a string and parsed as JSON, and a parse error lands in the catch
                        // below, dropping only the attachment.
                        if (exportModelRaw instanceof Map) {
                            exportModel = (Map<String, Object>) exportModelRaw;
                        } else {
                            exportModel = new ObjectMapper()
                                .readValue(
                                    String.valueOf(exportModelRaw),
                                    new TypeReference<Map<String, Object>>() {});
                        }

                        MultiSheetDataExport engine = new MultiSheetDataExport();
                        Workbook wb;
                        try {
                            // On a row-cap overflow or a SecurityException, the attachment becomes
                            // an error workbook carrying the message, so recipients still get a
                            // file that says why. Other exceptions go to the outer catch and no
                            // file is attached.
                            wb = engine.buildWorkbook(exportModel, null);
                        } catch (MultiSheetDataExport.ExportSizeExceededException e) {
                            log.warn("Scheduled export exceeded row cap: " + e.getMessage());
                            wb = engine.buildErrorWorkbook(e.getMessage());
                        } catch (SecurityException e) {
                            log.warn("Scheduled export denied: " + e.getMessage());
                            wb = engine.buildErrorWorkbook("Access Denied: " + e.getMessage());
                        }

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        try {
                            // The workbook is closed even if write fails. The bytes are taken only
                            // after a successful write, because a failed write jumps to the catch.
                            wb.write(baos);
                        } finally {
                            wb.close();
                        }
                        excelBytes = baos.toByteArray();

                        // Use report title as filename
                        if (reportTitle != null && !reportTitle.trim().isEmpty()) {
                            // Characters other than letters, digits, space, underscore and hyphen
                            // are removed. Example: "Q3 Sales/Revenue (EU)" gives "Q3 SalesRevenue
                            // EU.xlsx".
                            excelFileName = reportTitle.replaceAll("[^a-zA-Z0-9 _-]", "").trim() + ".xlsx";
                        }

                        log.info("Scheduled delivery: built Excel, " + excelBytes.length + " bytes");
                    } catch (Exception e) {
                        // A workbook failure is logged and the email is still sent, with the
                        // attachment left out.
                        log.warn("Failed to build Excel for scheduled delivery", e);
                    }
                }
            }

            // 6. Compose and send email
            String messageText = (String) schedule.get("message");
            // Address or SMTP failures thrown from here reach the catch below and are recorded as
            // an "error" run.
            sendDeliveryEmail(recipients, subject, messageText, reportTitle,
                              imageBytes, imageMimeType,
                              excelBytes, excelFileName,
                              deployedUrl);

            // 7. Update run status
            updateRunStatus(scheduleIdStr, "success", "Delivered to " + recipients, ctx);
            log.info("ReportDeliveryJob completed for scheduleId=" + scheduleIdStr);

        } catch (Exception e) {
            // The row gets status "error" and the exception message; a failure to write that
            // status is only logged.
            log.error("ReportDeliveryJob failed for scheduleId=" + scheduleIdStr, e);
            try {
                // getMessage() may be null, and updateRunStatus then leaves lastRunMessage out of
                // the update.
                updateRunStatus(scheduleIdStr, "error", e.getMessage(), ctx);
            } catch (Exception ue) {
                log.warn("Failed to update run status after error", ue);
            }
        }
    }

    // ── Schedule record fetch ─────────────────────────────────────────────

    private Map fetchScheduleRecord(String scheduleId) throws Exception {
        // Fetches from the schedule table by the numeric scheduleId; the string id is parsed
        // first, so a non-numeric id throws before any request is made.
        DSRequest fetchReq = new DSRequest("rb_scheduled_reports", "fetch");
        Map criteria = new HashMap();
        criteria.put("scheduleId", Integer.parseInt(scheduleId));
        fetchReq.setCriteria(criteria);
        fetchReq.setRPCManager(null);
        DSResponse resp = fetchReq.execute();
        // Any non-zero status is treated the same as a missing row, so the caller cannot tell a
        // failed fetch from an absent schedule.
        if (resp.getStatus() != 0) {
            return null;
        }
        Object data = resp.getData();
        // Data may arrive as a list, where the first row is used and any further rows are ignored,
        // or as a single map. An empty list or any other shape gives null.
        if (data instanceof List && !((List) data).isEmpty()) {
            return (Map) ((List) data).get(0);
        } else if (data instanceof Map) {
            return (Map) data;
        }
        return null;
    }

    // ── Schedule run status update ────────────────────────────────────────

    private void updateRunStatus(String scheduleId, String status,
                                  String message, JobExecutionContext ctx)
                              throws Exception {
        // Keys are the row's field names; scheduleId is the key that selects the row for the
        // update.
        Map updateValues = new HashMap();
        updateValues.put("scheduleId", Integer.parseInt(scheduleId));
        updateValues.put("lastRunDate", new Date());
        updateValues.put("lastRunStatus", status);
        // Example: a 2500-character message is stored as its first 2000 characters; a null message
        // is left out of the values.
        if (message != null) {
            // Truncate to 2000 characters
            if (message.length() > 2000) {
                message = message.substring(0, 2000);
            }
            updateValues.put("lastRunMessage", message);
        }

        // Compute next fire time from the trigger
        Date nextRun = null;
        if (ctx.getTrigger() != null) {
            // getFireTimeAfter(now) returns the trigger's next time after the current moment, or
            // null when the trigger has no further fires, as with a one-off trigger.
            nextRun = ctx.getTrigger().getFireTimeAfter(new Date());
        }
        // A run started by hand (Scheduler.triggerJob) fires through a one-off trigger; the next
        // run is then the earliest next fire time of the job's own triggers.
        if (nextRun == null && ctx.getScheduler() != null && ctx.getJobDetail() != null) {
            // Takes the earliest getNextFireTime over the job's own triggers, skipping triggers
            // with no further fires. With two triggers whose next times are d1 before d2, d1 is
            // stored.
            for (Trigger t : ctx.getScheduler().getTriggersOfJob(ctx.getJobDetail().getKey())) {
                Date d = t.getNextFireTime();
                if (d != null && (nextRun == null || d.before(nextRun))) {
                    nextRun = d;
                }
            }
        }
        // When no next time is found, nextRunDate is not put in the values at all, rather than
        // being set to null.
        if (nextRun != null) {
            updateValues.put("nextRunDate", nextRun);
        }

        // An update on the same table, keyed by the scheduleId in the values.
        DSRequest updateReq = new DSRequest("rb_scheduled_reports", "update");
        updateReq.setValues(updateValues);
        updateReq.setRPCManager(null);
        // past DMI: ReportSchedulerDMI.update drops the run fields a client may not set
        updateReq.setBeenThroughDMI(true);
        updateReq.execute();
    }

    // ── Headless frontend render (snapshot + exportModel) ─────────────────

    /**
     * Headless rendering is disabled: logs a warning and returns null, so the
     * email is sent without an inline snapshot or Excel attachment.
     */
    private Map<String, Object> headlessRender(String deployedUrl, boolean attachExcel)
            throws Exception {
        // Returns null for every input, so in deliver both imageBytes and excelBytes stay null and
        // the email carries only the HTML body with the live link.
        log.warn("Headless report render is disabled (Selenium not on the scheduler "
                + "module classpath); delivering " + deployedUrl
                + " without an inline snapshot" + (attachExcel ? " or Excel" : "") + ".");
        return null;
    }

    /**
     * Browser-side scripts for the headless render.
     *
     * <ol>
     *   <li>{@code JS_LOAD_TOOLS}: loads ISC_Tools.js unless html2canvas is already present</li>
     *   <li>{@code JS_CAPTURE}: finds the report canvas, calls {@code toImage()} for a
     *       snapshot and, when Excel is wanted, collects the export model; results are
     *       packed into a map</li>
     * </ol>
     */
    private static final String JS_LOAD_TOOLS =
        "var done = arguments[0];\n" +
        "if (isc.html2canvas) { done(true); return; }\n" +
        "var s = document.createElement('script');\n" +
        "s.type = 'text/javascript';\n" +
        "s.src = isc.Page.getIsomorphicDir() +\n" +
        "        'system/modules/ISC_Tools.js';\n" +
        "s.onload = function() {\n" +
        "    setTimeout(function() { done(true); }, 1000);\n" +
        "};\n" +
        "s.onerror = function() { done(false); };\n" +
        "document.getElementsByTagName('head')[0].appendChild(s);\n";

    /**
     * Browser-side protocol: arguments[0] says whether Excel is wanted and arguments[1] is the
     * completion callback. The target is the first drawn DataReport or ReportBuilder in
     * canvas-list order, else the first drawn PortalLayout. The callback receives output once both
     * the snapshot and the export model report done. A 30-second timer fires it with whatever was
     * collected so far. Without _collectReportExportModel, the fallback model has one component
     * per ListGrid or TreeGrid portlet item that has a data source, holding its loaded rows and
     * the data source's fields.
     */
    private static final String JS_CAPTURE =
        "var wantExcel = arguments[0];\n" +
        "var done = arguments[1];\n" +
        "var report = null, portalLayout = null;\n" +
        "for (var i = 0; i < isc.Canvas._canvasList.length; i++) {\n" +
        "    var c = isc.Canvas._canvasList[i];\n" +
        "    if (!c || !c.isDrawn()) continue;\n" +
        "    if (isc.isA.DataReport && isc.isA.DataReport(c)) {\n" +
        "        report = c; break;\n" +
        "    }\n" +
        "    if (isc.isA.ReportBuilder && isc.isA.ReportBuilder(c)) {\n" +
        "        report = c._getDataReport() || c; break;\n" +
        "    }\n" +
        "    if (!portalLayout && isc.isA.PortalLayout &&\n" +
        "        isc.isA.PortalLayout(c)) portalLayout = c;\n" +
        "}\n" +
        "if (!report) report = portalLayout;\n" +
        "if (!report) { done({error:'No capture target found'}); return; }\n" +
        "\n" +
        "var output = {};\n" +
        "var snapshotDone = false, exportDone = !wantExcel;\n" +
        "function checkComplete() {\n" +
        "    if (snapshotDone && exportDone) done(output);\n" +
        "}\n" +
        "\n" +
        "try {\n" +
        "    report.toImage(function(dataURL) {\n" +
        "        output.snapshotDataURL = dataURL;\n" +
        "        snapshotDone = true; checkComplete();\n" +
        "    });\n" +
        "} catch (e) {\n" +
        "    output.snapshotDataURL = null;\n" +
        "    snapshotDone = true; checkComplete();\n" +
        "}\n" +
        "\n" +
        "if (wantExcel) {\n" +
        "    try {\n" +
        "        var collectFn = report._collectReportExportModel;\n" +
        "        if (collectFn) {\n" +
        "            collectFn.call(report, function(model) {\n" +
        "                output.exportModel = model;\n" +
        "                exportDone = true; checkComplete();\n" +
        "            });\n" +
        "        } else {\n" +
        "            var components = [];\n" +
        "            var portlets = report.getPortlets ?\n" +
        "                report.getPortlets() : [];\n" +
        "            for (var p = 0; p < portlets.length; p++) {\n" +
        "                var portlet = portlets[p];\n" +
        "                var items = portlet.items || [];\n" +
        "                for (var k = 0; k < items.length; k++) {\n" +
        "                    var item = items[k];\n" +
        "                    if (!item || !item.getDataSource ||\n" +
        "                        !item.getDataSource()) continue;\n" +
        "                    if (!isc.isA.ListGrid(item) &&\n" +
        "                        !isc.isA.TreeGrid(item)) continue;\n" +
        "                    var ds = item.getDataSource();\n" +
        "                    var data = item.getData ? item.getData() : null;\n" +
        "                    var rows = [];\n" +
        "                    if (data) {\n" +
        "                        var len = data.getLength ?\n" +
        "                            data.getLength() : (data.length || 0);\n" +
        "                        for (var r = 0; r < len; r++) {\n" +
        "                            var row = data.get ? data.get(r) : data[r];\n" +
        "                            if (row) rows.push(row);\n" +
        "                        }\n" +
        "                    }\n" +
        "                    var fields = ds.getFieldNames();\n" +
        "                    var cols = [];\n" +
        "                    for (var f = 0; f < fields.length; f++) {\n" +
        "                        var fld = ds.getField(fields[f]);\n" +
        "                        cols.push({ name: fields[f],\n" +
        "                            title: fld.title || fields[f],\n" +
        "                            type: fld.type || 'text' });\n" +
        "                    }\n" +
        "                    components.push({ title: portlet.title || ds.getID(),\n" +
        "                        dataSource: ds.getID(), fields: cols,\n" +
        "                        data: rows, rowCount: rows.length });\n" +
        "                }\n" +
        "            }\n" +
        "            output.exportModel = {\n" +
        "                report: { title: 'Report',\n" +
        "                          componentCount: components.length },\n" +
        "                components: components\n" +
        "            };\n" +
        "            exportDone = true; checkComplete();\n" +
        "        }\n" +
        "    } catch (e) {\n" +
        "        output.exportModel = null;\n" +
        "        exportDone = true; checkComplete();\n" +
        "    }\n" +
        "}\n" +
        "setTimeout(function() {\n" +
        "    if (!snapshotDone || !exportDone) {\n" +
        "        snapshotDone = exportDone = true;\n" +
        "        done(output);\n" +
        "    }\n" +
        "}, 30000);\n";

    /**
     * Locates a Chrome/Chromium binary.
     * Checks {@code scheduler.chromeBinary} in the Config, then common paths,
     * then a Playwright-style {@code ~/.cache/ms-playwright} directory.
     *
     * @return absolute path to the Chrome/Chromium binary, or null if not found
     */
    private static String findChromeBinary() {
        // 1. Explicit Config override
        Config config = Config.getGlobal();
        // A configured path is used only if it is executable; otherwise the search falls through
        // to the fixed paths.
        String configured = config.getString("scheduler.chromeBinary");
        if (configured != null && new File(configured).canExecute()) {
            return configured;
        }

        // 2. Common system paths
        String[] candidates = {
            "/usr/bin/google-chrome",
            "/usr/bin/google-chrome-stable",
            "/usr/bin/chromium",
            "/usr/bin/chromium-browser",
            "/usr/local/bin/chromium",
            "/opt/google/chrome/chrome",
        };
        // The first executable candidate in array order wins.
        for (String path : candidates) {
            if (new File(path).canExecute()) return path;
        }

        // 3. Playwright managed browsers
        String userHome = System.getProperty("user.home");
        if (userHome != null) {
            File pwDir = new File(userHome, ".cache/ms-playwright");
            if (pwDir.isDirectory()) {
                // listFiles returns null when the directory cannot be read. Its order is
                // unspecified, so with several chromium directories the first executable found in
                // listing order is returned.
                File[] chromiumDirs = pwDir.listFiles(f ->
                    f.isDirectory() && f.getName().startsWith("chromium"));
                if (chromiumDirs != null) {
                    for (File dir : chromiumDirs) {
                        File chrome = new File(dir, "chrome-linux/chrome");
                        if (chrome.canExecute()) return chrome.getAbsolutePath();
                        // Also try chrome-linux-arm64 for ARM hosts
                        chrome = new File(dir, "chrome-linux-arm64/chrome");
                        if (chrome.canExecute()) return chrome.getAbsolutePath();
                    }
                }
            }
        }

        // null when no configured, system or Playwright-managed binary is executable.
        return null;
    }

    // ── URL rebuild ───────────────────────────────────────────────────────

    /**
     * Prefixes the stored URL path with the configured
     * {@code reportScheduler.baseUrl} (falling back to
     * {@code http://localhost:8080}), keeping path + query + hash.
     *
     * @param deployedUrlPath stored URL path from the schedule record
     * @return expanded URL against the configured baseUrl
     */
    private String buildRenderUrl(String deployedUrlPath) {
        Config config = Config.getGlobal();
        String baseUrl = config.getString("reportScheduler.baseUrl");
        // A blank setting uses the localhost fallback and logs a warning on every call.
        if (baseUrl == null || baseUrl.trim().isEmpty()) {
            baseUrl = "http://localhost:8080";
            log.warn("reportScheduler.baseUrl not configured; falling back to " + baseUrl);
        }
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        if (!deployedUrlPath.startsWith("/")) {
            deployedUrlPath = "/" + deployedUrlPath;
        }
        return baseUrl + deployedUrlPath;
    }

    // ── Email composition & delivery ──────────────────────────────────────

    /**
     * Builds and sends a multipart/related MIME email with an inline snapshot
     * image and optional Excel attachment.
     *
     * <p>Structure:
     * <pre>
     * multipart/related
     *   text/html  — email body with &lt;img src="cid:report-snapshot"&gt;
     *   image/png  — inline snapshot (Content-ID: report-snapshot)
     *
     * multipart/mixed  (outer, when Excel is present)
     *   multipart/related  ← as above
     *   application/xlsx  — attachment
     * </pre>
     */
    private void sendDeliveryEmail(String recipients, String subject,
                                   String messageText, String reportTitle,
                                   byte[] imageBytes, String imageMimeType,
                                   byte[] excelBytes, String excelFileName,
                                   String deployedUrl) throws Exception {
        Config config = Config.getGlobal();
        // SMTP settings come from the mail.system subtree of the global Config, turned into
        // Properties for the mail Session.
        Properties props = Config.buildProperties(config.getSubtree("mail.system"));
        final String smtpUser = props.getProperty("mail.smtp.user");
        final String smtpPassword = props.getProperty("mail.smtp.password");
        // mail.smtp.from wins over mail.systemFromAddress; if both are null, no From header is set
        // below.
        final String fromAddr = props.getProperty("mail.smtp.from",
            config.getString("mail.systemFromAddress"));
        boolean authEnabled = "true".equalsIgnoreCase(
            props.getProperty("mail.smtp.auth", "false"));

        Session session;
        // An Authenticator is attached only when mail.smtp.auth is "true" and both user and
        // password are present; otherwise the session is built without one. Session.getInstance
        // makes a new session on each call rather than sharing a default one.
        if (authEnabled && smtpUser != null && smtpPassword != null) {
            final String user = smtpUser;
            final String pass = smtpPassword;
            session = Session.getInstance(props,
                new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(user, pass);
                    }
                });
        } else {
            session = Session.getInstance(props);
        }

        MimeMessage message = new MimeMessage(session);
        message.setSubject(subject, "UTF-8");
        if (fromAddr != null) {
            message.setFrom(new InternetAddress(fromAddr));
        }
        String[] recipientList = recipients.split("[,;]");
        for (String recipient : recipientList) {
            String trimmed = recipient.trim();
            if (!trimmed.isEmpty()) {
                message.addRecipient(Message.RecipientType.TO,
                    new InternetAddress(trimmed));
            }
        }

        // Build HTML body with embedded image
        StringBuilder html = new StringBuilder();
        html.append("<html><body style=\"font-family: Arial, sans-serif;\">");

        if (messageText != null && !messageText.trim().isEmpty()) {
            // Escaped so the stored message text is shown as text and not parsed as HTML.
            html.append("<p>").append(escapeHtml(messageText)).append("</p>");
            html.append("<hr style=\"border: none; border-top: 1px solid #ccc;\">");
        }

        if (reportTitle != null && !reportTitle.trim().isEmpty()) {
            html.append("<h2 style=\"color: #333;\">")
                .append(escapeHtml(reportTitle))
                .append("</h2>");
        }

        // Inline snapshot (clickable to open live report)
        String liveLink = deployedUrl;
        // The image block is added only when snapshot bytes exist, so the cid: reference never
        // points at a part that is absent.
        if (imageBytes != null) {
            html.append("<div style=\"margin: 16px 0;\">");
            // deployedUrl from deliver is never null, so in that path the image is always wrapped
            // in a link to the live report.
            if (liveLink != null) {
                html.append("<a href=\"").append(escapeHtml(liveLink)).append("\" target=\"_blank\"")
                    .append(" title=\"View live report\">");
            }
            html.append("<img src=\"cid:").append(SNAPSHOT_CID).append("\"")
                .append(" style=\"max-width: 100%; border: 1px solid #ddd;\"")
                .append(" alt=\"Report snapshot\">");
            if (liveLink != null) {
                html.append("</a>");
            }
            html.append("</div>");
        }

        // Link to live report
        if (liveLink != null) {
            // The text link is added even when there is no image, which is how a link-only
            // delivery still reaches the report.
            html.append("<p><a href=\"").append(escapeHtml(liveLink)).append("\"")
                .append(" style=\"color: #0066cc;\">View live report</a></p>");
        }

        html.append("<p style=\"color: #888; font-size: 11px;\">")
            .append("Scheduled delivery by ReportBuilder</p>");
        html.append("</body></html>");

        // Compose the MIME message
        if (imageBytes != null) {
            // multipart/related: HTML + inline image
            MimeMultipart relatedPart = new MimeMultipart("related");

            // Appears first inside multipart/related, the root part that clients render, and the
            // image after it is resolved through its Content-ID.
            MimeBodyPart htmlPart = new MimeBodyPart();
            htmlPart.setContent(html.toString(), "text/html; charset=UTF-8");
            relatedPart.addBodyPart(htmlPart);

            MimeBodyPart imagePart = new MimeBodyPart();
            imagePart.setDataHandler(new DataHandler(
                new ByteArrayDataSource(imageBytes, imageMimeType)));
            // The Content-ID header value is wrapped in angle brackets, while the cid: URL in the
            // HTML uses the bare value.
            imagePart.setContentID("<" + SNAPSHOT_CID + ">");
            // The inline disposition asks clients to show the image in the body instead of listing
            // it as an attachment.
            imagePart.setDisposition("inline");
            imagePart.setFileName("report-snapshot.png");
            relatedPart.addBodyPart(imagePart);

            if (excelBytes != null) {
                // multipart/mixed: related + xlsx attachment
                MimeMultipart mixedPart = new MimeMultipart("mixed");

                // The related part is nested as one body part of the mixed part, so clients show
                // the HTML and image as the body and the workbook as a separate attachment.
                MimeBodyPart relatedWrapper = new MimeBodyPart();
                relatedWrapper.setContent(relatedPart);
                mixedPart.addBodyPart(relatedWrapper);

                MimeBodyPart excelPart = new MimeBodyPart();
                excelPart.setDataHandler(new DataHandler(
                    new ByteArrayDataSource(excelBytes, XLSX_MIME_TYPE)));
                excelPart.setDisposition("attachment");
                excelPart.setFileName(excelFileName);
                mixedPart.addBodyPart(excelPart);

                message.setContent(mixedPart);
            } else {
                message.setContent(relatedPart);
            }
        } else if (excelBytes != null) {
            // multipart/mixed: HTML body + xlsx attachment (no image)
            MimeMultipart mixedPart = new MimeMultipart("mixed");

            // With no image there is nothing for the HTML to reference, so it goes straight into
            // multipart/mixed beside the workbook.
            MimeBodyPart htmlPart = new MimeBodyPart();
            htmlPart.setContent(html.toString(), "text/html; charset=UTF-8");
            mixedPart.addBodyPart(htmlPart);

            MimeBodyPart excelPart = new MimeBodyPart();
            excelPart.setDataHandler(new DataHandler(
                new ByteArrayDataSource(excelBytes, XLSX_MIME_TYPE)));
            excelPart.setDisposition("attachment");
            excelPart.setFileName(excelFileName);
            mixedPart.addBodyPart(excelPart);

            message.setContent(mixedPart);
        } else {
            // Plain HTML body (no image, no attachment)
            message.setContent(html.toString(), "text/html; charset=UTF-8");
        }

        // Transport.send connects with the session's properties, sends to every recipient, and
        // closes; failures surface as MessagingException to deliver.
        Transport.send(message);
        log.info("Scheduled report delivery email sent to: " + recipients);
    }

    /**
     * & is replaced first so the entities made by the later replacements are not escaped again.
     * Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Single quotes are left as they are,
     * and every attribute built here uses double quotes.
     */
    private static String escapeHtml(String text) {
        if (text == null) return "";
        return text.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace("\"", "&quot;");
    }

    /**
     * Simple DataSource backed by a byte array, for MIME attachments.
     */
    private static class ByteArrayDataSource implements DataSource {
        /**
         * Holds the caller's array without copying. getInputStream returns a new stream from
         * offset zero on each call, so the part can be read more than once.
         */
        private final byte[] data;
        private final String type;

        ByteArrayDataSource(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(data);
        }

        @Override
        public OutputStream getOutputStream() {
            // The source is read-only, so no output stream is offered.
            return null;
        }

        @Override
        public String getContentType() {
            return type;
        }

        @Override
        public String getName() {
            // A fixed name; the file names recipients see come from setFileName on each body part,
            // not from here.
            return "attachment";
        }
    }
}
