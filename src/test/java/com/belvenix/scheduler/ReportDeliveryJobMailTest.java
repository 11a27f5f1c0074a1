/*
 * Exercises the mail that ReportDeliveryJob builds, through its private sendDeliveryEmail called
 * by reflection. A LoopbackSmtp server is started before each test and stopped after it. Every
 * send names two recipients separated by a semicolon and text containing &, < and >. Tests then
 * wait for two deliveries and inspect the stored MimeMessage.
 */
package com.belvenix.scheduler;

import com.belvenix.test.LoopbackSmtp;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The delivery mail of ReportDeliveryJob (Jakarta Mail) through a loopback SMTP server: the link
 * only, and with an inline snapshot and an Excel attachment.
 */
public class ReportDeliveryJobMailTest {

    private GreenMail smtp;

    @BeforeEach
    void startSmtp() throws Exception {
        smtp = new LoopbackSmtp();
        smtp.start();
    }

    @AfterEach
    void stopSmtp() {
        smtp.stop();
    }

    private void send(byte[] image, byte[] excel) throws Exception {
        // The parameter types must match the private method's signature exactly, or
        // getDeclaredMethod throws NoSuchMethodException.
        Method send = ReportDeliveryJob.class.getDeclaredMethod("sendDeliveryEmail", String.class, String.class,
            String.class, String.class, byte[].class, String.class, byte[].class, String.class, String.class);
        // Required because the method is private.
        send.setAccessible(true);
        send.invoke(new ReportDeliveryJob(), "a@example.com; b@example.com", "Weekly sales", "Numbers & notes",
            "Sales <Q3>", image, "image/png", excel, "Sales.xlsx", "http://localhost:8080/shared/r.html?x=1");
    }

    @Test
    void linkMailReachesEveryRecipient() throws Exception {
        send(null, null);
        // Waits up to 5000 ms for two messages, one per recipient, and returns false on timeout.
        assertTrue(smtp.waitForIncomingEmail(5000, 2));
        MimeMessage received = smtp.getReceivedMessagesForDomain("b@example.com")[0];
        assertEquals("Weekly sales", received.getSubject());
        // The sender comes from the job, not from any argument passed to send.
        assertEquals("reports@localhost", received.getFrom()[0].toString());
        String body = GreenMailUtil.getBody(received);
        assertTrue(body.contains("href=\"http://localhost:8080/shared/r.html?x=1\""));
        // The subject-like text and title are HTML-escaped in the body, so & becomes &amp; and
        // <Q3> becomes &lt;Q3&gt;.
        assertTrue(body.contains("Numbers &amp; notes") && body.contains("Sales &lt;Q3&gt;"));
    }

    @Test
    void snapshotAndWorkbookAreAttached() throws Exception {
        // With both byte arrays present, the mail must carry the image inline and the workbook as
        // an attachment.
        send(new byte[] {1, 2, 3}, new byte[] {4, 5});
        assertTrue(smtp.waitForIncomingEmail(5000, 2));
        MimeMessage received = smtp.getReceivedMessages()[0];
        assertTrue(received.getContentType().startsWith("multipart/mixed"));
        String whole = GreenMailUtil.getWholeMessage(received);
        // The snapshot gets a Content-ID, so the HTML body can reference it inline.
        assertTrue(whole.contains("Content-ID: <report-snapshot>"));
        assertTrue(whole.contains("filename=Sales.xlsx"));
    }
}
