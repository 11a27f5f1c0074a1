/*
 * Sends mail through a loopback GreenMail SMTP server, started before and stopped after each test,
 * so each test sees only its own deliveries. The first test fills the recipient, subject and body
 * of a TemplatedMailMessage from a record map, using $ references and an #if directive. The second
 * sends a plain MailMessage with no sender set and checks that the configured system address is
 * used.
 */
package com.belvenix.mail;

import com.belvenix.base.Config;
import com.belvenix.test.LoopbackSmtp;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import javax.mail.Message;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A templated mail, as an operation binding's &lt;mail&gt; sends it, through a loopback SMTP server.
 */
public class TemplatedMailMessageTest {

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

    @Test
    void addressesSubjectAndBodyComeFromTheRecord() throws Exception {
        Map record = new HashMap();
        record.put("name", "Ann");
        record.put("email", "ann@example.com");
        TemplatedMailMessage msg = new TemplatedMailMessage();
        msg.setContextMap(record);
        msg.setFrom("orders@example.com");
        // $email resolves from the context map, so the TO address becomes the record's email
        // value.
        msg.addRecipients("$email", Message.RecipientType.TO);
        msg.addRecipients("audit@example.com", Message.RecipientType.CC);
        msg.setSubject("Order for $name");
        msg.setMessageTemplate("Dear $name, #if($name == 'Ann')welcome back#end.");
        msg.buildMessage(new HashMap(), null);
        msg.send();

        // Two deliveries are awaited, one for the TO and one for the CC recipient, and only the
        // first received copy is inspected.
        assertTrue(smtp.waitForIncomingEmail(5000, 2));
        // one delivery to each of the two recipients
        MimeMessage received = smtp.getReceivedMessages()[0];
        assertEquals("ann@example.com", received.getRecipients(jakarta.mail.Message.RecipientType.TO)[0].toString());
        assertEquals("audit@example.com", received.getRecipients(jakarta.mail.Message.RecipientType.CC)[0].toString());
        assertEquals("Order for Ann", received.getSubject());
        assertEquals("orders@example.com", received.getFrom()[0].toString());
        // The #if holds because name is Ann, which yields 'welcome back'; trim removes the line
        // ending around the body.
        assertEquals("Dear Ann, welcome back.", GreenMailUtil.getBody(received).trim());
    }

    @Test
    void senderDefaultsToTheSystemAddress() throws Exception {
        MailMessage msg = new MailMessage();
        // A semicolon-separated string gives two recipients, hence two deliveries below.
        msg.addRecipients("a@example.com; b@example.com", Message.RecipientType.TO);
        msg.setSubject("Plain");
        msg.send();

        assertTrue(smtp.waitForIncomingEmail(5000, 2));
        MimeMessage received = smtp.getReceivedMessages()[0];
        // setFrom was never called, so the sender comes from the mail.systemFromAddress setting.
        assertEquals(Config.getGlobal().getString("mail.systemFromAddress"), received.getFrom()[0].toString());
        assertEquals(2, received.getAllRecipients().length);
    }
}
