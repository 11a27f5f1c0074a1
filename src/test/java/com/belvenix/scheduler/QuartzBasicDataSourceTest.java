/*
 * Checks two things. QuartzBasicDataSource keeps one shared scheduler until shutdown and builds a
 * new one afterwards. ReportDeliveryCapabilitiesDMI derives its two flags from settings. cleanUp
 * shuts the scheduler down and pops every thread-local override, so each test starts from the
 * global settings.
 */
package com.belvenix.scheduler;

import com.belvenix.base.Config;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;

import java.util.Collections;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The scheduler holder's life cycle and the delivery capabilities read from the settings.
 */
public class QuartzBasicDataSourceTest {

    @AfterEach
    void cleanUp() {
        QuartzBasicDataSource.shutdown();
        while (!Config.getGlobal().getThreadLocalOverrides().isEmpty()) Config.popThreadLocal();
    }

    @Test
    void schedulerIsSharedUntilShutDown() throws Exception {
        Scheduler first = QuartzBasicDataSource.getScheduler();
        // Repeated calls return the same instance while it is not shut down.
        assertSame(first, QuartzBasicDataSource.getScheduler());
        first.start();
        assertTrue(first.isStarted());
        QuartzBasicDataSource.shutdown();
        assertTrue(first.isShutdown());
        // After shutdown the holder creates a new scheduler instead of returning the stopped one.
        Scheduler second = QuartzBasicDataSource.getScheduler();
        assertNotSame(first, second);
        assertFalse(second.isShutdown());
    }

    @Test
    void schedulingNeedsAnSmtpHostAndTheSwitches() {
        // Under the global test settings both flags are on.
        assertTrue(ReportDeliveryCapabilitiesDMI.schedulingEnabled());
        assertTrue(ReportDeliveryCapabilitiesDMI.builtInTriggerConfigured());
        // Switching off only the built-in trigger leaves scheduling enabled.
        Config.pushThreadLocal(Collections.singletonMap("reportScheduler.builtInTrigger", "false"));
        assertTrue(ReportDeliveryCapabilitiesDMI.schedulingEnabled());
        assertFalse(ReportDeliveryCapabilitiesDMI.builtInTriggerConfigured());
        // This is pushed on top of the first override, so both apply. A host that is only
        // whitespace counts as no host and turns both flags off.
        Config.pushThreadLocal(Collections.singletonMap("mail.system.mail.smtp.host", " "));
        assertFalse(ReportDeliveryCapabilitiesDMI.schedulingEnabled());
        assertFalse(ReportDeliveryCapabilitiesDMI.builtInTriggerConfigured());
    }
}
