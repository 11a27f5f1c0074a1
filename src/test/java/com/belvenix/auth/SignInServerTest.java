/*
 * Exercises sign-in against the running server through RpcSession, which keeps one browser session
 * across calls. get fetches pages, signIn posts credentials, and dmi calls SecureAppDMI methods
 * and returns the decoded response map. location asserts a 302 and strips the scheme and host from
 * Location so that redirects compare as server paths.
 */
package com.belvenix.auth;

import com.belvenix.test.RpcSession;

import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Sign-in on the running server: AuthenticationFilter over /secure/* and /login/* (web.xml) with
 * the simpleConfig user admin/changeme and authentication.maxTries 3 of server.properties, and the
 * secureApp example's SecureAppDMI reporting the session's user over /svc/IDACall.
 */
public class SignInServerTest {

    private static String location(HttpResponse<String> response) {
        assertEquals(302, response.statusCode());
        return response.headers().firstValue("Location").orElse("").replaceFirst("^https?://[^/]+", "");
    }

    @Test
    public void privatePageNeedsASignInThatReturnsToItAndLogoutEndsIt() throws Exception {
        RpcSession browser = new RpcSession();
        // Before sign-in, the login DMI returns no data.
        assertNull(browser.dmi("secureApp", "SecureAppDMI", "login").get("data"));
        assertEquals("/login/login.html", location(browser.get("/secure/index.html?tab=2")));

        // Signing in returns to the page first asked for, query included.
        assertEquals("/secure/index.html?tab=2", location(browser.signIn("admin", "changeme")));
        HttpResponse<String> page = browser.get("/secure/index.html");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("Private area"));
        Map user = (Map) browser.dmi("secureApp", "SecureAppDMI", "login").get("data");
        // Both login and getUserInfo report the same map, which holds only the username.
        assertEquals(Map.of("username", "admin"), user);
        assertEquals(user, browser.dmi("secureApp", "SecureAppDMI", "getUserInfo").get("data"));

        assertTrue(browser.get("/login/logout.html").body().contains("Signed out"));
        assertEquals("/login/login.html", location(browser.get("/secure/index.html")));
        // After the logout page, the DMI no longer sees a user.
        assertNull(browser.dmi("secureApp", "SecureAppDMI", "getUserInfo").get("data"));

        // the example's own logout clears the user too
        browser.signIn("admin", "changeme");
        Map response = browser.dmi("secureApp", "SecureAppDMI", "logout");
        // The DMI's own logout answers with status 0, and private pages then redirect to the login
        // page again.
        assertEquals(0, response.get("status"), response.toString());
        assertEquals("/login/login.html", location(browser.get("/secure/index.html")));
    }

    @Test
    public void badCredentialsCountUntilTheMaxAttemptsPage() throws Exception {
        RpcSession browser = new RpcSession();
        location(browser.get("/secure/index.html"));
        // With maxTries 3, tries one and two are answered with the sign-in page and status 200.
        for (int i = 1; i < 3; i++) {
            HttpResponse<String> again = browser.signIn("admin", "wrong" + i);
            assertEquals(200, again.statusCode());
            assertTrue(again.body().contains("Sign in"));
        }
        // The third failure redirects to the max-attempts page. From then on, correct credentials
        // and private pages go there too.
        assertEquals("/login/maxLoginAttemptsExceeded.html", location(browser.signIn("admin", "wrong3")));
        assertEquals("/login/maxLoginAttemptsExceeded.html", location(browser.signIn("admin", "changeme")));
        assertEquals("/login/maxLoginAttemptsExceeded.html", location(browser.get("/secure/index.html")));
        assertTrue(browser.get("/login/maxLoginAttemptsExceeded.html").body().contains("Too many failed sign-in attempts"));
    }
}
