package com.belvenix.ai;

import com.belvenix.datasource.DSResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.belvenix.ai.AIChatFixture.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The AI chat DataSource as the client calls it: a createChatCompletion fetch on
 * serverAIDataSource goes through openAIRestConnector to the chat-completions stand-in for a
 * signed-in, authorised user, and is refused (status -1, the service not called) for anyone else.
 */
public class AIDataSourceTest {

    @BeforeAll
    static void setUp() throws Exception {
        AIChatFixture.setUp();
    }

    @AfterAll
    static void tearDown() {
        AIChatFixture.tearDown();
    }

    @Test
    void authorisedUserGetsTheServiceAnswerWithRateLimits() throws Exception {
        int before = standIn.getRequestCount();
        DSResponse response = chat(context("sessionhash", ALLOWED), "What is a DataSource?");
        assertEquals(0, response.getStatus(), String.valueOf(response.getData()));

        // the service was sent an OpenAI-style body built from the prompt
        assertEquals(before + 1, standIn.getRequestCount());
        Map sent = standIn.getLastRequest();
        assertEquals("standin-model", sent.get("model"));
        assertEquals(0.5, ((Number) sent.get("temperature")).doubleValue(), 1e-6);
        List messages = (List) sent.get("messages");
        assertEquals(1, messages.size());
        assertEquals("user", ((Map) messages.get(0)).get("role"));
        assertEquals("What is a DataSource?", ((Map) messages.get(0)).get("content"));

        // its answer comes back as a record
        List records = response.getDataList();
        assertEquals(1, records.size());
        Map record = (Map) records.get(0);
        assertEquals("chat.completion", record.get("object"));
        Map message = (Map) ((Map) ((List) record.get("choices")).get(0)).get("message");
        assertEquals("assistant", message.get("role"));
        assertTrue(((String) message.get("content")).endsWith("Last user message: What is a DataSource?"),
                String.valueOf(message.get("content")));

        // debugRatelimit: the x-ratelimit-* headers as ratelimit_details
        Map limits = (Map) record.get("ratelimit_details");
        assertNotNull(limits, "no ratelimit_details in " + record);
        assertEquals(60, limits.get("x_ratelimit_limit_requests"));
        assertTrue(limits.get("x_ratelimit_remaining_requests") instanceof Integer, String.valueOf(limits));
        assertTrue(((String) limits.get("x_ratelimit_reset_requests")).endsWith("s"));
    }

    @Test
    void unauthorisedOrSignedOutCallerIsRefusedWithoutCallingTheService() throws Exception {
        int before = standIn.getRequestCount();

        // signed in, but the account's adminNotes lack the key
        DSResponse denied = chat(context("sessionhash", DENIED), "Hello");
        assertEquals(-1, denied.getStatus());
        Map error = (Map) ((Map) denied.getData()).get("error");
        assertEquals(43, ((Number) error.get("userid")).intValue());
        assertEquals(Boolean.TRUE, error.get("signedIn"));
        assertEquals(Arrays.asList(false, 43, true), decision(authorizeChat(context("sessionhash", DENIED))));

        // signed out: the remembered user is reported
        DSResponse signedOut = chat(context("rememberUserId", "42"), "Hello");
        assertEquals(-1, signedOut.getStatus());
        error = (Map) ((Map) signedOut.getData()).get("error");
        assertEquals(42, ((Number) error.get("userid")).intValue());
        assertEquals(Boolean.FALSE, error.get("signedIn"));
        assertEquals(Arrays.asList(false, 42, false), decision(authorizeChat(context("rememberUserId", "42"))));

        assertEquals(before, standIn.getRequestCount(), "the service was called for a refused caller");
    }

    static List decision(Map result) {
        Object userid = result.get("userid");
        return Arrays.asList(result.get("authorized"), userid == null ? null : ((Number) userid).intValue(),
                result.get("signedIn"));
    }
}
