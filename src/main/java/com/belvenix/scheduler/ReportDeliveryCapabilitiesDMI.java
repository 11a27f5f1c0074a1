package com.belvenix.scheduler;

import com.belvenix.base.Config;

/**
 * What this server can do for scheduled report delivery.
 * <ul>
 * <li>Scheduling is enabled when {@code reportScheduler.enabled} is not false (default true) and
 * an SMTP host is set ({@code mail.system.mail.smtp.host}), since delivery is by e-mail.</li>
 * <li>The built-in trigger (the in-process Quartz scheduler firing {@link ReportDeliveryJob}) is
 * configured when scheduling is enabled and {@code reportScheduler.builtInTrigger} is not false
 * (default true). Without it schedules are still stored, with a forecast next run, for an outside
 * trigger to act on.</li>
 * </ul>
 */
public class ReportDeliveryCapabilitiesDMI {

    /** Whether schedules may be added or changed on this server. */
    public static boolean schedulingEnabled() {
        Config config = Config.getGlobal();
        if (!config.getBoolean("reportScheduler.enabled", true)) {
            return false;
        }
        String host = config.getString("mail.system.mail.smtp.host");
        return host != null && !host.trim().isEmpty();
    }

    /** Whether the in-process scheduler fires the deliveries. */
    public static boolean builtInTriggerConfigured() {
        return schedulingEnabled()
            && Config.getGlobal().getBoolean("reportScheduler.builtInTrigger", true);
    }
}
