package com.belvenix.tools;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.hibernate.HB;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.sql.SQLDataSource;
import com.belvenix.xml.XML;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the tables of SQL DataSources from their definitions and loads their test data: the
 * records of the DataSource's test data file (testFileName or dbImportFileName, else
 * test_data/&lt;ID&gt;.data beside the definition; .xml, .csv or .js), each added through the
 * DataSource. Also empties a DataSource's table.
 */
public class SQLImport {

    private static Logger log = new Logger(SQLImport.class.getName());

    /**
     * What an import does to each DataSource's table: drop it first, create it (a missing table is
     * always created), and whether only the table is made (schemaOnly) or the test data loaded too.
     */
    public static class ImportOptions {
        public boolean drop;
        public boolean create;
        public boolean schemaOnly;

        public ImportOptions(boolean drop, boolean create, boolean schemaOnly) {
            this.drop = drop;
            this.create = create;
            this.schemaOnly = schemaOnly;
        }

        public String toString() {
            return "drop=" + drop + ", create=" + create + ", schemaOnly=" + schemaOnly;
        }
    }

    /**
     * A DataSource whose import failed, with the exception it failed with. Its string form is the
     * DataSource's name.
     */
    public static class FailedDS {
        public String dsName;
        public Exception error;

        public FailedDS(String dsName, Exception error) {
            this.dsName = dsName;
            this.error = error;
        }

        public String toString() {
            return dsName;
        }
    }

    /**
     * Drops and recreates the tables of the default Hibernate configuration's mapped entities.
     */
    public static void recreateHibernateSchema() throws Exception {
        HB.schemaDropAndCreate(HB.getMetadata());
    }

    /**
     * Deletes every row of the DataSource's table and restarts its sequences. DataSources that
     * keep no table of their own are left alone.
     */
    public static void truncateTable(String dsName, ValidationContext vc) throws Exception {
        DataSource ds = vc.getType(dsName);
        if (ds == null) throw new Exception("No DataSource '" + dsName + "' to truncate");
        if (!(ds instanceof SQLDataSource)) {
            log.warn("DataSource '" + dsName + "' is not an SQL DataSource - it has no table to truncate");
            return;
        }
        ((SQLDataSource) ds).truncateStorage();
        log.info("Truncated the table of DataSource '" + dsName + "'");
    }

    /**
     * processDataSource with a context of its own.
     */
    public static boolean processDataSource(String dsName, ImportOptions opts) throws Exception {
        ValidationContext vc = new ValidationContext();
        DSRequest dsReq = new DSRequest();
        vc.setDSRequest(dsReq);
        try {
            return processDataSource(dsName, vc, null, opts);
        } finally {
            try {
                vc.freeResources();
            } finally {
                dsReq.freeAllResources();
            }
        }
    }

    /**
     * Imports one DataSource: drops its table when asked, creates it when asked or missing, then
     * (unless schemaOnly) adds the records of its test data file.
     *
     * @param out where progress lines go besides the log (may be null)
     * @return whether the DataSource was imported; false for DataSources that keep no SQL table
     */
    public static boolean processDataSource(String dsName, ValidationContext vc, PrintWriter out,
                                            ImportOptions opts) throws Exception {
        DataSource ds = vc.getType(dsName);
        if (ds == null) throw new Exception("No DataSource '" + dsName + "' is defined");
        if (!(ds instanceof SQLDataSource)) {
            report(out, "DataSource '" + dsName + "' is not an SQL DataSource - skipped");
            return false;
        }
        SQLDataSource sqlDS = (SQLDataSource) ds;

        if (opts.drop && sqlDS.storageExists()) {
            sqlDS.dropStorage();
            report(out, "Dropped table " + sqlDS.getTable().getName() + " of DataSource '" + dsName + "'");
        }
        if (opts.create || !sqlDS.storageExists()) {
            sqlDS.createStorage(false);
            report(out, "Created table " + sqlDS.getTable().getName() + " of DataSource '" + dsName + "'");
        }
        if (opts.schemaOnly) return true;

        String testFile = sqlDS.getTestFileName();
        if (testFile == null) {
            report(out, "DataSource '" + dsName + "' has no test data file - table left empty");
            return true;
        }
        List records = readTestData(testFile);
        int added = 0;
        for (Iterator i = records.iterator(); i.hasNext();) {
            Object record = i.next();
            if (!(record instanceof Map)) continue;
            DSRequest add = new DSRequest(dsName, "add");
            add.setValues(new LinkedHashMap((Map) record));
            DSResponse response = add.execute();
            if (response.getStatus() < 0) {
                throw new Exception("Adding test record " + record + " to DataSource '" + dsName + "' failed: "
                        + (response.getErrors() != null ? response.getErrors() : response.getData()));
            }
            added++;
        }
        sqlDS.restartSequences();
        report(out, "Loaded " + added + " test record(s) from " + testFile + " into DataSource '" + dsName + "'");
        return true;
    }

    /**
     * Imports each DataSource of the list. With drop set, every table is dropped first (last
     * DataSource first), then each DataSource is created and loaded in list order. With
     * deferFailures a DataSource that fails is recorded in failed and the others go on (a failure
     * to reach the database is still thrown); without, the first failure is thrown.
     */
    public static void importFirstPass(List dsList, ImportOptions opts, ValidationContext vc, PrintWriter out,
                                       List successful, List<FailedDS> failed, boolean deferFailures)
            throws Exception {
        ImportOptions perDS = opts;
        if (opts.drop) {
            List reversed = new ArrayList(dsList);
            Collections.reverse(reversed);
            for (Iterator i = reversed.iterator(); i.hasNext();) {
                String dsName = (String) i.next();
                DataSource ds = vc.getType(dsName);
                if (!(ds instanceof SQLDataSource)) continue;
                SQLDataSource sqlDS = (SQLDataSource) ds;
                try {
                    if (sqlDS.storageExists()) {
                        sqlDS.dropStorage();
                        report(out, "Dropped table " + sqlDS.getTable().getName() + " of DataSource '" + dsName + "'");
                    }
                } catch (Exception e) {
                    if (isConnectionFailure(e) || !deferFailures) throw e;
                    log.warn("Dropping the table of DataSource '" + dsName + "' failed, it is created over: " + e);
                }
            }
            perDS = new ImportOptions(false, opts.create, opts.schemaOnly);
        }
        for (Iterator i = dsList.iterator(); i.hasNext();) {
            String dsName = (String) i.next();
            try {
                if (processDataSource(dsName, vc, out, perDS)) successful.add(dsName);
            } catch (Exception e) {
                if (isConnectionFailure(e) || !deferFailures) throw e;
                log.warn("Import of DataSource '" + dsName + "' failed, to be retried: " + e);
                failed.add(new FailedDS(dsName, e));
            }
        }
    }

    /**
     * Imports the failed DataSources again, round after round while a round imports at least one
     * of them (one DataSource's data may need another's first). Tables are not dropped again.
     *
     * @return those that still fail
     */
    public static List<FailedDS> retryFailed(List<FailedDS> failed, ImportOptions opts, ValidationContext vc,
                                             List successful) throws Exception {
        ImportOptions retryOpts = new ImportOptions(false, false, opts.schemaOnly);
        List<FailedDS> remaining = new ArrayList<FailedDS>(failed);
        boolean progress = true;
        while (!remaining.isEmpty() && progress) {
            progress = false;
            List<FailedDS> next = new ArrayList<FailedDS>();
            for (FailedDS f : remaining) {
                try {
                    // a table the failed attempt left half loaded is emptied before loading again
                    DataSource ds = vc.getType(f.dsName);
                    if (ds instanceof SQLDataSource && !opts.schemaOnly && ((SQLDataSource) ds).storageExists()) {
                        ((SQLDataSource) ds).truncateStorage();
                    }
                    if (processDataSource(f.dsName, vc, null, retryOpts)) successful.add(f.dsName);
                    progress = true;
                } catch (Exception e) {
                    next.add(new FailedDS(f.dsName, e));
                }
            }
            remaining = next;
        }
        for (FailedDS f : remaining) {
            log.error("Import of DataSource '" + f.dsName + "' failed", f.error);
        }
        return remaining;
    }

    /**
     * The records of a test data file: XML records, CSV with a header line, or a JS/JSON array.
     */
    static List readTestData(String path) throws Exception {
        Object data;
        String lower = path.toLowerCase();
        if (lower.endsWith(".csv")) {
            return readCSV(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        } else if (lower.endsWith(".js") || lower.endsWith(".json")) {
            data = JSTranslater.instance().fromJS(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        } else {
            data = XML.toDSRecords(path);
        }
        return asRecordList(data);
    }

    private static List asRecordList(Object data) {
        if (data == null) return new ArrayList();
        if (data instanceof List) return (List) data;
        if (data instanceof Map) {
            Map map = (Map) data;
            // a root element wrapping one list of records
            if (map.size() == 1) {
                Object only = map.values().iterator().next();
                if (only instanceof List) return (List) only;
                if (only instanceof Map) return Collections.singletonList(only);
            }
            return Collections.singletonList(map);
        }
        throw new IllegalArgumentException("Test data is neither records nor a list of records: " + data.getClass().getName());
    }

    /**
     * CSV records: the first line names the fields; values may be double-quoted (with "" for a
     * quote), and an empty value is left out of its record.
     */
    static List readCSV(String text) {
        List<List<String>> rows = new ArrayList<List<String>>();
        List<String> row = new ArrayList<String>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '"') {
                    if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                        cell.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    cell.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                row.add(cell.toString());
                cell.setLength(0);
            } else if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
                row.add(cell.toString());
                cell.setLength(0);
                rows.add(row);
                row = new ArrayList<String>();
            } else {
                cell.append(c);
            }
        }
        if (cell.length() > 0 || !row.isEmpty()) {
            row.add(cell.toString());
            rows.add(row);
        }
        List records = new ArrayList();
        if (rows.isEmpty()) return records;
        List<String> header = rows.get(0);
        for (int r = 1; r < rows.size(); r++) {
            List<String> values = rows.get(r);
            if (values.size() == 1 && values.get(0).trim().isEmpty()) continue;
            Map record = new LinkedHashMap();
            for (int c = 0; c < header.size() && c < values.size(); c++) {
                if (values.get(c).isEmpty()) continue;
                record.put(header.get(c).trim(), values.get(c));
            }
            records.add(record);
        }
        return records;
    }

    /**
     * Whether the failure is the database being unreachable rather than one DataSource's problem
     * (SQL state class 08, connection exception).
     */
    private static boolean isConnectionFailure(Throwable t) {
        for (; t != null; t = t.getCause()) {
            if (t instanceof SQLException) {
                String state = ((SQLException) t).getSQLState();
                if (state != null && state.startsWith("08")) return true;
            }
        }
        return false;
    }

    private static void report(PrintWriter out, String message) {
        log.info(message);
        if (out != null) {
            out.println(message);
            out.flush();
        }
    }
}
