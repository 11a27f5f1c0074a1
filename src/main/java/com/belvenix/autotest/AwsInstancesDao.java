/*
 * Reads and writes the awsInstances table, whose rows bind a VPN key ordinal to an EC2 instance id
 * and the start time of the batch that instance runs. AwsHelper adds a row for each launch and
 * reads rows older than the lifespan limit as zombies. It also passes the live EC2 instances to
 * getKeyOrdinal, which removes rows for instances that are gone, validates the commit records of
 * their batches and returns the lowest unbound key. Branch and successor lookups go through
 * BatchRunDao, and validation goes through TestRunner.
 */
package com.belvenix.autotest;

import com.amazonaws.services.ec2.model.Instance;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Data Access Object (DAO) class for the awsInstances table, which allows
 * inserting selecting and deleting cloud server instances information.
 *
 */
public class AwsInstancesDao
{
    /**
     * Keys are numbered from 1 up to this value; 0 is reserved to mean that no key is free.
     */
    private static final int NUMBER_OF_VPN_KEYS = 5;
    private static Logger log =
        new Logger(AwsInstancesDao.class.getName());
    private static String tmpDir = (System.getenv( "TMP_DIR") != null) ? System.getenv("TMP_DIR") : "/tmp";

    /**
     * A failure is logged and rethrown as RuntimeException, so AwsHelper.launchNewInstance can
     * terminate the instance whose key couldn't be recorded.
     */
    public static void registerKeyOrdinalWithInstance(int keyOrdinal,
                                                    String instanceId,
                                                    Date batchStartTime)
    {
        String logMessage = "instance " + instanceId + " with VPN key ordinal " + keyOrdinal;
        try {
            DSRequest dsReq = new DSRequest("awsInstances", "add");
            Map<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put("vpnKeyOrdinal", keyOrdinal);
            dataMap.put("instanceId", instanceId);
            dataMap.put("batchStartTime", batchStartTime);
            dsReq.setValues(dataMap);
            dsReq.execute();
            log.info("registered " + logMessage);
        } catch (Exception e) {
            log.error("failed to register " + logMessage, e);
            throw new RuntimeException("failed to register " + logMessage, e);
        }
    }

    /*
     * Use the live AWS EC2 instances to find a free key ordinal.
     */
    public static int getKeyOrdinal(List<Instance> liveInstances) {
        try {
            DSRequest dsReq = new DSRequest("awsInstances", "fetch");
            List<?> data = dsReq.execute().getDataList();
            // Holds boxed Integers, so the contains check at the end matches the autoboxed loop
            // counter.
            Set results = new HashSet();
            List<Date> deletedRows = new ArrayList<Date>();
            for (Object object : data) {
                Map<String,?> row = (Map)object;
                int vpnKeyOrdinal = ((Number)row.get("vpnKeyOrdinal")).intValue();
                Date batchStartTime = (Date)row.get("batchStartTime");
                String instanceId = (String)row.get("instanceId");
                boolean isKeyUsed = false;
                for (Instance liveInstance : liveInstances) {
                    String liveInstanceId = liveInstance.getInstanceId();
                    if (liveInstanceId.equals(instanceId)) {
                        results.add(vpnKeyOrdinal);
                        isKeyUsed = true;
                    } 
                }
                if (!isKeyUsed) {
                    // validation of the batch record is left to a separate
                    // loop, below
                    deletedRows.add(batchStartTime);
                    dsReq = new DSRequest("awsInstances", "remove");
                    dsReq.setCriteria("vpnKeyOrdinal", vpnKeyOrdinal);
                    dsReq.execute();
                }
            }
            log.info("beginning failsafe check of " + deletedRows.size() + 
            " deleted AWS Instance rows");
            // validate the commit records of batches whose instances are gone
            Collections.sort(deletedRows);
            for (Date batchStartTime : deletedRows) {
                String branch = BatchRunDao.getBranch(batchStartTime);
                log.info("checking batch " + batchStartTime);
                // only bother checking if there aren't older batches still
                // running on this branch
                if (!areAnyOlderBatchesAliveForBranch(batchStartTime, branch)) {
                    log.info("there are no batches older than " + batchStartTime +
                    " so calling validate");
                    TestRunner.validateCommitRecord(batchStartTime, branch);
                    // also validate the following batches that have an instance
                    // registered but no awsInstances record
                    Date successorBatchTime = BatchRunDao.getSuccessorBatchStartTime(
                        batchStartTime, branch);
                    // Walks forward through later batches on the branch that had an instance
                    // recorded but no longer have an awsInstances row, validating each in turn. It
                    // stops at the first batch that is still running or never got an instance.
                    while ((successorBatchTime != null) && 
                    (AwsInstancesDao.getAwsInstanceId(successorBatchTime) == null) &&
                    (BatchRunDao.getAwsInstanceId(successorBatchTime) != null))
                    {
                        log.info("calling forward validate for batch " + successorBatchTime);
                        TestRunner.validateCommitRecord(successorBatchTime, branch);
                        successorBatchTime = BatchRunDao.getSuccessorBatchStartTime(
                            successorBatchTime, branch);
                    }
                }
            }
            log.info("completed failsafe check of deleted AWS Instance rows");
            
            // The lowest free ordinal wins; only keys seen on rows with live instances count as
            // used.
            for (int i = 1; i <= NUMBER_OF_VPN_KEYS; i++) {
                if (!results.contains(i)) {
                    return i;
                }
            }
        } catch (Exception e) {
            log.error("exception thrown while searching for a valid VPN key ordinal", e);
        }
        return 0;
    }

    /**
     * A row is a zombie when the time since its batch start, in milliseconds, exceeds the
     * configured maximum lifespan, compared directly. Example: a batch started 90 minutes ago
     * gives 5,400,000 ms, and integer division gives lifespanMinutes 90. On an exception, the
     * zombies found so far are returned. TestRunner's configuration must be set before this is
     * called.
     */
    public static List<AwsHelper.ZombieProperties> getZombieInstances() {
        TestRunnerConfiguration config = TestRunner.getConfiguration();
        List<AwsHelper.ZombieProperties> zombies =
            new ArrayList<AwsHelper.ZombieProperties>();
        try {
            DSRequest dsReq = new DSRequest("awsInstances", "fetch");
            List<?> data = dsReq.execute().getDataList();
            for (Object object : data) {
                Map<String,?> row = (Map)object;
                Date batchStartTime = (Date)row.get("batchStartTime");
                String instanceId = (String)row.get("instanceId");
                long lifespan = (new Date()).getTime() - batchStartTime.getTime();
                if (lifespan > config.getAwsMaximumLifespan()) {
                    AwsHelper.ZombieProperties properties = new AwsHelper.ZombieProperties();
                    properties.instanceId = instanceId;
                    properties.batchStartTime = batchStartTime;
                    properties.lifespanMinutes = lifespan / (60 * 1000);
                    zombies.add(properties);
                }
            }
        } catch (Exception e) {
            log.error("exception thrown while searching for zombie AWS servers", e);
        }
        return zombies;
    }

    /**
     * Returns null when the batch has no row, when more than one row matches, or on any error.
     */
    public static String getAwsInstanceId(Date batchStartTime) {
        try {
            DSRequest dsReq = new DSRequest("awsInstances", "fetch");
            dsReq.setCriteria("batchStartTime", batchStartTime);
            DSResponse dsResp = dsReq.execute();
            List<?> data = dsResp.getDataList();
            if (data.size() != 1) {
                return null;
            }
            Map<String,?> row = (Map)data.get(0);
            return (String)row.get("instanceId");
        } catch (Exception e) {
            log.error("encountered exception finding AWS instance for batch " + 
                      batchStartTime + ":", e);
            // swallow the exception
            return null;
        }
    }

    /**
     * Scans every row and looks up each row's branch through BatchRunDao. Errors are logged and
     * give false, which lets validation go ahead.
     */
    public static boolean areAnyOlderBatchesAliveForBranch(
        Date batchStartTime, String branch)
    {
        try {
            DSRequest dsReq = new DSRequest("awsInstances", "fetch");
            List<?> data = dsReq.execute().getDataList();
            for (Object object : data) {
                Map<String,?> row = (Map)object;
                Date rowBatchTime = (Date)row.get("batchStartTime");
                if (branch.equals(BatchRunDao.getBranch(rowBatchTime)) &&
                (rowBatchTime.getTime() < batchStartTime.getTime()))
                {
                    return true;
                }
            }
        } catch (Exception e) {
            log.error("encounered exception finding AWS instance for batch " + 
                      batchStartTime + ":", e);
            // swallow the exception
        }
        return false;
    }
}
