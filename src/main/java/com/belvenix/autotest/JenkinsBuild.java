/*
 * Follows one triggered Jenkins build from its queue item to the finished build by polling the
 * Jenkins JSON API. setQueueURL must be called before any status call, because queueStatus fetches
 * that URL and, once the item reports an "executable", records the build URL that buildStatus then
 * polls directly. The two wait loops call these fetches repeatedly and share outageStart, so a run
 * of IOExceptions is timed as one outage by tolerateOutage and cleared by the next successful
 * poll. stop either posts to the build's stop URL or cancels the queue item, depending on how far
 * the build has got.
 */
package com.belvenix.autotest;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.SimpleHttpResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

// represents a single build triggered on Jenkins.  See docs for triggerBuild() method for details. <br>

// Your CI script can either have multiple +link(JenkinsBuild) instances representing parallel builds running at any
// given point in time, or can wait for a JenkinsBuild to complete, then use the same variable to launch the
// next build.  See {@link #waitForExecutionComplete()}.<p>
public class JenkinsBuild {

    private static Logger log = new Logger(JenkinsBuild.class.getName());

    /**
     * Supplies the JSON fetches, the crumb-protected POST and the base URL used to build cancel
     * and job-history URLs.
     */
    protected Jenkins jenkins;

    /**
     * Used in every log line and as the job path segment in recoverBuildStatus.
     */
    protected String buildName;
    /**
     * Its last path segment is taken as the queue item id by recoverBuildStatus.
     */
    protected String queueURL;
    /**
     * Null until the queue item reports an executable or recoverBuildStatus finds the build; once
     * set, buildStatus no longer consults the queue.
     */
    protected String buildURL;

    protected DataTypeMap buildParams;
    /**
     * Read here only for the outageBudgetSecs override.
     */
    protected DataTypeMap opts;

    /**
     * Milliseconds since the epoch, overwritten by the constructor at construction time.
     */
    protected long startTime = -1;

    /**
     * Set true when waitForExecutionComplete begins and cleared when it sees a result, so destroy
     * only stops a build during that wait.
     */
    private boolean stopOnDestroy = false;

    /**
     * -1 means no outage in progress; otherwise the time of the first failed poll in the current
     * run of failures.
     */
    protected long outageStart = -1;

    // How long an uninterrupted Jenkins outage may last while a build is polled
    // before the wait gives up.  Override per build with the outageBudgetSecs option.
    protected static final long DEFAULT_OUTAGE_BUDGET_SECS = 20 * 60;

    // How long to wait before re-polling Jenkins after a failed status poll.
    protected static final long OUTAGE_POLL_MILLIS = 10 * 1000;

    public JenkinsBuild(Jenkins jenkins, String buildName, Map buildParams, Map opts) {
        this.jenkins = jenkins;
        this.buildName = buildName;
        this.buildParams = new DataTypeMap(buildParams);
        this.opts = new DataTypeMap(opts);

        // Records the construction time, not when Jenkins accepted the build.
        startTime = new Date().getTime();
    }

    // @return the time build was triggered
    public long getStartTime() {
        return startTime;
    }


    public void setQueueURL(String queueURL) {
        this.queueURL = queueURL;
    }

    // If this method is called during a waitForExecutionComplete for the same instance, Jenkins
    // will be sent a stop() method call.<p>
    // Otherwise, this method does nothing.<p>
    // (or please use stop() to stop explicitly.)
    public void destroy() {
        if (stopOnDestroy) {
            try {
                // Failures are only logged, so destroy never throws.
                stop();    
            } catch (Exception e) {
                log.warn("Failed to stop", e);
            }
            
        }
    }

    // Stop the running job, if !executionComplete.
    public void stop() throws Exception {
        // Prefers stopping the running build; only when no build URL is known yet does it fall
        // back to cancelling the queue item.
        DataTypeMap buildStatus = buildStatus();

        String stopURL = null;

        if (buildStatus != null) {
            // Relies on the build URL ending in a slash, e.g. "job/x/12/" becomes "job/x/12/stop".
            stopURL = buildStatus.getString("url") + "stop";    
        } else {  // build not started yet?
            DataTypeMap queueStatus = queueStatus();

                                               // example: "id": 4338,
            if (queueStatus != null) stopURL = jenkins.getBaseURL() + "/queue/cancelItem?id=" + queueStatus.getString("id"); 
        }

        // Neither the build nor the queue item could be fetched, so there is nothing to post to.
        if (stopURL == null) {
            throw new Exception("Unable to derive stopURL for build: " + buildName);    
        }


        // The POST needs no body, and any non-success status becomes an exception carrying the
        // status code and body.
        SimpleHttpResponse httpResponse = jenkins.httpPostWithCrumb(stopURL, null);

        if (!httpResponse.isSuccess()) {
            throw new Exception("Unable to stop jenkins build: " + buildName + " at stopURL: " + stopURL + " - server responded with: " + 
                                        httpResponse.getStatusCode() + ", with body: " + httpResponse.getBodyAsString());
        }
    }

    // fetch current queue status
    public DataTypeMap queueStatus() throws Exception {
        DataTypeMap queueStatus = jenkins.jsonGet(queueURL);

        // Side effect: the first time the item shows an executable, buildURL is captured for later
        // buildStatus calls.
        if (queueStatus != null && queueStatus.get("executable") != null) {
            DataTypeMap executable = queueStatus.getMap("executable");

            buildURL = executable.getString("url");
            log.info(buildName + ": buildURL has become available: " + buildURL);
        }

        return queueStatus;
    }

    // fetch current build status
    public DataTypeMap buildStatus() throws Exception {
        // Lazily discovers the build URL through the queue so callers need not call queueStatus
        // first.
        if (buildURL == null) {
            queueStatus();
        }

        // Still queued or unknown: callers treat null as not started.
        if (buildURL == null) {
            return null;
        }

        DataTypeMap buildStatus = jenkins.jsonGet(buildURL);

        return buildStatus;
    }

    // A single failed Jenkins poll does not necessarily mean the server is down -
    // Jenkins may simply be restarting.  This method counts such a poll as an outage,
    // and rethrows the IOException once the outage exceeds the budget - so waiting
    // survives a restart, but a genuinely dead Jenkins still surfaces as an error.
    protected void tolerateOutage(IOException e) throws IOException {
        // Example with the default budget of 1200s: the first failure sets outageStart, failures
        // up to 1200s later only log, and one at 1201s rethrows.
        long now = new Date().getTime();

        if (outageStart < 0) {
            outageStart = now;
        }

        // The option is in seconds and converted to milliseconds for comparison with elapsed time.
        long budgetMillis = opts.getLong("outageBudgetSecs", DEFAULT_OUTAGE_BUDGET_SECS) * 1000;
        long outageMillis = now - outageStart;

        if (outageMillis > budgetMillis) {
            log.error(buildName + ": Jenkins has been unreachable for " + (outageMillis / 1000) +
                      "s, longer than the outage budget of " + (budgetMillis / 1000) + "s - giving up on the wait");
            throw e;
        }

        log.warn(buildName + ": Jenkins poll failed (" + StringUtils.abbreviate(e.getMessage(), 160) +
                 ") - treating it as a restart or outage and continuing to wait");
    }

    // When the build's queue item is gone but was never seen as executing, look for the
    // actual build in the job's recent history, via the queueId recorded on each entry.
    // Returns null when the queue item id can't be derived from the queueURL or no matching
    // build is found.  Only the 20 most recent builds are searched.
    protected DataTypeMap recoverBuildStatus() throws Exception {
        // For ".../queue/item/4338/" trailing slashes are stripped, then everything up to the last
        // slash, leaving "4338".
        String itemId = queueURL.replaceAll("/+$", "").replaceAll(".*/", "");
        // A non-numeric segment means the URL is not a queue item URL, so no lookup is tried.
        if (!itemId.matches("\\d+")) return null;

        // The tree filter limits the response to the url and queueId of the first 20 builds.
        String tree = URLEncoder.encode("builds[url,queueId]{0,20}", "UTF-8");
        DataTypeMap job = jenkins.jsonGet(jenkins.getBaseURL() + "/job/" + buildName + "/api/json?tree=" + tree);
        List builds = job == null ? null : job.getList("builds");
        if (builds == null) return null;

        for (Iterator i = builds.iterator(); i.hasNext();) {
            DataTypeMap build = new DataTypeMap((Map) i.next());
            // The id is compared as a string, so queueId 4338 matches "4338".
            if (itemId.equals(build.getString("queueId"))) {
                buildURL = build.getString("url");
                log.info(buildName + ": queue item " + itemId + " is gone; found the build it became at " + buildURL);
                // buildURL is now set, so this fetches the build directly instead of the queue.
                return buildStatus();
            }
        }

        return null;
    }

    // loop until the build starts executing.  This includes detecting cancellation in the queue.
    //
    // When the build is cancelled in the queue, the buildStatus returned will be
    //    {result: "CANCELLED_IN_QUEUE"}
    //
    // When the timeout interval is reached before the build starts executing, Jenkins
    // will be sent a stop() call and the buildStatus returned will be
    //    {result: "TIMED_OUT_IN_QUEUE"}
    public DataTypeMap waitForExecutionStart() throws Exception {
        return waitForExecutionStart(-1);
    }

    // if timeout is specified, and execution doesn't start (or complete) within the specified interval,
    // stop() will be invoked on Jenkins.
    public DataTypeMap waitForExecutionStart(long timeout) throws Exception {
        // Only used for the timeout; each poll below sleeps 2s, or 10s after a failure.
        long timeStart = new Date().getTime();

        do {
            // Jenkins restarts produce transient fetch failures -
            // ride out any interval shorter than our outage budget before deciding the
            // server is really down.
            DataTypeMap queueStatus;
            try {
                // May itself fetch the queue to discover the build URL.
                DataTypeMap buildStatus = buildStatus();
                if (buildStatus != null) {
                    return buildStatus;
                }

                // Fetched again to read the cancelled flag and detect a vanished item.
                queueStatus = queueStatus();
                if (queueStatus == null) {
                    // The queue item is gone.  If it was queued but never seen as started,
                    // the build may be found in the job history.
                    DataTypeMap recovered = recoverBuildStatus();
                    // Returning the found status lets the wait continue as if the start had been
                    // observed.
                    if (recovered != null) return recovered;

                    // The recorded queueURL was obviously not valid so throw an exception
                    throw new Exception("Unable to fetch queueStatus at queueURL: " + queueURL +
                                        ".  Please read the docs for Jenkins->triggerBuild() - specifically the GOTCHA section");
                }
                outageStart = -1;    // polls are succeeding again - end any outage
            } catch (IOException e) {
                // Either rethrows once the budget is exceeded or lets the loop retry after a
                // longer pause.
                tolerateOutage(e);
                Thread.sleep(OUTAGE_POLL_MILLIS);
                // In a do-while, continue still evaluates the timeout condition, so outages count
                // toward the timeout.
                continue;
            }

            // Jenkins marks a cancelled queue item with this flag rather than removing it
            // immediately.
            if (queueStatus.getBoolean("cancelled", false)) {
                log.info(buildName + ": build was cancelled - terminating block on waitForExecutionStart()");
                log.info("buildStatus:" +  DataTools.prettyPrint(queueStatus));
                return DataTools.buildMap("result", "CANCELLED_IN_QUEUE");
            }

            Thread.sleep(2000);
        } while (timeout == -1 || (new Date().getTime() - timeStart) < timeout);

        try {
            // Reached only when a timeout was given and elapsed; a stop failure is logged so the
            // timeout result is still returned.
            stop(); // signalling the queue may be not available because of restart, not really clear 
        } catch (Exception e) {
            log.warn("Failed to stop", e);
        }
        return DataTools.buildMap("result", "TIMED_OUT_IN_QUEUE");
    }

    // loop until the build completes.  If the build starts executing, Jenkins will be sent a stop() call
    // when this instance is destroyed (see destroy()).
    //
    // When the build is cancelled in the queue, the buildStatus returned will be
    //    {result: "CANCELLED_IN_QUEUE"}
    //
    // otherwise, the returned buildStatus will contain a "result" property with the result of undertaking
    // the build
    public DataTypeMap waitForExecutionComplete() throws Exception {
        return waitForExecutionComplete(-1);
    }

    // if timeout is specified, and execution doesn't complete within the specified interval,
    // stop() will be invoked on Jenkins.
    // When timeout expires, the buildStatus returned will be {result: "TIMED_OUT"}
    public DataTypeMap waitForExecutionComplete(long timeout) throws Exception {
        long timeStart = new Date().getTime();

        // Set before waiting for the start, so a destroy while still queued also tries to stop or
        // cancel.
        stopOnDestroy = true;

        // Called with the same timeout, so a build still queued when it expires is stopped there;
        // time spent queued also counts here since timeStart was taken earlier.
        DataTypeMap buildStatus = waitForExecutionStart(timeout);

        while (true) {
            if (buildStatus == null) {
                // buildStatus should never be null at this point.
                throw new Exception("Unable to fetch buildStatus for queueURL: " + queueURL +
						            ".  Please read the docs for Jenkins->triggerBuild() - specifically the GOTCHA section");
            }

            // A CANCELLED_IN_QUEUE map from the start wait also has a result and returns here.
            if (buildStatus.getString("result") != null) {
                stopOnDestroy = false;
                return buildStatus;
            }

            // Sleeps before each poll after the first, so a finished build is noticed within about
            // ten seconds.
            Thread.sleep(OUTAGE_POLL_MILLIS);

            try {
                // On IOException buildStatus keeps its previous value, so the loop keeps waiting
                // on the last known state.
                buildStatus = buildStatus();
                outageStart = -1;    // polls are succeeding again - end any outage
            } catch (IOException e) {
                // e.g. Jenkins restarted mid-build; keep waiting within the outage budget
                tolerateOutage(e);
            }

            // Checked after every poll, including failed ones, so an outage cannot hold the wait
            // past the timeout.
            if (timeout != -1 && (new Date().getTime() - timeStart) >= timeout) {
                try {
                    // signalling the queue may be not available because of restart, if so we're going to stop anyway - not really clear 
                    stop();
                } catch (Exception e) {
                    log.warn("Failed to stop", e);
                }
                return DataTools.buildMap("result", "TIMED_OUT");
            }
        }                
    }
}
