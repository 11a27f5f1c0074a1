package com.belvenix.sql;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;

import javax.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.list.SetUniqueList;

/**
 * Tracks, per worker key or the global key, which databases a test run must restore, and keeps one
 * baseline snapshot with its schema fingerprint per dbName.
 */
public class DBSnapshotRegistry {
    
    public static class Snapshot {
        public boolean running = false;
        public String testURL = null;
        public long startedAt = 0;
        public String savedDefaultDatabase = null;

        // list of databases to restore
        public List<String> restoreDBList = Collections.synchronizedList(SetUniqueList.setUniqueList(new ArrayList<>()));

        // snapshot files to restore
        public List<String> dbSnapshotFileList = Collections.synchronizedList(SetUniqueList.setUniqueList(new ArrayList<>()));
    }
    
    /**
     * Holds one state per key, "global" or "w" plus the worker ID, created lazily.
     */
    private static final Map<String, Snapshot> stateByKey = new ConcurrentHashMap<>();

    public static final String GLOBAL_KEY = "global";
    // session attribute holding a parallel worker's schema ID
    private static final String SESSION_WORKER_ID_ATTR = "_testWorkerSchemaId";

    /**
     * Any failure, or a lack of request, session or worker ID, falls back to the global key, so
     * this method never throws.
     */
    public static String currentKey() {
        if (!SQLConnectionManager.parallelWorkersActive()) return GLOBAL_KEY;
        try {
            RequestContext ctx = RequestContext.getThreadLocal();
            if (ctx == null || ctx.request == null) return GLOBAL_KEY;
            HttpSession session = ctx.request.getSession(false);
            Object workerId = session == null ? null : session.getAttribute(SESSION_WORKER_ID_ATTR);
            if (workerId == null) {
                // resolving the default database may stamp the worker ID on the session
                SQLConnectionManager.resolveDbName(Config.getGlobal().getString("sql.defaultDatabase"));
                // The session is fetched again because resolving the default database may have
                // created it.
                session = ctx.request.getSession(false);
                workerId = session == null ? null : session.getAttribute(SESSION_WORKER_ID_ATTR);
            }
            if (workerId == null) return GLOBAL_KEY;
            return "w" + workerId;
        } catch (Exception e) {
            return GLOBAL_KEY;
        }
    }
    
    public static Snapshot currentState() {
        return stateByKey.computeIfAbsent(currentKey(), k -> new Snapshot());
    }

    public static Snapshot globalState() {
        return stateByKey.computeIfAbsent(GLOBAL_KEY, k -> new Snapshot());
    }

    /**
     * Example: a registered "app_W3" gives "w3". Unregistered names, or names that do not match
     * the pattern, map to global.
     */
    public static String keyForDbName(String dbName) {
        if (dbName == null) return GLOBAL_KEY;

        // only registered worker dbNames get a worker key
        if (!SQLConnectionManager.isRegisteredWorkerDbName(dbName)) return GLOBAL_KEY;

        Matcher m = WORKER_DB_PATTERN.matcher(dbName);
        if (m.matches()) {
            return "w" + m.group(1);
        }
        return GLOBAL_KEY;
    }

    /**
     * Captures the trailing digits after "_W", which are used as the worker ID.
     */
    private static final Pattern WORKER_DB_PATTERN = Pattern.compile(".*_W(\\d+)$");
    
    /**
     * One dbName's baseline: the snapshot file, with the schema fingerprint and table state
     * read when it was taken.
     */
    public static class Baseline {
        public final String dbName;
        public final String file;
        public final java.util.Map<String, String> fingerprintRows;
        public final java.util.Map<String, String> tableStateRows;
        public final long takenAt = System.currentTimeMillis();

        Baseline(String dbName, String file, java.util.Map<String, String> fingerprintRows,
                 java.util.Map<String, String> tableStateRows) {
            this.dbName = dbName;
            this.file = file;
            this.fingerprintRows = fingerprintRows;
            this.tableStateRows = tableStateRows;
        }
    }

    private static final Logger log = new Logger(DBSnapshotRegistry.class.getName());

    /** dbName -> its current baseline */
    private static final Map<String, Baseline> baselines = new ConcurrentHashMap<>();
    /**
     * Guarded by the class lock; it is changed only in the synchronized takeBaseline method.
     */
    private static int baselineDumpCount = 0;

    /** dbName -> the reason its baseline could not be taken */
    private static final Map<String, String> failedBaselines = new ConcurrentHashMap<>();

    /** the dbName's current baseline, or null when there is none */
    public static Baseline getBaseline(String dbName) {
        return dbName == null ? null : baselines.get(dbName);
    }

    /** number of baseline dumps taken */
    public static synchronized int getBaselineDumpCount() {
        return baselineDumpCount;
    }

    /**
     * The dbName's baseline, taken now when there is none or its file is missing.
     */
    public static synchronized Baseline ensureBaseline(String dbName) throws Exception {
        return ensureBaseline(dbName, true);
    }

    /**
     * {@link #ensureBaseline(String)} with control over retrying after an earlier failure.
     * Without retry, an earlier failure throws {@link BaselineUnavailableException} and takes
     * no dump.
     */
    public static synchronized Baseline ensureBaseline(String dbName, boolean retryAfterFailure)
            throws Exception {
        Baseline b = baselines.get(dbName);
        // A baseline whose dump file has been deleted counts as missing and is taken again.
        if (b != null && new java.io.File(b.file).exists()) return b;
        String failed = failedBaselines.get(dbName);
        if (failed != null && !retryAfterFailure) {
            throw new BaselineUnavailableException(dbName, failed);
        }
        try {
            b = takeBaseline(dbName, b == null ? "first use" : "baseline file missing");
            failedBaselines.remove(dbName);
            return b;
        } catch (Exception e) {
            // The first line of this message becomes the reason text in
            // BaselineUnavailableException.
            failedBaselines.put(dbName, e.getMessage() == null ? e.toString() : e.getMessage());
            throw e;
        }
    }

    /** no baseline is available and an earlier attempt already failed -- costs no dump */
    public static class BaselineUnavailableException extends Exception {
        BaselineUnavailableException(String dbName, String reason) {
            // Only the first line of the reason is kept, so a multi-line stack message stays
            // short.
            super("no baseline for " + dbName + " (an earlier attempt failed: "
                + reason.split("\n")[0] + ")");
        }
    }

    /**
     * Bring the baseline's recorded table state back into agreement with the database after a
     * restore. This rewrites the record, not the database. The state is re-read live for the
     * given tables, or for all tables when none are given; a table no longer present is dropped
     * from the record.
     */
    public static synchronized void noteTablesRestored(String dbName,
            java.util.Collection<String> tables) {
        Baseline b = baselines.get(dbName);
        if (b == null || b.tableStateRows == null) return;
        try {
            java.util.Map<String, String> now =
                SQLDriver.instance(dbName).getTableStateRows();
            if (now == null) return;
            if (tables == null) {
                // A null table list means a full restore, so the whole record is replaced with the
                // live state.
                b.tableStateRows.clear();
                b.tableStateRows.putAll(now);
                return;
            }
            for (String t : tables) {
                String state = now.get(t);
                if (state == null) b.tableStateRows.remove(t);
                else b.tableStateRows.put(t, state);
            }
        } catch (Exception e) {
            log.warn("could not record the restored table state of " + dbName
                + "; the next restore plan will name the same tables again: " + e.getMessage());
        }
    }

    /**
     * Drop the baseline record and any earlier failure, so the next use of this dbName takes
     * a fresh baseline.
     */
    public static synchronized void forgetBaseline(String dbName) {
        if (dbName == null) return;
        baselines.remove(dbName);
        failedBaselines.remove(dbName);
    }

    /** dump the dbName now and make that snapshot its baseline */
    private static synchronized Baseline takeBaseline(String dbName, String why) throws Exception {
        // If the dump throws, nothing is recorded here. ensureBaseline then records the failure.
        String file = SQLDriver.createSnapshot(dbName);

        java.util.Map<String, String> rows = null;
        java.util.Map<String, String> tableState = null;
        try {
            SQLDriver driver = SQLDriver.instance(dbName);
            rows = driver.getSchemaFingerprintRows();
            tableState = driver.getTableStateRows();
        } catch (Exception e) {
            // an unavailable fingerprint does not fail the snapshot -- the dump above already
            // succeeded -- but without it drift cannot be detected
            log.warn("baseline of " + dbName + ": schema fingerprint unavailable, drift will not be"
                + " detected and every restore will be a full one: " + e.getMessage());
        }

        Baseline b = new Baseline(dbName, file, rows, tableState);
        baselines.put(dbName, b);
        // Counts every dump, including re-baselines, not the number of distinct databases.
        baselineDumpCount++;
        log.info("autotest baseline snapshot of " + dbName + " taken (" + why + "): " + file
            + (rows == null ? "" : ", " + rows.size() + " columns fingerprinted"));
        return b;
    }

    /**
     * Add the dbName to the state's restore list and its baseline file to the state's snapshot
     * file list.
     */
    public static void markForRestore(Snapshot state, String dbName, boolean rebaselineIfNew)
            throws Exception {
        if (state == null || dbName == null) return;
        // a dbName not yet marked is re-baselined now when asked, otherwise the existing
        // baseline is used (taken if missing)
        boolean alreadyMarked = state.restoreDBList.contains(dbName);
        // Only the first mark of a dbName in this state can force a fresh dump. Later marks reuse
        // the existing baseline, so one test triggers at most one re-dump per database.
        Baseline b = rebaselineIfNew && !alreadyMarked
            ? takeBaseline(dbName, "state deliberately changed by test code")
            : ensureBaseline(dbName);
        if (!alreadyMarked) state.restoreDBList.add(dbName);
        // Checked separately because two dbNames may share a file, or a re-baseline may produce a
        // new one.
        if (state.dbSnapshotFileList != null && !state.dbSnapshotFileList.contains(b.file)) {
            state.dbSnapshotFileList.add(b.file);
        }
    }

    /**
     * Re-take the baseline of every fingerprinted dbName whose live schema differs from it.
     */
    public static synchronized void refreshBaselines(String pageDbName) {
        // with parallel workers, refresh only the dbName the page runs against
        boolean parallel = SQLConnectionManager.parallelWorkersActive();
        String pageKey = currentKey();
        // Iterates over a copy, since takeBaseline replaces entries during the loop.
        for (Baseline b : new ArrayList<>(baselines.values())) {
            if (b.fingerprintRows == null) continue;
            if (parallel && !b.dbName.equals(pageDbName)) continue;

            // skip baselines belonging to another key whose state is running
            String key = keyForDbName(b.dbName);
            // Re-taking the baseline now would overwrite the baseline that a running test on the
            // other key will restore to.
            if (!key.equals(pageKey) && stateForKey(key).running) continue;

            try {
                List<String> diff = schemaDiff(b);
                if (diff.isEmpty()) continue;
                log.info("schema of " + b.dbName + " changed outside a test page ("
                    + summarize(diff) + "); re-taking its baseline");
                takeBaseline(b.dbName, "schema changed outside a test page");
            } catch (Exception e) {
                log.warn("could not refresh the baseline of " + b.dbName, e);
            }
        }
    }

    /**
     * Log an error for each dbName in the restore list whose schema differs from its baseline.
     * Only structure is compared. Reports, never fails.
     */
    public static void logSchemaDrift(List<String> restoreDBList, String testURL) {
        if (restoreDBList == null) return;
        for (String dbName : new ArrayList<>(restoreDBList)) {
            Baseline b = baselines.get(dbName);
            if (b == null || b.fingerprintRows == null) continue;
            try {
                List<String> diff = schemaDiff(b);
                if (diff.isEmpty()) continue;
                log.error("test page " + testURL + " altered the schema of " + dbName + " -- restoring"
                    + " the baseline undoes it, but the mapping or code responsible should be fixed: "
                    + summarize(diff));
            } catch (Exception e) {
                log.warn("could not check " + dbName + " for schema drift", e);
            }
        }
    }

    /**
     * The set of tables whose state differs from the dbName's baseline, including tables
     * present now and not at the baseline, and tables named by a schema difference.
     *
     * @return the tables to restore, or null when there is no table state to compare
     */
    public static Set<String> restoreTablePlan(String dbName) throws Exception {
        Baseline b = baselines.get(dbName);
        if (b == null || b.tableStateRows == null) return null;
        SQLDriver driver = SQLDriver.instance(dbName);
        java.util.Map<String, String> now = driver.getTableStateRows();
        if (now == null) return null;
        Set<String> plan = new TreeSet<>();
        for (java.util.Map.Entry<String, String> e : b.tableStateRows.entrySet()) {
            // A table missing from the live state gives null, which is not equal, so dropped
            // tables are also planned.
            if (!e.getValue().equals(now.get(e.getKey()))) plan.add(e.getKey());
        }
        for (String t : now.keySet()) {
            if (!b.tableStateRows.containsKey(t)) plan.add(t);
        }

        // tables whose schema changed: the table name precedes the first '.'
        for (String line : schemaDiff(b)) {
            int dot = line.indexOf('.');
            // A dot at position 0 or no dot at all adds nothing.
            if (dot > 0) plan.add(line.substring(0, dot));
        }
        return plan;
    }

    /** one line per schema artifact that differs between the dbName's baseline and the database now */
    public static List<String> schemaDiff(Baseline b) throws Exception {
        List<String> diff = new ArrayList<>();
        java.util.Map<String, String> live = SQLDriver.instance(b.dbName).getSchemaFingerprintRows();
        // With no fingerprint on either side the result is an empty diff, which callers read as
        // "no drift".
        if (live == null || b.fingerprintRows == null) return diff;

        for (java.util.Map.Entry<String, String> e : b.fingerprintRows.entrySet()) {
            String now = live.get(e.getKey());
            if (now == null) diff.add(e.getKey() + " dropped (was " + e.getValue() + ")");
            else if (!now.equals(e.getValue())) diff.add(e.getKey() + ": " + e.getValue() + " -> " + now);
        }
        for (java.util.Map.Entry<String, String> e : live.entrySet()) {
            if (!b.fingerprintRows.containsKey(e.getKey())) diff.add(e.getKey() + " added (" + e.getValue() + ")");
        }
        return diff;
    }

    private static String summarize(List<String> diff) {
        final int max = 10;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < diff.size() && i < max; i++) {
            if (i > 0) sb.append("; ");
            sb.append(diff.get(i));
        }
        // Example: 14 differences print the first 10, then " and 4 more".
        if (diff.size() > max) sb.append(" and " + (diff.size() - max) + " more");
        return sb.toString();
    }

    public static Snapshot stateForKey(String key) {
        return stateByKey.computeIfAbsent(key == null ? GLOBAL_KEY : key, k -> new Snapshot());
    }
    
}
