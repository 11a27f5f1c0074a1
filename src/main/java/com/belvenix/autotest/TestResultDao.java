/*
 * Stores and reads automated test results through the data source that the shared config names.
 * add turns one TestResult into a row, attaches a screenshot stream when an image file is set, and
 * runs an "add" request. getLastBatchesTime lists batch start times, and getTestsForBatch loads
 * every result of one batch. Both fetches filter by branch, and by showcase only when log parsing
 * is on, matching what add writes.
 */
package com.belvenix.autotest;

import com.belvenix.autotest.model.TestResult;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.log.Logger;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestResultDao extends ConfiguredBase {

    private static Logger log = new Logger(TestResultDao.class.getName());

    public static void add(TestResult tr) {
        DSRequest dsReq = new DSRequest(config.getTestResultDS(), "add");
        Map<String, Object> rows = new java.util.HashMap<String, Object>();
        rows.put("testFile", tr.getTestFile());
        rows.put("batchStartTime", tr.getBatchStartTime());
        rows.put("startTime", tr.getStartTime());
        rows.put("endTime", tr.getEndTime());
        rows.put("description", tr.getDescription());
        rows.put("result", tr.getResult());
        rows.put("branch", tr.getBranch());
        rows.put("testNumber", tr.getTestNumber());
        // Details and messages are kept only for results other than "success", compared
        // case-insensitively; a null result takes this branch too, because the call is made on the
        // literal.
        if (!"success".equalsIgnoreCase(tr.getResult())) {
            rows.put("details", tr.getDetails());
            rows.put("messages", tr.getMessages());
        }
        // The showcase column is written only when log parsing is enabled; the fetches filter by
        // showcase under the same condition.
        if (config.canParseLog()) {
            rows.put("showcase", tr.getShowcase());
        }
        try {
            InputStream stream = null;
            File imageFile = tr.getImageFile() != null ? new File(tr.getImageFile()) : null;
            if (imageFile != null) {
                stream = new FileInputStream(imageFile);
                // The stored capture name comes from the test file with its suffix swapped, so
                // "login.rctest.html" becomes "login.png". The File object still points at the
                // original image path, which is what gets read and then deleted.
                tr.setImageFile(tr.getTestFile().replaceAll("\\.rctest.html$", ".png"));
                rows.put("capture_filename", tr.getImageFile());
                rows.put("capture_filesize", tr.getImageSize());
                rows.put("capture", stream);
            }

            dsReq.setValues(rows);
            dsReq.forceInvalidateCache(true);
            try {
                dsReq.execute();
            } finally {
                // The stream is closed and the image file deleted once execute finishes, whether
                // or not it throws.
                if (imageFile != null) {
                    // The stream is non-null here, because it is opened exactly when imageFile is
                    // non-null.
                    stream.close();
                    imageFile.delete();
                }
            }
        } catch (Exception e) {
            // Every failure, including a missing image file, is logged and swallowed, so callers
            // of add never see an exception.
            log.error("encountered exception trying to add test result for test " + tr.getTestFile() + " #" + tr.getTestNumber() + ": ", e);
        }
    }

    /**
     * Reads one start time from each row of the "batchTimes" fetch operation and lets exceptions
     * propagate to the caller.
     */
    public static List<java.util.Date> getLastBatchesTime(String showcase, String branch) throws Exception {
        DSRequest dsReq = new DSRequest(config.getTestResultDS(), "fetch");
        dsReq.setOperationId("batchTimes");
        java.util.Map criteria = new java.util.HashMap();
        criteria.put("branch", branch);
        if (config.canParseLog()) {
            criteria.put("showcase", showcase);
        }
        dsReq.setCriteria(criteria);
        DSResponse dsResp = dsReq.execute();
        List<?> data = dsResp.getDataList();
        List<java.util.Date> result = new ArrayList<java.util.Date>();
        for (Object dateRow : data) {
            java.util.Map<String, ?> row = (java.util.Map<String, ?>) dateRow;
            java.util.Date d = (java.util.Date)row.get("batchStartTime");
            result.add(d);
        }
        // The reverse ordering puts the newest batch first, so index 0 is the latest run.
        Collections.sort(result, Collections.reverseOrder());
        return result;
    }

    /**
     * Each returned record map is wrapped in a TestResult in the order the data source returns
     * them, and an empty fetch yields an empty list.
     */
    public static List<TestResult> getTestsForBatch(java.util.Date date, String showcase, String branch) throws Exception {
        DSRequest dsReq = new DSRequest(config.getTestResultDS(), "fetch");
        java.util.Map criteria = new java.util.HashMap();
        criteria.put("batchStartTime", date);
        criteria.put("branch", branch);
        if (config.canParseLog()) {
            criteria.put("showcase", showcase);
        }
        dsReq.setCriteria(criteria);
        List<?> data = dsReq.execute().getDataList();
        List<TestResult> result = new ArrayList<TestResult>();
        for (Object record : data) {
            result.add(new TestResult((java.util.Map)record));
        }
        return result;
    }
}
