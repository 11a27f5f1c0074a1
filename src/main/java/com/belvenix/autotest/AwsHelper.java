/*
 * Launches EC2 test-runner instances, each bound to a numbered VPN key, and cleans up instances
 * that have outlived their allowed lifespan. launchAwsServer first loads credentials and image
 * settings from the properties file into static fields. It then calls getFreeAwsVpnKeyOrdinal,
 * which terminates overdue instances, lists the live instances running the configured images and
 * asks AwsInstancesDao for the lowest unbound key. A key above zero leads to launchNewInstance,
 * which starts one instance, stores the key binding and records the instance id on the batch. The
 * static settings must be loaded before any EC2 client is built, because newEc2Client reads the
 * stored credentials.
 */
package com.belvenix.autotest;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceState;
import com.amazonaws.services.ec2.model.InstanceStateChange;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.RunInstancesResult;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.amazonaws.services.ec2.model.TerminateInstancesResult;
import com.belvenix.base.Config;
import com.belvenix.base.ISCInit;
import com.belvenix.log.Logger;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * AWS Instance Lifecycle note. AWS instances might outlive their usefulness.
 * To prevent this, the following measures are taken:
 * - The max lifespan for a instance is established in the TestRunnerConfiguration
 * - The getFreeAwsVpnKeyOrdinal() method in this class is called each time a new
 *   instance is launched.  This function checks for and terminates instances that
 *   have outlived their usefulness.  It also removes rows from the awsInstances
 *   table whose instances are no longer alive.
 */

public class AwsHelper {
    private static Logger log = new Logger(AwsHelper.class.getName());
    /**
     * Base directory for the killed-instance marker files, which killOldInstance writes under its
     * awslogs subdirectory; it falls back to a fixed default when TMP_DIR is unset.
     */
    private static String tmpDir = (System.getenv( "TMP_DIR") != null) ? System.getenv("TMP_DIR") : "/tmp";
    /**
     * Pause, passed to Utils.sleep, that launchAwsServer takes between passes after an EC2
     * exception.
     */
    private static final int EC2_API_RETRY_DELAY = 5000;
    /**
     * Pause taken just before the launch call, after the zombie cleanup and key search have
     * already made their own EC2 calls.
     */
    private static final int EC2_API_COMMAND_DELAY = 1000;
    /**
     * Read once at class load; the same path appears in the not-found error messages of
     * launchAwsServer and main.
     */
    private static final String AWS_CREDENTIALS_FILE = Config.getGlobal().getString(
        "autotest.aws.credentialsFile", "/home/autotest/AWS/AwsCredentials.properties");
    /**
     * These five fields are filled only by loadAmazonWebServicesConfiguration and stay null until
     * it runs, so every EC2 path depends on that call coming first.
     */
    private static String securityGroupIds;
    private static String machineInstanceType;
    private static String amazonMachineImageId;
    /**
     * Optional: when it is absent, getLiveInstances filters on the current image only.
     */
    private static String deprecatedAMImageId;
    private static AWSCredentials credentials;

    /**
     * Carries one overdue awsInstances row from AwsInstancesDao.getZombieInstances to
     * killOldInstance; lifespanMinutes is used only in the marker file text.
     */
    protected static class ZombieProperties {
        public String instanceId;
        public Date batchStartTime;
        public long lifespanMinutes;
    }

    /**
     * Reads the credentials properties file and overwrites all five static settings on each call,
     * so each launch sees the file as it is at that moment. A missing or unreadable file surfaces
     * as ConfigurationException, which both callers log as not found.
     */
    private static void loadAmazonWebServicesConfiguration()
    throws org.apache.commons.configuration.ConfigurationException {
        PropertiesConfiguration config = new PropertiesConfiguration();
        config.load(AWS_CREDENTIALS_FILE);
        String accessKey = (String) config.getProperty("accessKey");
        String secretKey = (String) config.getProperty("secretKey");
        credentials = new BasicAWSCredentials(accessKey, secretKey);
        securityGroupIds            = (String) config.getProperty("securityGroupIds");
        machineInstanceType     = (String) config.getProperty("machineInstanceType");
        amazonMachineImageId        = (String) config.getProperty("amazonMachineImageId");
        deprecatedAMImageId     = (String) config.getProperty("deprecatedAMImageId");
    }

    /**
     * The EC2 client, at the endpoint of the "autotest.aws.ec2Endpoint" setting when one is set
     * (in the region of "autotest.aws.region", default us-east-1).
     */
    private static AmazonEC2 newEc2Client() {
        // A fresh client is built on each call, so the zombie cleanup and the launch step each use
        // their own client.
        AmazonEC2ClientBuilder builder = AmazonEC2ClientBuilder.standard()
            .withCredentials(new AWSStaticCredentialsProvider(credentials));
        String endpoint = Config.getGlobal().getString("autotest.aws.ec2Endpoint");
        String region = Config.getGlobal().getString("autotest.aws.region", "us-east-1");
        // An empty endpoint setting counts as unset, so only the region is applied.
        if (endpoint != null && endpoint.length() > 0)
            builder.setEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region));
        else
            builder.setRegion(region);
        return builder.build();
    }

    /**
     * Returns instances running the current or the deprecated image in any state except
     * terminated. Pending, stopping and shutting-down instances count as live, so their keys stay
     * bound.
     */
    private static List<Instance> getLiveInstances(AmazonEC2 ec2)
    throws AmazonClientException, AmazonServiceException {
        ArrayList<String> amis = new ArrayList<String>();
        amis.add(amazonMachineImageId);
        if (deprecatedAMImageId != null) {
            amis.add(deprecatedAMImageId);
        }
        // A single filter with several values matches an instance whose image id equals any one of
        // them.
        Filter filter = new Filter("image-id", amis);
        ArrayList<Filter> filters = new ArrayList<Filter>();
        filters.add(filter);
        DescribeInstancesRequest request = new DescribeInstancesRequest();
        request.setFilters(filters);
        DescribeInstancesResult result = ec2.describeInstances(request);
        List<Reservation> reservations = result.getReservations();
        List<Instance> instances = new ArrayList<Instance>();
        // Results come grouped by reservation, so the instances are flattened before the state
        // check.
        for (Reservation r : reservations) {
            instances.addAll(r.getInstances());
        }
        List<Instance> liveInstances = new ArrayList<Instance>();
        for (Instance i : instances) {
            if (!i.getState().getName().equals("terminated")) {
                liveInstances.add(i);
            }
        }
        return liveInstances;
    }

    /**
     * Starts exactly one instance, with the key ordinal as its user data, and binds it to that
     * key. Returns the new id, or null when EC2 returns no instance or the key binding can't be
     * stored. EC2 exceptions propagate to the retry loop in launchAwsServer.
     */
    private static String launchNewInstance(AmazonEC2 ec2, int keyOrdinal, Date batchStartTime)
    throws AmazonClientException, AmazonServiceException {
        String ordinal = Integer.toString(keyOrdinal);
        // User data must be Base64: ordinal 3 becomes the text "3", which is sent as "Mw==".
        String encoded = new String(Base64.encodeBase64(ordinal.getBytes()));
        // Shutdown behaviour "terminate" means an instance that shuts itself down ends up
        // terminated, so it drops out of getLiveInstances and its key can be freed.
        RunInstancesRequest runInstancesRequest =
            new RunInstancesRequest().withInstanceType(machineInstanceType)
            .withImageId(amazonMachineImageId)
            .withMinCount(1)
            .withMaxCount(1)
            .withSecurityGroupIds(new String[]{securityGroupIds})
            .withKeyName("primary")
            .withInstanceInitiatedShutdownBehavior("terminate")
            .withUserData(encoded);
        RunInstancesResult runInstances = ec2.runInstances(runInstancesRequest);
        List<Instance> instances = runInstances.getReservation().getInstances();
        if (instances.size() > 0) {
            Instance instance = instances.get(0);
            String instanceId = instance.getInstanceId();
            log.info("[AMI Id: " + instance.getImageId() + ", " +
                "Instance Id: " + instance.getInstanceId() + ", " +
                "Public IP: " + instance.getPublicIpAddress() + "," +
                "State: " + instance.getState() + "]");
            try {
                // The key binding is written first; the id is stored on the batch record only when
                // the binding succeeds.
                AwsInstancesDao.registerKeyOrdinalWithInstance(keyOrdinal, instanceId, batchStartTime);
            } catch (RuntimeException e) {
                // Unrecorded, its key would be handed to another instance; it is ended and null
                // returned, so the launch is tried again.
                ec2.terminateInstances(new TerminateInstancesRequest().withInstanceIds(new String[]{instanceId}));
                return null;
            }
            // Links the batch to its instance; the forward validation in AwsInstancesDao compares
            // this id with the awsInstances rows.
            BatchRunDao.registerAwsInstanceId(batchStartTime, instanceId);
            return instanceId;
        } else {
            return null;
        }
    }

    /**
     * Marks the batch as zombie before asking EC2 to terminate, so the status is set even when the
     * EC2 call fails. Only the first state change is checked: it must name the same instance and
     * be shutting-down or terminated, or an error is logged and no marker file is written. EC2
     * errors are logged, not thrown, so one failed kill doesn't stop the loop over the remaining
     * zombies.
     */
    protected static void killOldInstance(AmazonEC2 ec2, ZombieProperties properties) {
        String instanceId = properties.instanceId;
        BatchRunDao.updateBatchStatus(properties.batchStartTime, "zombie", false);
        try {
            TerminateInstancesRequest terminateInstancesRequest =
                new TerminateInstancesRequest().withInstanceIds(new String[]{instanceId});
            TerminateInstancesResult terminateInstances =
                ec2.terminateInstances(terminateInstancesRequest);
            List<InstanceStateChange> changes = terminateInstances.getTerminatingInstances();
            // An empty list means EC2 reported no instance being terminated, so the method returns
            // without logging.
            if (changes.size() == 0) {
                return;
            }
            InstanceStateChange change = changes.get(0);
            String changedInstanceId = change.getInstanceId();
            InstanceState current = change.getCurrentState();
            InstanceState previous = change.getPreviousState();
            if (!changedInstanceId.equals(instanceId)) {
                log.error("Attempt to terminate instance " + instanceId + 
                    " via EC2 APIs " +
                    "has returned an invalid instance " + changedInstanceId);
                return;
            }
            String currentState = current.getName();
            if (!"terminated".equals(currentState) && !"shutting-down".equals(currentState)) {
                log.error("Attempt to terminate instance " + instanceId + 
                    " via EC2 APIs " +
                    "has left instance in state " + current.getName());
                return;
            }
            log.info("Terminate request sent to AWS Instance " + instanceId + 
                " for exceeding " +
                "its maximum allowed lifespan.  Its previous state was " + 
                previous.getName());
            // record which machines are killed
            try {
                // Writes one marker file per killed instance, named killed- plus the instance id.
                // The awslogs directory must already exist; if it doesn't, FileWriter fails and
                // the error is only logged.
                FileWriter fstream = new FileWriter(tmpDir + "/awslogs/killed-" + instanceId);
                BufferedWriter out = new BufferedWriter(fstream);
                out.write("Lifespan of " + properties.lifespanMinutes + 
                    " minutes exceeded maximum");
                out.close();
            } catch (Exception e) {
                log.error("failed to record termination of instance " + instanceId, e);
            }
        } catch (AmazonServiceException e) {
            log.error(e);
        } catch (AmazonClientException e) {
            log.error(e);
        }
    }

    /*
     * Kills zombie instances, then retrieves the lowest unused good ordinal
     * (>0, <=NUMBER_OF_VPN_KEYS).
     * Returns 0 if there is no lowest value in that range.
     */
    protected static int getFreeAwsVpnKeyOrdinal() {
        try {
            AmazonEC2 ec2 = newEc2Client();
            List<ZombieProperties> instances = AwsInstancesDao.getZombieInstances();
            for (ZombieProperties properties : instances) {
                log.error("AWS instance " + properties.instanceId + 
                    " has exceeded " +
                    "the maximum lifespan without completing its tests; killing");
                // A killed instance is usually still shutting-down, which getLiveInstances counts
                // as live, so its key stays bound until a later call.
                killOldInstance(ec2, properties);
            }
            System.out.println("Validating any pending completed batches...");
            // The DAO removes rows whose instances are gone, validates the affected batches and
            // returns the lowest unbound key from 1 to 5, or 0.
            return AwsInstancesDao.getKeyOrdinal(getLiveInstances(ec2));
        } catch (AmazonServiceException e) {
            log.error(e);
        } catch (AmazonClientException e) {
            log.error(e);
        }
        return 0;
    }


    /*
     * The primary launching method -- checks for a free VPN key, then launches
     * a new instance bound to that key.
     * - if no VPN key is available, null is returned without retrying
     * - if an EC2 call fails, the process is retried up to retryLimit times
     * - returns the id of the new instance, or null if none was launched
     */
    protected static String launchAwsServer(int retryLimit, Date batchStartTime) {
        try {
            loadAmazonWebServicesConfiguration();
            for (int i = 0; i < retryLimit; i++) {
                try {
                    int keyOrdinal = getFreeAwsVpnKeyOrdinal();
                    // Zero means every key is bound or the search failed; waiting wouldn't free a
                    // key, so the method gives up at once.
                    if (keyOrdinal > 0) {
                        AmazonEC2 ec2 = newEc2Client();
                        // pause briefly before the next EC2 call
                        Utils.sleep(EC2_API_COMMAND_DELAY);
                        return launchNewInstance(ec2, keyOrdinal, batchStartTime);
                    } else {
                        log.error("no VPN keys are available to launch a new instance");
                        log.error("check the VPN key table on buildhost to see instance bindings");
                        return null;
                    }
                } catch (AmazonServiceException e) {
                    log.error(e);
                } catch (AmazonClientException e) {
                    log.error(e);
                }
                // Reached only after an EC2 exception; other runtime exceptions propagate to the
                // caller.
                Utils.sleep(EC2_API_RETRY_DELAY);
            }
            return null;
        } catch (ConfigurationException e) {
            log.error("File '" + AWS_CREDENTIALS_FILE + "' NOT found");
            log.error(e);
            return null;
        }
    }

    /**
     * Runs one cleanup pass without launching. TestRunner's configuration is set up first because
     * zombie detection reads the maximum lifespan from it. The AWS settings are then loaded and a
     * free key is looked up, which kills overdue instances and removes dead rows as side effects.
     */
    public static void main (String[] args) throws Exception {
        ISCInit.go(AwsHelper.class.getName());
        TestRunnerLauncher config = new TestRunnerLauncher();
        TestRunner.setConfiguration(config);
        config.initFileRoot();
        config.setStoreToDb(true);
        config.setHistoryDepth(50);
        try {
            loadAmazonWebServicesConfiguration();
            getFreeAwsVpnKeyOrdinal();
        } catch (org.apache.commons.configuration.ConfigurationException e) {
            log.error("File '" + AWS_CREDENTIALS_FILE + "' NOT found");
            log.error(e);
        }
    }
}
