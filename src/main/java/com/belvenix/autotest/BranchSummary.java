package com.belvenix.autotest;

import com.belvenix.log.Logger;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The nightly status of one branch, as the nightly build status mail shows it: the branch's last
 * batch of the previous day, its completion status, and the pass ratio of each of its suites
 * against the ratio the branch must reach. It is worked out when created, from the batch-run and
 * test-result DataSources, the same way BatchEvaluator decides the branch's health.
 */
public class BranchSummary {

    private static Logger log = new Logger(BranchSummary.class.getName());

    private String branch;
    private String version;
    private double passRatio;

    private Date batchStartTime;
    private String completionStatus;
    private List<Map<String, Object>> suites = new ArrayList<Map<String, Object>>();
    private String error;

    public BranchSummary(String branch, String version, double passRatio) {
        this.branch = branch;
        this.version = version;
        this.passRatio = passRatio;
        try {
            batchStartTime = BatchRunDao.getLastBatchFromPreviousDay(branch);
            if (batchStartTime == null) return;
            completionStatus = BatchRunDao.getBatchProperty(batchStartTime, "completionStatus");
            DecimalFormat percent = new DecimalFormat("0.0%");
            List<String> showcases = ShowcaseSpecifier.getValidShowcases(branch, batchStartTime);
            for (String showcase : showcases) {
                double ratio = BatchEvaluator.getPassRatio(batchStartTime, showcase, branch);
                Map<String, Object> suite = new LinkedHashMap<String, Object>();
                suite.put("name", ShowcaseSpecifier.getPrintableShowcaseDescription(showcase));
                suite.put("passRatio", Double.valueOf(ratio));
                suite.put("percent", percent.format(ratio));
                suite.put("passed", Boolean.valueOf(ratio >= passRatio));
                suites.add(suite);
            }
        } catch (Exception e) {
            log.error("unable to summarize branch " + branch, e);
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    public String getBranch() {
        return branch;
    }

    public String getVersion() {
        return version;
    }

    /** The pass ratio each suite of the branch must reach. */
    public double getPassRatio() {
        return passRatio;
    }

    public String getRequiredPercent() {
        return new DecimalFormat("0%").format(passRatio);
    }

    /** The start of the branch's last batch of the previous day; null when it had none. */
    public Date getBatchStartTime() {
        return batchStartTime;
    }

    public String getBatchTime() {
        return batchStartTime == null ? null :
               new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(batchStartTime);
    }

    public String getCompletionStatus() {
        return completionStatus;
    }

    /** One map per suite: name, passRatio, percent and passed. */
    public List<Map<String, Object>> getSuites() {
        return suites;
    }

    /** True when the batch completed successfully and every suite reached the pass ratio. */
    public boolean isHealthy() {
        if (batchStartTime == null || error != null || !"success".equals(completionStatus))
            return false;
        for (Map<String, Object> suite : suites) {
            if (!((Boolean) suite.get("passed")).booleanValue()) return false;
        }
        return true;
    }

    /** A one-line verdict: no batch, the failed completion status, the failing suites, or OK. */
    public String getStatus() {
        if (error != null) return "unknown (" + error + ")";
        if (batchStartTime == null) return "no batch yesterday";
        if (!"success".equals(completionStatus))
            return "batch failed" + (completionStatus != null ? " (" + completionStatus + ")" : "");
        StringBuilder failing = new StringBuilder();
        for (Map<String, Object> suite : suites) {
            if (((Boolean) suite.get("passed")).booleanValue()) continue;
            if (failing.length() > 0) failing.append(", ");
            failing.append(suite.get("name")).append(" ").append(suite.get("percent"));
        }
        return failing.length() > 0 ? "below " + getRequiredPercent() + ": " + failing : "OK";
    }
}
