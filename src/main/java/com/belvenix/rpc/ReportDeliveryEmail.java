package com.belvenix.rpc;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Who may set up report delivery by e-mail, and to whom it may go.
 * <p>
 * Recipients are one text of addresses separated by commas or semicolons, as the delivery job
 * splits them; each must be a single address with a domain (local@domain), at most
 * {@code reportDelivery.maxRecipients} of them (default 20).
 */
public class ReportDeliveryEmail {

    /**
     * Why the user of the request may not use scheduled delivery, or null when it may. Requests
     * the server makes itself are never refused. A client request is refused when it has no
     * signed-in user and {@code reportDelivery.allowAnonymous} is not true, or when
     * {@code reportDelivery.userRole} is set and the user has neither that role nor the
     * {@code reportDelivery.adminRole} role.
     */
    public static String userRefusal(DSRequest req) {
        if (req == null || !req.isClientRequest()) {
            return null;
        }
        Config config = Config.getGlobal();
        if (req.getUserId() == null) {
            return config.getBoolean("reportDelivery.allowAnonymous", false)
                ? null : "Sign in to use scheduled report delivery.";
        }
        String role = config.getString("reportDelivery.userRole");
        if (role == null || role.trim().isEmpty()) {
            return null;
        }
        String adminRole = config.getString("reportDelivery.adminRole", "reportAdmin");
        if (req.isUserInRole(role.trim() + "," + adminRole, req.getHttpServletRequest())) {
            return null;
        }
        return "Scheduled report delivery is open to users in the role " + role.trim() + " only.";
    }

    /**
     * Check the recipients text, returning a message naming the first fault, or null when every
     * address is usable.
     */
    public static String validateRecipients(String recipients) {
        if (recipients == null || recipients.trim().isEmpty()) {
            return "At least one recipient is required";
        }
        List<String> addresses = new ArrayList<String>();
        for (String part : recipients.split("[,;]")) {
            String address = part.trim();
            if (address.isEmpty()) {
                continue;
            }
            try {
                InternetAddress parsed = new InternetAddress(address, true);
                String bare = parsed.getAddress();
                int at = bare == null ? -1 : bare.lastIndexOf('@');
                if (at <= 0 || at == bare.length() - 1) {
                    return "Invalid recipient address: " + address;
                }
            } catch (AddressException e) {
                return "Invalid recipient address: " + address;
            }
            addresses.add(address);
        }
        if (addresses.isEmpty()) {
            return "At least one recipient is required";
        }
        int max = Config.getGlobal().getInt("reportDelivery.maxRecipients", 20);
        if (max > 0 && addresses.size() > max) {
            return "Too many recipients (" + addresses.size() + "); at most " + max + " are allowed";
        }
        return null;
    }
}
