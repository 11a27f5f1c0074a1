/*
 * Runs fetches on animalMail through the running server and checks the mails that its operation
 * bindings send to a local SMTP receiver. A fresh receiver is started before each test and stopped
 * after it, so each test sees only the mails of its own fetch. fetch signs a client in and asks
 * for the named operation with criteria lifeSpan 15, which returns two records. The tests then
 * read the subjects, addresses and body of the received messages.
 */
package com.belvenix.datasource;

import com.belvenix.test.RpcSession;
import com.belvenix.test.LoopbackSmtp;
import com.belvenix.test.TestServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The &lt;mail&gt; of an operation binding, through a client fetch on the running server:
 * webapp/shared/ds/animalMail.ds.xml (table animals) mails each fetched record, or only the first
 * with multiple="false", to an SMTP server on loopback.
 */
public class DSRequestMailTest {

    private GreenMail smtp;

    @BeforeEach
    void startSmtp() throws Exception {
        // The returned base URL is not used; the call is made for the running server it brings up.
        TestServer.baseUrl();
        smtp = new LoopbackSmtp();
        smtp.start();
    }

    @AfterEach
    void stopSmtp() {
        smtp.stop();
    }

    private String fetch(String operationId) throws Exception {
        return RpcSession.signedIn().dsText("animalMail", "fetch", "operation", operationId,
                "criteria", RpcSession.map("lifeSpan", 15));
    }

    @Test
    void aFetchMailsEachRecordRenderedFromIt() throws Exception {
        String response = fetch("mailEach");
        assertEquals("0", RpcSession.value(response, "status"));
        assertEquals("2", RpcSession.value(response, "totalRows"));
        // A TreeSet, because the two mails may arrive in either order and comparing sets ignores
        // that order.
        Set<String> subjects = new TreeSet<String>();
        for (MimeMessage mail : smtp.getReceivedMessages()) {
            subjects.add(mail.getSubject());
            assertEquals("keepers@example.com", mail.getAllRecipients()[0].toString());
            assertEquals("zoo@example.com", mail.getFrom()[0].toString());
        }
        assertEquals(Set.of("Koala: Not Endangered", "Lion: Vulnerable"), subjects);
        // The Lion mail is picked by its subject, since it may be the first or the second
        // received.
        MimeMessage lion = smtp.getReceivedMessages()[0].getSubject().startsWith("Lion")
                ? smtp.getReceivedMessages()[0] : smtp.getReceivedMessages()[1];
        assertEquals("The Lion (Panthera leo) lives about 15 years.", GreenMailUtil.getBody(lion).trim());
    }

    @Test
    void withMultipleFalseOnlyOneMailIsSent() throws Exception {
        // Both records are still fetched, but the mailFirst binding sends only one mail.
        assertEquals("2", RpcSession.value(fetch("mailFirst"), "totalRows"));
        assertEquals(1, smtp.getReceivedMessages().length);
        assertTrue(smtp.getReceivedMessages()[0].getSubject().startsWith("First: "));
    }
}
