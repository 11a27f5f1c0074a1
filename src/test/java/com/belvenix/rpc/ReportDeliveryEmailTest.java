/*
 * Checks ReportDeliveryEmail's static checks: validateRecipients returns null when a recipient
 * list passes, or else the error text, and userRefusal returns null or the sign-in message. The
 * recipient cap and the anonymous permission come from Config keys that tests override per thread.
 * clearOverrides pops every thread-local override after each test, so a pushed limit never reaches
 * the next test.
 */
package com.belvenix.rpc;

import com.belvenix.base.Config;
import com.belvenix.datasource.DSRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Collections;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Recipient checks and the anonymous-user refusal of scheduled report delivery.
 */
public class ReportDeliveryEmailTest {

    /**
     * Pops until none remain, because a test may push overrides without popping them itself.
     */
    @AfterEach
    void clearOverrides() {
        while (!Config.getGlobal().getThreadLocalOverrides().isEmpty()) Config.popThreadLocal();
    }

    @Test
    void recipientsAreSplitAndChecked() {
        // Semicolons and commas both separate recipients, and a "Name <address>" form is accepted.
        assertNull(ReportDeliveryEmail.validateRecipients("a@example.com; Bob <b@example.org>, c@example.net"));
        assertEquals("At least one recipient is required", ReportDeliveryEmail.validateRecipients(null));
        // A list holding only separators and spaces counts as having no recipients.
        assertEquals("At least one recipient is required", ReportDeliveryEmail.validateRecipients(" ,; "));
        assertEquals("Invalid recipient address: bob", ReportDeliveryEmail.validateRecipients("a@example.com, bob"));
        assertEquals("Invalid recipient address: @example.com", ReportDeliveryEmail.validateRecipients("@example.com"));
        // An address with a space in its local part is refused, and the message quotes the address
        // as given.
        assertEquals("Invalid recipient address: x y@example.com",
                     ReportDeliveryEmail.validateRecipients("x y@example.com"));
    }

    @Test
    void recipientCountIsLimited() {
        // With a cap of 2, two addresses pass and three fail, and the message states both the
        // count and the cap.
        Config.pushThreadLocal(Collections.singletonMap("reportDelivery.maxRecipients", "2"));
        assertNull(ReportDeliveryEmail.validateRecipients("a@example.com,b@example.com"));
        assertEquals("Too many recipients (3); at most 2 are allowed",
                     ReportDeliveryEmail.validateRecipients("a@example.com,b@example.com,c@example.com"));
    }

    @Test
    void anonymousClientRequestsAreRefusedUnlessAllowed() {
        // A request built without the third argument is not refused, so server-side requests run
        // without a signed-in user.
        assertNull(ReportDeliveryEmail.userRefusal(new DSRequest("rb_scheduled_reports", "fetch")));
        // The third argument marks the request as a client request, and a client request with no
        // user is refused until reportDelivery.allowAnonymous is true.
        DSRequest client = new DSRequest("rb_scheduled_reports", "fetch", true);
        assertEquals("Sign in to use scheduled report delivery.", ReportDeliveryEmail.userRefusal(client));
        Config.pushThreadLocal(Collections.singletonMap("reportDelivery.allowAnonymous", "true"));
        assertNull(ReportDeliveryEmail.userRefusal(client));
    }
}
