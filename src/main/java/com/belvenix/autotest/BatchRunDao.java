/*
 * Reads and writes rows of the batch-run DataSource named by config.getBatchRunDS(), one row per
 * batch keyed by its batchStartTime. Every method builds and executes its own DSRequest, so the
 * methods share no state beyond the configuration. add() creates the row and makes its text fit
 * windows-1252 and the column sizes; later calls read and update per-suite "<camelSuite>State"
 * columns and date-valued flag columns such as validated, history and batchEndTime, all matched by
 * batchStartTime. getBatchTimes() returns start times newest first, and the previous-day,
 * latest-passing, successor and predecessor lookups all scan that list.
 */
package com.belvenix.autotest;

import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.DefaultOperators;
import com.belvenix.criteria.criterion.NotNullCriterion;
import com.belvenix.criteria.criterion.OrCriterion;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.log.Logger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Wraps the BatchRun DataSource which holds important data about each build run.
 */
public class BatchRunDao extends ConfiguredBase  {    
    
    /**
     * Static logger; add() has a parameter named log that hides this field, so inside add() it is
     * reached as BatchRunDao.log.
     */
    private static Logger log = new Logger(BatchRunDao.class.getName());

    /**
     * Text written by add() is reduced to what this charset can encode; storableText replaces
     * every other character.
     */
    private static final java.nio.charset.Charset STORABLE_CHARSET =
            java.nio.charset.Charset.forName("windows-1252");

    /**
     * Adds a row to the BatchRun DataSource, recording the identifying information of a build run.
     *
     * @param batchStartTime the startTime of this Batch (common to all builds run in this batch)
     * @param user the user that launched this batch of builds
     * @param suiteName the test suite associated with this row
     * @param branch the branch of the 'framework' source that was tested
     * @param modifiedFiles a text representation of the changelist in the form
     * of [filename]: [version]
     * @param log the full log of the build launch
     * @throws Exception if not able to record the entry in the DataSource.
     */
    public static void add(Date batchStartTime, String user, String suiteName, String branch,
            String modifiedFiles, String log) throws Exception {
        // Builds one "add" request whose values map may grow or shrink by optional columns before
        // execution.
        DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "add");
        Map<String,Object> dataMap = new HashMap<String,Object>();
        dataMap.put("batchStartTime", batchStartTime);
        dataMap.put("user", user);
        dataMap.put("branch", branch);
        // The cast throws ClassCastException when config is not a TestRunnerLauncher, before
        // anything is written.
        TestRunnerLauncher c = (TestRunnerLauncher)config;
        // The reifyCloudTarget column is filled only for suites that BuilderSpecifier reports as
        // Reify cloud suites.
        if (BuilderSpecifier.isReifyCloud(suiteName)) {
            dataMap.put("reifyCloudTarget", c.getReifyCloudTarget());
        }
        // modifiedFiles is stored only when the launcher can parse this suite's log; unencodable
        // characters become '?' because it is not HTML, and the result is clipped to the column
        // length.
        if (c.canParseLog(suiteName)) {
            modifiedFiles = clipTextField("modifiedFiles",
                    storableText(modifiedFiles, /*isHtml*/false));
            dataMap.put("modifiedFiles", modifiedFiles);
        }
        // The log is stored as HTML, so unencodable characters become numeric references, and
        // clipStorableHtml keeps the clip from splitting one.
        dataMap.put("log", clipStorableHtml("log", log));
        
        // parseMailDate returns null for a missing or non-RFC 1123 header, in which case the row
        // is written without cvsDate.
        java.util.Date cvsDate = parseMailDate(c.getCvsDate());
        if (cvsDate != null) {
        	dataMap.put("cvsDate", cvsDate);
        }
	    dsReq.setValues(dataMap);
        try {
            dsReq.execute();
        } catch (Exception e) {
            // With no cvsDate in the row there is nothing to drop, so the original failure is
            // rethrown unchanged.
            if (cvsDate == null) {
                throw e;
            }
            // The column referenced by this .ds file might not exist - just in case, retry without it.
            BatchRunDao.log.error("sourceCommit add failed with cvsDate " + cvsDate + " (column missing?); retrying without it", e);
           // A fresh request is built for the retry with the same values minus cvsDate; an
           // exception from this second execute propagates to the caller.
           dataMap.remove("cvsDate");
	        dsReq = new DSRequest(config.getBatchRunDS(), "add");
	        dsReq.setValues(dataMap);
	        dsReq.execute();
        }
    }

    // Replaces characters that can't be stored in the windows-1252 charset, either with
    // '?' or with an HTML numeric codepoint reference.
    protected static String storableText(String text, 
            boolean generateCodepointReferences) {
        // Null input is returned as null without creating an encoder.
        if (text == null)
            return null;
        java.nio.charset.CharsetEncoder encoder = STORABLE_CHARSET.newEncoder();
        // result stays null while every character so far is storable, so fully storable input is
        // returned as the very same String.
        StringBuilder result = null; // lazily allocated
        for (int i = 0, length = text.length(); i < length;) {
            int codePoint = text.codePointAt(i);
            int utf16Units = Character.charCount(codePoint);
            // ASCII is accepted without asking the encoder; a supplementary code point spans two
            // UTF-16 units and always counts as unstorable, since canEncode is asked about single
            // chars only.
            boolean storable = codePoint < 0x80 ||
                    (utf16Units == 1 && encoder.canEncode((char)codePoint));
            if (!storable) {
                if (result == null) {
                    // On the first unstorable character the already checked prefix text[0, i) is
                    // copied; the extra 64 of capacity leaves room for references that are longer
                    // than the characters they replace.
                    result = new StringBuilder(length + 64).append(text, 0, i);
                }
                // Substitute U+FFFD REPLACEMENT CHARACTER for unmatched UTF-16 surrogates.
                if (utf16Units == 1 && Character.isSurrogate((char)codePoint))
                    codePoint = 0xFFFD;
                // References use the decimal code point, e.g. U+03A9 (937), which windows-1252
                // lacks, becomes "&#937;"; without references it becomes a single '?'.
                if (generateCodepointReferences) {
                    result.append("&#").append(codePoint).append(';');
                } else {
                    result.append('?');
                }
            } else if (result != null) {
                result.appendCodePoint(codePoint);
            }
            // Advancing by the UTF-16 unit count reads a surrogate pair once, as one code point.
            i += utf16Units;
        }
        return result == null ? text : result.toString();
    }

    
    // Matches an HTML numeric codepoint reference split off by a clipped string.
    private static final java.util.regex.Pattern NUMERIC_REFERENCE =
            java.util.regex.Pattern.compile("&" + "#[0-9]+;");

    // Clips text to the field's max length, sanitizing it for that column and
    // dropping a trailing partial numeric codepoint reference (an '&#NNNN;' split
    // off by the clip) so a cut never ends in a garbled fragment.
    protected static String clipStorableHtml(String fieldName,
            String html) throws Exception {
        // References are expanded before clipping, so the column limit applies to the expanded
        // text.
        String storable = storableText(html, /*useCodepointReferences*/true);
        String clipped = clipTextField(fieldName, storable);
        // A null result (null input) or a clip that removed nothing needs no repair.
        if (clipped == null || clipped.length() == storable.length()) {
            return clipped;
        }
        int cut = clipped.length();
        // Finds the last '&' at or before the final kept character; only a reference starting
        // there can straddle the cut. Example: storable "ab&#937;cd" clipped to 5 gives "ab&#9";
        // '&' is at 2, the pattern matches "&#937;" ending at 8 > 5, so "ab" is returned.
        int start = storable.lastIndexOf('&', cut - 1);
        if (start < 0) {
            return clipped;
        }
        // If a reference starting before the cut extends past it, drop the partial reference.
        java.util.regex.Matcher m =
                NUMERIC_REFERENCE.matcher(storable).region(start, storable.length());
        // lookingAt anchors the match at the '&'; a reference ending at or before the cut is
        // whole, and an '&' not followed by digits and ';' leaves the clip as it is.
        return (m.lookingAt() && m.end() > cut) ? clipped.substring(0, start) : clipped;
    }

    /**
     * Parses an RFC 1123 mail-header date into a Date. Returns null for absent
     * or malformed values.
     */
    protected static java.util.Date parseMailDate(String header) {
        // Null or blank headers give null without a warning; only a present but unparseable value
        // is logged.
        if (header == null || header.trim().isEmpty()) {
            return null;
        }
        try {
            // The header's own zone or offset is kept through ZonedDateTime, so the Instant is
            // absolute regardless of the JVM zone.
            return java.util.Date.from(java.time.ZonedDateTime
                    .parse(header.trim(),
                            java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant());
        } catch (java.time.format.DateTimeParseException e) {
            // Only parse failures are caught; the warning quotes the raw header.
            log.warn("cvsDate header is not an RFC 1123 date, row written without it: " +
                        header);
            return null;
        }
    }

    /**
     * Returns the batch start times of the specified branch (or of any branch, for no branch specified)
     * that match the given extra criteria, newest first.
     */
    public static List<java.util.Date> getBatchTimes(String branch, AdvancedCriteria origCriteria) throws Exception {
        // Builds one fetch whose criteria combine the caller's criteria with branch and, for
        // "reifyBatch", cloud-target filters.
        DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "fetch");

        // limit to entries pertaining to the specified branch, if specified
        Criterion c;
        // A null branch still requires that the branch column is set, so rows without a branch
        // never appear.
        if (branch != null)
            c = new SimpleCriterion("branch", DefaultOperators.Equals, branch);
        else
            c = new NotNullCriterion("branch");

        if (origCriteria != null) {
            // The caller's AdvancedCriteria object is modified in place by having the branch
            // criterion added to it.
            origCriteria.addCriteria(c);
        } else {
            origCriteria = new AdvancedCriteria(c);
        }

        // Only for the DataSource named "reifyBatch" are rows narrowed to the configured cloud
        // target, or to any row that has a target when none is configured.
        if ("reifyBatch".equals(config.getBatchRunDS())) {
            String reifyCloudTarget = ((TestRunnerLauncher) config).getReifyCloudTarget();
            if (reifyCloudTarget != null) {
                c = new SimpleCriterion("reifyCloudTarget", DefaultOperators.Equals, reifyCloudTarget);
            } else {
                c = new NotNullCriterion("reifyCloudTarget");
            }

            origCriteria.addCriteria(c);
        }

        dsReq.setAdvancedCriteria(origCriteria);
        // Only batchStartTime is requested, as nothing else of the rows is read.
        dsReq.setOutputs(java.util.Arrays.asList(new String[]{"batchStartTime"}));
        DSResponse dsResp = dsReq.execute();

        List<?> data = dsResp.getDataList();
        List<java.util.Date> result = new ArrayList<java.util.Date>();
        for (Object dateRow: data) {
            java.util.Map<String, ?> row = (java.util.Map)dateRow;
            // Each value is cast straight to java.util.Date; a value of another type throws
            // ClassCastException.
            java.util.Date d = (java.util.Date)row.get("batchStartTime");
            result.add(d);
        }

        // sort dates in descending order.
        Collections.sort(result, Collections.<java.util.Date>reverseOrder());

        // Newest first: getSuccessorBatchStartTime relies on index - 1 being later and
        // getPredecessorBatchStartTime on index + 1 being earlier.
        return result;
    }

    /**
     * Returns null if no batch was run during the previous day.
     */
    public static java.util.Date getLastBatchFromPreviousDay(String branch) throws Exception {

        // Starts from now in the JVM default zone and moves to the last millisecond of that day
        // (23:59:59.999), as getMaximum returns 23, 59, 59 and 999.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getMaximum(Calendar.MILLISECOND));

        // Because BUILD_DATE only has a granularity of "day", we set our time to the max available time of the specified
        // day.
        String autobuildDate = config.getBuildDate();
        // A configured BUILD_DATE in yyyy-MM-dd form replaces only year, month and day, keeping
        // the end-of-day time; a value that does not parse leaves the actual date in place and
        // logs an error.
        if (autobuildDate != null) {
            try {
                // IMPORTANT: we need the format to only include day, month & year - otherwise date.parse() would throw
                // an exception because this particular SimpleDateFormat is not equipped to handle any time component!
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                // The returned Date is ignored; the fields are read from the format's calendar,
                // which parse() has set to the parsed day.
                dateFormat.parse(autobuildDate);
                Calendar specifiedCalendar = dateFormat.getCalendar();

                calendar.set(specifiedCalendar.get(Calendar.YEAR),
                             specifiedCalendar.get(Calendar.MONTH),
                             specifiedCalendar.get(Calendar.DAY_OF_MONTH)
                             );

                log.info("Using the specified BUILD_DATE of '" + autobuildDate + "' rather than actual date in " +
                         "getLastBatchFromPreviousDay()");
            } catch (ParseException e) {
                log.error("Could not parse specified BUILD_DATE of '" + autobuildDate + "'; " +
                          "using the actual date  " + calendar + " instead", e);
            }
        }

        // The offset is taken for the current instant, e.g. -28,800,000 ms in standard time or
        // -25,200,000 ms in daylight time, not for the day being computed.
        TimeZone pacificZone = TimeZone.getTimeZone("America/Los_Angeles");
        
        // note that we use the offset at this moment; if daylight savings would have taken effect on the previous day,
        // we'd have an issue, but we'd have to check to catch it anyways; keep it simple. 
        long pacificUtcOffset = pacificZone.getOffset(new java.util.Date().getTime()); 

        // offset as GMT time, then subtract 1 day to get the end of the previous day
        long startOfToday = calendar.getTime().getTime() - 86400000L - pacificUtcOffset;
        // Traced with an offset of -28,800,000 and end-of-day E: startOfToday = E - 86,400,000 +
        // 28,800,000 = E - 57,600,000, and startOfYesterday lies 24 hours earlier at E -
        // 144,000,000; the nightly offset then moves only startOfToday, e.g. 2 hours adds
        // 7,200,000 ms.
        long startOfYesterday = startOfToday - 86400000L;
        
        // now, offset by the configured nightly build hours
        startOfToday += config.getNightlyBuildOffset() * 3600.0 * 1000;
        
        // we can look up the latest builds by looking at the batch of the specified branch (if any)
        List<Date> batches = getBatchTimes(branch, /*criteria*/null);
        // Batches come newest first, so those after startOfToday are passed over, the first one
        // inside (startOfYesterday, startOfToday] is the latest in the window, and reaching one at
        // or before startOfYesterday ends the search with null.
        for (int i = 0; i < batches.size(); i++) {
            long kthBatchStartTime = batches.get(i).getTime();
            if (kthBatchStartTime <= startOfYesterday) {
                return null;
            }
            if (kthBatchStartTime > startOfYesterday && kthBatchStartTime <= startOfToday) {
                return batches.get(i);
            }
        }
        return null;
    }


    /**
     * Returns null if none found.
     */
    public static java.util.Date getLatestPassingBatchStartTime(
            java.util.Date batchStartTime, String suiteName,
            String branch, Double passRatioThreshold) throws Exception {

        // Only batches whose "<camelSuite>State" contains T or R are fetched, through an OR of two
        // "contains" criteria, newest first.
        String camelSuite = TestRunner.getSuiteNameAsCamelCase(suiteName);
        List<Criterion> stateCheck = new ArrayList<Criterion>();
        stateCheck.add(new SimpleCriterion(camelSuite+"State", "contains", "T"));
        stateCheck.add(new SimpleCriterion(camelSuite+"State", "contains", "R"));
        List<java.util.Date> batches =
            getBatchTimes(branch,
                          new AdvancedCriteria(new OrCriterion(stateCheck))
                          );

        // Returns the first batch strictly earlier than batchStartTime that also meets the
        // pass-ratio threshold, if one is given; BatchEvaluator.getPassRatio runs once per
        // candidate until one qualifies.
        for (int i = 0; i < batches.size(); i++) {
            java.util.Date kthBatchStartTime = batches.get(i);
            if (kthBatchStartTime.compareTo(batchStartTime) < 0 &&
                    (passRatioThreshold == null ||
                            BatchEvaluator.getPassRatio(
                                    kthBatchStartTime, suiteName, branch) >= passRatioThreshold)) {
                return kthBatchStartTime;
            }
        }
        return null;
    }

    /**
     * Returns null if none found.
     */
    public static java.util.Date getSuccessorBatchStartTime(java.util.Date batchStartTime, String branch) throws Exception {
        // indexOf needs an exact millisecond match; index 0 (already newest) or -1 (not found)
        // yields null, otherwise index - 1 is the next newer batch.
        List<java.util.Date> commits = getBatchTimes(branch, /*criteria*/null);
        if (commits == null)
            return null;
        int index = commits.indexOf(batchStartTime);
        if (index <= 0)
            return null;
        return commits.get(index - 1);
    }

    /**
     * Returns null if none found.
     */
    public static java.util.Date getPredecessorBatchStartTime(java.util.Date batchStartTime, String branch)
            throws Exception {
        List<java.util.Date> commits = getBatchTimes(branch, /*criteria*/null);
        if (commits == null)
            return null;
        int index = commits.indexOf(batchStartTime);
        // index + 1 is the next older batch; the oldest batch or an unknown start time yields
        // null.
        if (index < 0 || (index + 1 >= commits.size()))
            return null;
        return commits.get(index + 1);
    }

    /**
     * Looks the row up by exact batchStartTime; zero or several matches throw
     * InconsistentBatchRunTableException.
     */
    public static String getBranch(java.util.Date batchStartTime) throws Exception {
        DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "fetch");
        dsReq.setCriteria("batchStartTime", batchStartTime);
        DSResponse dsResp = dsReq.execute();
        List<?> data = dsResp.getDataList();
        if (data.size() != 1) {
            throw new InconsistentBatchRunTableException("not exactly one entry for batch " + batchStartTime);
        }

        java.util.Map<String, ?> row = (java.util.Map)data.get(0);
        return (String)row.get("branch");
    }


    /**
     * Get the building state of the given test suite at the batch with
     * starting time as batchStartTime.
     */
    public static String getState(java.util.Date batchStartTime, String suiteName) throws Exception {
        DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "fetch");
        dsReq.setCriteria("batchStartTime", batchStartTime);
        DSResponse dsResp = dsReq.execute();
        List<?> data = dsResp.getDataList();
        if (data.size() != 1) {
            throw new InconsistentBatchRunTableException("not exactly one entry for batch "
                    + batchStartTime);
        }

        java.util.Map<String, ?> row = (java.util.Map)data.get(0);
        String camelSuite = TestRunner.getSuiteNameAsCamelCase(suiteName);
        // The column name is the camel-cased suite name plus "State"; a row without that value
        // gives null.
        return (String)row.get(camelSuite+"State");
    }

    /**
     * Writes one suite's state column in the row matched by batchStartTime; unlike
     * setCurrentDateAsBatchProperty it does not enable multi-row updates.
     */
    public static void setState(java.util.Date batchStartTime, String suiteName, String newState) throws Exception {
        String camelSuite = TestRunner.getSuiteNameAsCamelCase(suiteName);
        DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "update");
        dsReq.setCriteria("batchStartTime", batchStartTime);
        dsReq.setFieldValue(camelSuite+"State", newState);
        dsReq.execute();
    }

    public static void assertState(java.util.Date batchStartTime, String suiteName, String stateValue) throws Exception {
        String actualState = getState(batchStartTime, suiteName);
        // Expecting null requires the column to be null; otherwise the strings must be equal, and
        // any mismatch throws InconsistentBatchRunTableException.
        if ((stateValue == null && actualState != null) ||
                (stateValue != null && !stateValue.equals(actualState)))
            throw new InconsistentBatchRunTableException("in batch " + batchStartTime + ", test suite " + suiteName +
                                                         " doesn't have state "+ stateValue);
    }
    
    protected static boolean isStateSuccess(Date batchStartTime, String suiteName) throws Exception {
        // The state counts as success when Utils.matchRegExp accepts it against the
        // case-insensitive pattern T|R; getState's exception for a missing or duplicate row
        // propagates.
        return Utils.matchRegExp("/T|R/i", getState(batchStartTime, suiteName));
    }

    /**
     * Every exception, including its own inconsistency exception and a ClassCastException from a
     * non-String column, is logged and turned into null, so a missing row and an empty column look
     * the same to callers.
     */
    public static String getBatchProperty(java.util.Date batchStartTime, String property) {        
        try {           
            DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "fetch");
            dsReq.setCriteria("batchStartTime", batchStartTime);
            DSResponse dsResp = dsReq.execute();
            List<?> data = dsResp.getDataList();
            if (data.size() != 1) {
                throw new InconsistentBatchRunTableException("not exactly one entry for batch "
                                                             + batchStartTime);
            }
            
            java.util.Map<String, ?> row = (java.util.Map)data.get(0);
            return (String) row.get(property);            
        } catch (Exception e) {
            log.error("encountered exception finding " + property + " property for batch " +
                      batchStartTime + ":", e);
        }
        return null;
    }
    
    /**
     * Any non-null value counts as true, which lets date-valued columns such as validated and
     * history act as flags; lookup errors are logged and give false.
     */
    public static boolean getBatchPropertyAsBoolean(java.util.Date batchStartTime, String property) {
        try {           
            DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "fetch");
            dsReq.setCriteria("batchStartTime", batchStartTime);
            DSResponse dsResp = dsReq.execute();
            List<?> data = dsResp.getDataList();
            if (data.size() != 1) {
                throw new InconsistentBatchRunTableException("not exactly one entry for batch "
                                                             + batchStartTime);
            }
            
            java.util.Map<String, ?> row = (java.util.Map)data.get(0);
            return (row.get(property) != null);
        } catch (Exception e) {
            log.error("encountered exception finding " + property + " property for batch " + batchStartTime + ":", e);
        }
        return false;
    }
    
    /**
     * Multi-row update is enabled so every row with this start time gets the current time of the
     * local clock.
     */
    public static void setCurrentDateAsBatchProperty(java.util.Date batchStartTime, String property) throws Exception { 
        DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "update");
        dsReq.setAllowMultiUpdate(true);
        dsReq.setCriteria("batchStartTime", batchStartTime);
        dsReq.setFieldValue(property, new java.util.Date());
        dsReq.execute();
    }

    public static String getAwsInstanceId(java.util.Date batchStartTime) {
        return getBatchProperty(batchStartTime, "instanceId");
    }


    /**
     * Register the AWS instance with the batch.
     */
    public static void registerAwsInstanceId(java.util.Date batchStartTime,
            String instanceId) {
        // Failures are logged and not thrown, so registration never stops the caller.
        String logMessage = "instance " + instanceId + " with batch " + batchStartTime;
        try {
            DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "update");
            dsReq.setCriteria("batchStartTime", batchStartTime);
            dsReq.setFieldValue("instanceId", instanceId);
            dsReq.execute();
            log.info("registered " + logMessage);
        } catch (Exception e) {
            log.error("failed to register " + logMessage, e);
        }
    }
    /**
     * Same log-and-continue pattern as registerAwsInstanceId, for the browserVersion column.
     */
    public static void setBrowserVersion(Date batchStartTime,
                                         String browserVersion) {

        String logMessage = "browserVersion " + browserVersion+ " for batch " + batchStartTime;
        
        
        try { 
            DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "update");
            dsReq.setCriteria("batchStartTime", batchStartTime);
            dsReq.setFieldValue("browserVersion", browserVersion);
            dsReq.execute();
            log.info("registered " + logMessage);
        } catch (Exception e) {
            log.error("failed to register " + logMessage, e);    
        }
    }
    
    /**
     * True once updateBatchStatus has stored a validated date for the batch.
     */
    public static boolean isBatchValidated(java.util.Date batchStartTime) {
        return getBatchPropertyAsBoolean(batchStartTime, "validated");
    }
    
    public static void updateBatchStatus(java.util.Date batchStartTime, String newStatus, boolean validate) {
        
        

        try { 
            DSRequest dsReq = new DSRequest(config.getBatchRunDS(), "update");
            dsReq.setCriteria("batchStartTime", batchStartTime);
            // completionStatus is first-write-wins: the current value is read by a separate fetch
            // and only an empty one is replaced, while validate=true overwrites the validated date
            // on every call.
            String oldStatus = getBatchProperty(batchStartTime, "completionStatus");
            if (oldStatus == null) {
                // only set the status if none has been recorded yet
                dsReq.setFieldValue("completionStatus", newStatus);
            }
            if (validate) {            
                dsReq.setFieldValue("validated", new java.util.Date());
            }
            dsReq.execute();
        } catch (Exception e) {
            log.error("unable to validate batch " + batchStartTime + ":", e);    
        }
    }
    
    public static void setBatchEndTime(java.util.Date batchStartTime) throws Exception {
        setCurrentDateAsBatchProperty(batchStartTime, "batchEndTime");
    }
    
    /**
     * Delegates to Utils.clipTextField with the batch-run DataSource name, so the clip applies to
     * that DataSource's field; add() and clipStorableHtml rely on it.
     */
    public static String clipTextField(String fieldName, String text) throws Exception{
        return Utils.clipTextField(config.getBatchRunDS(), fieldName, text);
    }

    public static boolean isBatchAnalyzed(java.util.Date batchStartTime) {
        // The history column holds the date set by setBatchAsAnalyzed.
        return getBatchPropertyAsBoolean(batchStartTime, "history");
    }
    
    public static void setBatchAsAnalyzed(java.util.Date batchStartTime) throws Exception {
        setCurrentDateAsBatchProperty(batchStartTime, "history");
    }

    /**
     * A suite counts as done on the first of three checks that holds: a T/R state, any recorded
     * completionStatus, or an analyzed batch; only getState can throw, the later lookups log
     * errors and report false.
     */
    public static boolean isTestSuiteDone(java.util.Date batchStartTime, String suiteName)
            throws Exception {
        // check for a finished suite state
        String state = getState(batchStartTime, suiteName);
        if (Utils.matchRegExp("/T|R/i", state)) {
            return true;
        }
        // check for any recorded completion status
        String status = getBatchProperty(batchStartTime, "completionStatus");
        if (status != null) {
            return true;
        }
        // check whether the batch has been analyzed
        return isBatchAnalyzed(batchStartTime);
    }
}
