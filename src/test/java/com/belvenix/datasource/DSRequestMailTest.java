package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.test.RpcCalls;
import com.belvenix.test.TestServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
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
    private Object oldPort;

    @BeforeEach
    void startSmtp() throws Exception {
        TestServer.baseUrl();
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        // the server's request threads read the global settings
        oldPort = Config.getGlobal().put("mail.system.mail.smtp.port", String.valueOf(port));
    }

    @AfterEach
    void stopSmtp() {
        smtp.stop();
        Config.getGlobal().put("mail.system.mail.smtp.port", oldPort);
    }

    private String fetch(String operationId) throws Exception {
        return RpcCalls.signIn().call("animalMail", "fetch", operationId, "\"criteria\":{\"lifeSpan\":15}");
    }

    @Test
    void aFetchMailsEachRecordRenderedFromIt() throws Exception {
        String response = fetch("mailEach");
        assertEquals("0", RpcCalls.value(response, "status"));
        assertEquals("2", RpcCalls.value(response, "totalRows"));
        Set<String> subjects = new TreeSet<String>();
        for (MimeMessage mail : smtp.getReceivedMessages()) {
            subjects.add(mail.getSubject());
            assertEquals("keepers@example.com", mail.getAllRecipients()[0].toString());
            assertEquals("zoo@example.com", mail.getFrom()[0].toString());
        }
        assertEquals(Set.of("Koala: Not Endangered", "Lion: Vulnerable"), subjects);
        MimeMessage lion = smtp.getReceivedMessages()[0].getSubject().startsWith("Lion")
                ? smtp.getReceivedMessages()[0] : smtp.getReceivedMessages()[1];
        assertEquals("The Lion (Panthera leo) lives about 15 years.", GreenMailUtil.getBody(lion).trim());
    }

    @Test
    void withMultipleFalseOnlyOneMailIsSent() throws Exception {
        assertEquals("2", RpcCalls.value(fetch("mailFirst"), "totalRows"));
        assertEquals(1, smtp.getReceivedMessages().length);
        assertTrue(smtp.getReceivedMessages()[0].getSubject().startsWith("First: "));
    }
}
