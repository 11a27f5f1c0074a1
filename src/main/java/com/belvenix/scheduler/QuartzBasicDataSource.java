package com.belvenix.scheduler;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;

import java.util.Properties;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Holder of the in-process Quartz scheduler that runs scheduled report deliveries: jobs kept in
 * memory, {@code reportScheduler.threadCount} worker threads (default 2), daemon threads so a
 * forgotten scheduler never keeps the JVM alive.
 * <p>
 * {@link #start} and {@link #shutdown} tie it to the web application: start it and re-register
 * the stored schedules when the application starts, stop it when the application stops.
 */
public class QuartzBasicDataSource {

    private static Logger log = new Logger(QuartzBasicDataSource.class.getName());

    static final String INSTANCE_NAME = "ReportDeliveryScheduler";

    private static Scheduler scheduler;

    /**
     * The scheduler, created (in standby) on first use and again after {@link #shutdown}.
     */
    public static synchronized Scheduler getScheduler() throws SchedulerException {
        if (scheduler == null || scheduler.isShutdown()) {
            Properties props = new Properties();
            props.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, INSTANCE_NAME);
            props.setProperty(StdSchedulerFactory.PROP_SCHED_MAKE_SCHEDULER_THREAD_DAEMON, "true");
            props.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, "org.quartz.simpl.RAMJobStore");
            props.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_CLASS, "org.quartz.simpl.SimpleThreadPool");
            props.setProperty("org.quartz.threadPool.threadCount",
                String.valueOf(Math.max(1, Config.getGlobal().getInt("reportScheduler.threadCount", 2))));
            props.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
            scheduler = new StdSchedulerFactory(props).getScheduler();
        }
        return scheduler;
    }

    /**
     * Application start: when the built-in trigger is configured, start the scheduler; then
     * re-register the jobs of the stored active schedules ({@link ReportSchedulerDMI#restoreAll}).
     * Failures are logged, never thrown, so report delivery can't stop the application starting.
     */
    public static void start() {
        try {
            if (ReportDeliveryCapabilitiesDMI.builtInTriggerConfigured()) {
                getScheduler().start();
                log.info("Quartz scheduler started");
            }
            ReportSchedulerDMI.restoreAll();
        } catch (Throwable t) {
            log.error("Could not start scheduled report delivery", t);
        }
    }

    /**
     * Application stop: shut the scheduler down, waiting for deliveries already running to end.
     */
    public static synchronized void shutdown() {
        if (scheduler == null) {
            return;
        }
        try {
            if (!scheduler.isShutdown()) {
                scheduler.shutdown(true);
                log.info("Quartz scheduler stopped");
            }
        } catch (SchedulerException e) {
            log.warn("Could not stop the Quartz scheduler: " + e.getMessage());
        } finally {
            scheduler = null;
        }
    }
}
