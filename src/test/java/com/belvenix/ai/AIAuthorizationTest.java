package com.belvenix.ai;

import com.belvenix.log.Logger;
import com.belvenix.datasource.DSRequest;
import com.belvenix.servlet.RequestContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static com.belvenix.ai.AIChatFixture.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The sign-in chain of the AI DataSources (session cookie, session row, account adminNotes):
 * no key configured, user 1, an account holding the key, and bad cookie values.
 */
public class AIAuthorizationTest {

    private static final Logger log = new Logger(AIAuthorizationTest.class.getName());

    @BeforeAll
    static void setUp() throws Exception {
        AIChatFixture.setUp();
    }

    @AfterAll
    static void tearDown() {
        AIChatFixture.tearDown();
    }

    @AfterEach
    void restoreKey() {
        put("secureSDK.adminNotesAIAuthKey", AUTH_KEY);
    }

    private static boolean authorized(RequestContext context) throws Exception {
        DSRequest request = new DSRequest("serverAIDataSource", "fetch");
        request.setContext(context);
        return AIDataSource.isAIAuthorized(log, request);
    }

    @Test
    void withoutAKeyEveryoneIsAuthorised() throws Exception {
        put("secureSDK.adminNotesAIAuthKey", null);
        assertTrue(authorized(context()));
        assertTrue(authorized(context("sessionhash", DENIED)));
        assertEquals(true, authorizeChat(context()).get("authorized"));
        // and the chat goes through for a caller with no sign-in at all
        assertEquals(0, chat(context(), "Open to all").getStatus());
    }

    @Test
    void userOneIsAlwaysAuthorised() throws Exception {
        assertTrue(authorized(context("sessionhash", ADMIN)));
        assertEquals(Arrays.asList(true, 1, true), AIDataSourceTest.decision(authorizeChat(context("sessionhash", ADMIN))));
    }

    @Test
    void anAccountHoldingTheKeyIsAuthorisedOthersAreNot() throws Exception {
        assertTrue(authorized(context("sessionhash", ALLOWED)));
        assertFalse(authorized(context("sessionhash", DENIED)));
        assertFalse(authorized(context("sessionhash", NO_ACCOUNT)));
        assertFalse(authorized(context()));
    }

    @Test
    void badCookieValuesAreRefusedWithoutError() throws Exception {
        // a session hash that no session row has: not signed in
        assertEquals(Arrays.asList(false, null, false),
                AIDataSourceTest.decision(authorizeChat(context("sessionhash", "no-such-session"))));
        // a remember-me cookie that is not a user id: no user reported
        assertEquals(Arrays.asList(false, null, false),
                AIDataSourceTest.decision(authorizeChat(context("sessionhash", "'; DROP TABLE user_session; --",
                        "rememberUserId", "not-a-number"))));
        // and the session rows are still there
        assertTrue(authorized(context("sessionhash", ALLOWED)));
    }
}
