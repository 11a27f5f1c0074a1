package com.belvenix.tools;

import com.belvenix.auth.AuthenticatedUser;
import com.belvenix.auth.Authentication;
import com.belvenix.auth.IAuthenticator;
import com.belvenix.criteria.AdvancedCriteria;
import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.DefaultOperators;
import com.belvenix.criteria.criterion.SetCriterion;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.datasource.FileSourceCaches;
import com.belvenix.servlet.RequestContext;
import com.belvenix.sql.DBSandbox;
import com.belvenix.sql.SQLDriver;
import com.belvenix.store.DataStructCache;
import com.belvenix.util.DataTools;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class ReifyTestTools extends com.belvenix.rpc.BuiltinRPC {

    public static final String DEFAULT_USERNAME = "reifyTest";    
    public static final String DEFAULT_PASSWORD = "tryReify";
    
    // patterns matching the test-account namespace owned by the test harness:
    public static final String WILDCARD_USERNAME = DEFAULT_USERNAME + "*";
    public static final String AUTOGEN_USERNAME_PATTERN = DEFAULT_USERNAME + "[0-9]+";
    
    // case-insensitive regex for screening candidate usernames before any destructive call
    public static final String AUTOGEN_USERNAME = "(?i)" + AUTOGEN_USERNAME_PATTERN;

    private static final String [] REIFY_SOLO_DS = {"vbScreens", "vbProjects", "vbDataSources", "vbSettings"};
    private static Path temporaryWorkspace;
    
    synchronized public static void testReifySoloStart(String testURL,
                                                       List<String> snapshotDBList,
                                                       Map globalConfigOverrides) throws Exception {
        // clear out the last test instance URL if necessary before proceeding
        if (config.getBoolean("autotest.instance.running", false)) {
            // A previous solo test never ended; ending it first restores config and deletes its
            // workspace before a new one is created.
            log.warn("detected autotest in progress from testReifySoloStart - calling testReifySoloEnd before proceeding");
            testReifySoloEnd(config.getString("autotest.instance.testURL", "N/A"));
        }

        // allow testReify actions to provide filename config overrides so that
        // under testReifySolo these files live in a temporary workspace for automatic cleanup later
        if (globalConfigOverrides == null)
            globalConfigOverrides = new HashMap();

        // Each call creates a fresh temporary directory; the static field holds only the latest,
        // so it must be ended before starting again or the earlier directory is never deleted.
        temporaryWorkspace = Files.createTempDirectory("workspace-");
        for (int i = 0; i < REIFY_SOLO_DS.length; i++) {
            String key = "datasources." + REIFY_SOLO_DS[i] + ".config.xpath.set";
            // Points each Reify project datasource's file location at the temporary workspace, so
            // test writes never touch the real project files.
            globalConfigOverrides.put(key, "/projectFileLocations[1], " + temporaryWorkspace.toAbsolutePath());
        }

        // clear out the test framework and any reify caches we've loaded into memory
        AdminConsole.testStart(testURL, snapshotDBList, globalConfigOverrides);
        // Caches are cleared after AdminConsole.testStart() so the datasources reload with the
        // overridden file locations.
        for (int i = 0; i < REIFY_SOLO_DS.length; i++) {
            String dsName = REIFY_SOLO_DS[i];
            DataStructCache.removeCachedObjectWithNoConfigFile(dsName);
            DataSourceManager.clearPooledInstances(dsName);
        }
    }

    synchronized public static void testReifySoloEnd(String testURL) throws Exception {
        AdminConsole.testEnd(testURL);
        if (temporaryWorkspace != null) {
            // remove all reify workspace files we created in testReifySoloStart
            if (config.getBoolean("autotest.clear.db", true))
                FileUtils.deleteDirectory(temporaryWorkspace.toFile());

            temporaryWorkspace = null;
        }

        // remove any reify caches we've loaded into memory
        for (int i = 0; i < REIFY_SOLO_DS.length; i++) {
            String dsName = REIFY_SOLO_DS[i];
            DataStructCache.removeCachedObjectWithNoConfigFile(dsName);
            DataSourceManager.clearPooledInstances(dsName);
        }
    }

    static final private String [] REIFY_SHARED_DS = {"isc_sharedProjects"};
    public static class ReifyTestAccounts
    {
    }

    // 2. Live Mode Testing

    synchronized public static void testReifyCloudStart(String testURL, RequestContext context, AuthenticatedUser user) throws Exception
    {
        log.info("testReifyCloudStart() called on " + testURL );

        // clear out the last test instance URL if necessary before proceeding
        if (config.getBoolean("autotest.instance.reify", false)) {
            log.warn("detected autotest in progress from testReifyCloudStart - calling testReifyCloudEnd before proceeding");
            // Recursive end of the prior run skips logout (the caller is mid-login) and never
            // removes accounts; it also clears the DB for the old run's user, which here is the
            // current user.
            testReifyCloudEnd(config.getString("autotest.instance.testURL", "N/A"), context, user, false, false);
        }else{
            // clear database for user for reify cloud
            testReifyClearDB(user);
        }

        // Piggyback a stale-account sweep on the test-start flow.
        sweepStaleTestAccounts(user);

        // update the config with the most recently called testURL in case an idle test times out
        config.put("autotest.instance.testURL", testURL);
        // Marks a run as active so the next start ends it first; cleared by config.clearSubtree()
        // in testReifyCloudEnd().
        config.put("autotest.instance.reify", "true");
    }
    synchronized public static void testReifyCloudEnd(String testURL, boolean removeAccount) throws Exception
    {
        RequestContext context = RequestContext.getThreadLocal();
        // Without a request context there is no user, so DB cleanup and account removal are both
        // skipped.
        AuthenticatedUser user = (context != null ? (AuthenticatedUser) Authentication.getUser(context) : null);
        testReifyCloudEnd(testURL, context, user, true, removeAccount);
    }

    private static synchronized void testReifyCloudEnd(String testURL, RequestContext context, AuthenticatedUser user, boolean logout, boolean removeAccount) throws Exception
    {
        log.info("testReifyCloudEnd() called on " + testURL);
        // clear database for user for reify cloud
        if (user != null) {
            testReifyClearDB(user);
        }else {
            log.warn("No valid test user is present for testReifyCloudEnd()");
        }

        // log out of Reify
        if (context == null) {
            log.warn("No request context is present for testReifyCloudEnd()");
        }else if (logout) {
            try {
                IAuthenticator authenticator = Authentication.getAuthenticator(context);
                if (authenticator == null) {
                    log.warn("Couldn't log out of Reify - no valid authenticator");
                }else {
                    authenticator.logout(context);
                    log.info("Logged out of Reify");
                }
            }catch (Exception e) {
                log.error("Failed to log out of Reify", e);
            }
        }

        if (user != null) {
            String username = user.getUserName();
            boolean testUser = DataTools.getBoolean(user, "testUser", false);

            // remove the test account from Reify itself; clearTestUserData() only
            // clears the DB records
            if (removeAccount && testUser && username.matches(AUTOGEN_USERNAME))
                removeTestAccount(username);
        }

        // clear out this test instance
        config.clearSubtree("autotest.instance");
    }

    /**
     * Deletes a test account through ManageOrg, which is looked up reflectively.
     *
     * @return true if the account was removed, false if ManageOrg is unavailable,
     *         returned null or the removal failed
     */
    private static boolean removeTestAccount(String username)
    {
        try {
            Class manageOrg = Class.forName("com.belvenix.site.ManageOrg");
            java.lang.reflect.Method removeMethod = manageOrg.getDeclaredMethod("removeTestAccount", String.class);
            // A null return from the reflective call counts as failure; an exception, including a
            // missing class or method, is also reported as false.
            if (removeMethod.invoke(null, username) == null)
                return false;
            log.info("removed the auto-created test account " + username);
            return true;
        }catch (Throwable t) {
            log.warn("unable to remove test account " + username, t);
            return false;
        }
    }
    
    synchronized private static void testReifyClearDB(AuthenticatedUser user)
    {
        // Caches are purged only when cleanup actually ran, since otherwise nothing changed on
        // disk or in the database.
        if (clearTestUserData(user, user.getUserName()))
            purgeReifyCaches();                              
    }

    /**
     * Deletes the reify user's sandbox databases and shared-DS records. Sandboxes are
     * keyed by organizationId if present, otherwise by userid.
     *
     * @param user        the user (or Map with "userid" and optional "organizationId" keys)
     * @param displayName the username; used as the owner of shared-DS records and in log messages
     * @return true if cleanup actually ran
     */
    private static synchronized boolean clearTestUserData(Map user, String displayName)
    {
        // With autotest.clear.db false no cleanup is done, and callers see false.
        if (!config.getBoolean("autotest.clear.db", true)) return false;

        boolean testUser = DataTools.getBoolean(user, "testUser", false);
        // Non-test users are never cleaned, whatever their name.
        if (!testUser) {
            log.warn("Selenium should target Reify accounts marked as test users. Proper cleanup after each test will otherwise not occur.");
            return false;
        }
        
        try {
            String sandboxPrefix = config.getString("sql.reify.sandbox.prefix", "sbx_");
            int userid = DataTools.getInt((Number) user.get("userid"));
            Integer orgId = DataTools.getInt((Number) user.get("organizationId"));
            // The sandbox key is org-scoped when the user belongs to an organization, so removing
            // it affects every member of that organization's sandbox, not just this user.
            String sandboxKey = (orgId != null ? "org_" + orgId : "user_" + userid);
            new DBSandbox("reify", sandboxPrefix + sandboxKey).remove();

            // remove any necessary deployment sandbox
            List<DBSandbox> deploymentSandboxes = DBSandbox.listSandboxes("reify", "*_deployment_*_" + sandboxKey);
            for (DBSandbox sandbox : deploymentSandboxes)
                sandbox.remove();
            log.info("Removed reify sandboxes for test user " + displayName);
            
            // remove shared datasources and library used
            for (int i = 0; i < REIFY_SHARED_DS.length; i++) {
                String dsName = REIFY_SHARED_DS[i];
                DSRequest request = new DSRequest(dsName, "remove");
                request.setCriteria("ownerId", displayName);
                // Multi-update is required because criteria on ownerId may match many rows.
                request.setAllowMultiUpdate(true);
                request.execute();
            }
            DSRequest request = new DSRequest("isc_reifyCustomizations", "remove");
            request.setAllowMultiUpdate(true);
            // Customization records are removed when either the developer id or the organization
            // id matches; the organization id is matched only when the user has one.
            AdvancedCriteria criteria = new AdvancedCriteria(DefaultOperators.Or,
                    new Criterion[] {
                        new SimpleCriterion("devId", "equals", userid),
                        (orgId != null ? new SimpleCriterion("orgId", "equals", orgId) : new SimpleCriterion("devId", "equals", userid))
                    });
            request.setAdvancedCriteria(criteria);
            request.execute();
            log.info("Removed shared DS records for test user " + displayName);
            return true;
        }catch (Exception e) {
            log.error("Failed to cleanup databases for user " + displayName, e);
            return false;
        }
    }

    // Purge the Reify SQL config and all Reify cache instances so no stale state
    // survives cleanup.
    private static void purgeReifyCaches() {
        SQLDriver.purgeSqlConfig();
        DataSourceManager.hotSwapPool();

        FileSourceCaches.clearNegativeCache();
        FileSourceCaches.clearCache();
    }

    // usernames that resisted removal this server lifetime
    private static final Set<String> unremovableTestAccounts = new HashSet();

    /**
     * Deletes test accounts older than autotest.reify.staleAccountHours hours (default 12)
     * outright - same cleanup plus removal from Reify itself, bounded by
     * autotest.reify.staleAccountSweepLimit (default 25) per invocation.
     */
    private static synchronized void sweepStaleTestAccounts(AuthenticatedUser currentUser)
    {
        if (config.isReifyCloud() && config.getBoolean("autotest.reify.staleAccountSweep", true)) {
            int maxAgeHours = config.getInt("autotest.reify.staleAccountHours", 12);
            int sweepLimit = config.getInt("autotest.reify.staleAccountSweepLimit", 25);
            // The cutoff is in epoch seconds, matching joindate; with the default 12 hours, 12 *
            // 3600 = 43200 seconds are subtracted. The long literals keep the product from
            // overflowing int for large hour settings.
            long cutoffSeconds = (System.currentTimeMillis() / 1000L) - (maxAgeHours * 60L * 60L);
            String currentUsername = (currentUser != null ? currentUser.getUserName() : null);
            
            List<Map> staleUsers;
            try {
                staleUsers = fetchStaleTestUsers(cutoffSeconds, sweepLimit);
            }catch (Exception e) {
                log.error("Unable to look up stale Reify test accounts", e);
                return;
            }
            
            if (staleUsers.isEmpty()) {
                log.info("No stale Reify test accounts older than " + maxAgeHours + " hours");
                return;
            }
            
            int nCleared = 0;
            int nRemoved = 0;
            for (Map user : staleUsers) {
                // The username comes from the fetched record, so it also serves as the shared-DS
                // owner id in clearTestUserData().
                String username = (String) user.get("username");
                
                // screen out usernames outside the test-account namespace before
                // clearTestUserData() can delete any sandboxes and shared datasource
                // records associated with them
                if (username == null || username.equals(currentUsername) ||
                    !username.matches(AUTOGEN_USERNAME)) continue;
                    
                try {
                    if (clearTestUserData(user, username))
                        nCleared++;
                    // Account removal is attempted even when clearTestUserData() returned false,
                    // so a stale account can be deleted while its data cleanup is switched off or
                    // failed.
                    if (removeTestAccount(username))
                        nRemoved++;
                    else 
                        unremovableTestAccounts.add(username);
                }catch (Exception e) {
                    // exclude these from later sweeps
                    log.error("Failed to sweep stale Reify test account " + username, e);
                    unremovableTestAccounts.add(username);
                }
            }
            
            // Caches are purged once after the loop rather than per user, and only when at least
            // one data cleanup actually ran.
            if (nCleared > 0)
                purgeReifyCaches();
            
            log.info("Swept " + nRemoved + " of " + staleUsers.size() + " stale Reify test accounts older than " + maxAgeHours + " hours" +
                     (!unremovableTestAccounts.isEmpty() ? "; skipping " + unremovableTestAccounts.size() + " that could not be removed: " + unremovableTestAccounts : ""));
        }
    }
    
    /**
     * Enumerates stale test accounts, oldest first; this requires a query against two
     * different DS due to the lack of a JOIN.
     *
     * Selects on testUser, username and joindate, then does a separate fetch of
     * isc_registeredDevelopers per account to obtain its organizationId (if any) - but
     * failure there isn't fatal.
     */
    private static List<Map> fetchStaleTestUsers(long cutoffSeconds, int limit) throws Exception
    {
        DataSource userDS = DataSourceManager.get("vbulletinUsers");
        DataSource developerDS = DataSourceManager.get("isc_registeredDevelopers");
        try {
            AdvancedCriteria criteria = new AdvancedCriteria(DefaultOperators.And,
                new Criterion[] {
                    new SimpleCriterion("testUser", DefaultOperators.Equals, true),
                    new SimpleCriterion("username", DefaultOperators.Regexp, "^" + AUTOGEN_USERNAME_PATTERN + "$"),
                    new SimpleCriterion("joindate", DefaultOperators.LessThan, cutoffSeconds)
                });

            // exclude accounts that couldn't be removed previously from consideration
            if (!unremovableTestAccounts.isEmpty())
                criteria.addCriteria(new SetCriterion("username", DefaultOperators.NotInSet, unremovableTestAccounts));
            
            DSRequest fetch = new DSRequest(userDS, "fetch");
            fetch.setAdvancedCriteria(criteria);
            fetch.setSortBy(Arrays.asList(new String[] {"joindate"})); // oldest first
            fetch.setStartRow(0L);
            // The limit bounds how many accounts one sweep handles; the rest wait for later
            // starts.
            fetch.setEndRow(limit);
            List<Map> users = fetch.execute().getDataList();

            // now, fetch developer records to determine organization
            for (Map user : users) {
                try {
                    // Only the first developer record supplies the organization; with none, the
                    // user is treated as having no organization and keyed by userid.
                    List developers = developerDS.fetch("forumsUserID", user.get("userid"));
                    if (!developers.isEmpty()) {
                        Map developer = (Map) developers.get(0);
                        user.put("organizationId", developer.get("organizationId"));
                    }
                }catch (Exception e) {
                    log.warn("Could not look up the developer record of stale test account " + user.get("username") + "; assuming no organization", e);
                }
            }
            
            return users;
        }finally {
            // Both datasources are freed even when the fetch throws.
            DataSourceManager.free(userDS);
            DataSourceManager.free(developerDS);
        }
        
    }
}
