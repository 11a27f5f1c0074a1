/*
 * Checks AuthenticationFilter with servlet doubles and no server. filter builds one from
 * name/value init parameters, run passes one request through doFilter and returns the recording
 * response, and login posts the admin user with a given password. Each test reuses one Session
 * across calls, so whatever the filter keeps there carries over: the saved target, the sign-in and
 * the failed-try counter. One Chain records every request the filter passes on, and its onRequest
 * hook can act inside doFilter or throw.
 */
package com.belvenix.auth;

import com.belvenix.examples.SecureAppDMI;
import com.belvenix.servlet.ISCHttpServletRequest;
import com.belvenix.servlet.RequestContext;
import com.belvenix.test.ServletDoubles;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The sign-in jobs, driven through doFilter: the user "admin" with the password "changeme" of the
 * simpleConfig authenticator in server.properties.
 */
public class AuthenticationFilterTest {

    static final String LOGIN = "/login/login.html";
    static final String LOGOUT = "/login/logout.html";
    static final String MAX = "/login/maxLoginAttemptsExceeded.html";

    /**
     * The defaults allow two tries. Extra pairs are added after them, so a repeated name such as
     * maxTries or authenticator is put later and replaces the default.
     */
    private static AuthenticationFilter filter(String... extra) throws Exception {
        List<String> params = new ArrayList<String>(List.of("authenticator", "simpleConfig", "loginPage", LOGIN,
                "logoutPage", LOGOUT, "maxLoginAttemptsExceededPage", MAX, "maxTries", "2"));
        params.addAll(List.of(extra));
        ServletDoubles.FilterConf conf = ServletDoubles.FilterConf.of("auth");
        // The list steps by two: element i is a name and i + 1 its value. An odd count would fail
        // with an index out of bounds.
        for (int i = 0; i < params.size(); i += 2) conf.params.put(params.get(i), params.get(i + 1));
        AuthenticationFilter filter = new AuthenticationFilter();
        filter.init(conf.http);
        return filter;
    }

    private static ServletDoubles.Response run(AuthenticationFilter filter, ServletDoubles.Request req,
                                               ServletDoubles.Chain chain) throws Exception {
        ServletDoubles.Response res = new ServletDoubles.Response();
        filter.doFilter(req.http, res.http, chain);
        return res;
    }

    private static ServletDoubles.Request login(ServletDoubles.Session session, String password) {
        return ServletDoubles.Request.post(LOGIN, session, "username", "admin", "password", password);
    }

    @Test
    public void signsInReturnsToTheFirstTargetAndSignsOut() throws Exception {
        AuthenticationFilter filter = filter();
        ServletDoubles.Session session = new ServletDoubles.Session();
        ServletDoubles.Chain chain = new ServletDoubles.Chain();

        // An unsigned request for a private page is redirected to the login page and never reaches
        // the chain. The filter keeps the URL with its query string for after sign-in.
        ServletDoubles.Response res = run(filter, ServletDoubles.Request.get("/secure/index.html?tab=2", session), chain);
        assertEquals(LOGIN, res.redirect);
        assertTrue(chain.requests.isEmpty());

        res = run(filter, login(session, "changeme"), chain);
        // A good sign-in redirects to the saved target, query included, instead of the default.
        assertEquals("/secure/index.html?tab=2", res.redirect);

        // downstream code (here the example DMI) reads the signed-in user
        List<Object> users = new ArrayList<Object>();
        // The hook runs inside doFilter, so RequestContext sees the request exactly as the filter
        // passed it on. Any exception is rethrown unchecked so that it still fails the test.
        chain.onRequest = req -> {
            try {
                RequestContext context = RequestContext.instance((HttpServletRequest) req, null);
                users.add(new SecureAppDMI().getUserInfo(context));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
        res = run(filter, ServletDoubles.Request.get("/secure/index.html", session), chain);
        assertEquals(200, res.status);
        // The filter passes on an ISCHttpServletRequest whose getRemoteUser gives the signed-in
        // name, and the example DMI reads the same user from it.
        assertTrue(chain.requests.get(0) instanceof ISCHttpServletRequest);
        assertEquals("admin", ((HttpServletRequest) chain.requests.get(0)).getRemoteUser());
        assertEquals("admin", ((Map) users.get(0)).get("username"));

        chain.onRequest = null;
        run(filter, ServletDoubles.Request.get(LOGOUT, session), chain);
        // Two requests have now reached the chain: the private page and the logout page. After
        // that, the session no longer opens private pages.
        assertEquals(2, chain.requests.size());   // the logout page is served
        res = run(filter, ServletDoubles.Request.get("/secure/index.html", session), chain);
        assertEquals(LOGIN, res.redirect);
    }

    @Test
    public void countsFailedTriesAndThenShowsTheMaxAttemptsPage() throws Exception {
        AuthenticationFilter filter = filter();
        ServletDoubles.Session session = new ServletDoubles.Session();
        ServletDoubles.Chain chain = new ServletDoubles.Chain();

        // With maxTries 2, the first wrong password gets no redirect, and the login page is served
        // again through the chain.
        ServletDoubles.Response res = run(filter, login(session, "wrong"), chain);
        assertNull(res.redirect);
        assertEquals(1, chain.requests.size());   // the login page again

        res = run(filter, login(session, "wrong"), chain);
        // The second failure reaches maxTries and redirects to the max-attempts page.
        assertEquals(MAX, res.redirect);
        // good credentials no longer count, nor does a private page open
        res = run(filter, login(session, "changeme"), chain);
        assertEquals(MAX, res.redirect);
        res = run(filter, ServletDoubles.Request.get("/secure/index.html", session), chain);
        assertEquals(MAX, res.redirect);
        // Still one request: nothing after the limit reached the chain.
        assertEquals(1, chain.requests.size());
    }

    @Test
    public void aSuccessResetsTheLoginCounter() throws Exception {
        AuthenticationFilter filter = filter();
        ServletDoubles.Session session = new ServletDoubles.Session();
        ServletDoubles.Chain chain = new ServletDoubles.Chain();
        run(filter, login(session, "wrong"), chain);
        // The filter keeps its state in a session map under the realm name, here the "auth" given
        // to FilterConf.of.
        Map realmState = (Map) session.attributes.get("auth");   // the realm defaults to the filter name
        assertEquals(1, realmState.get("loginCounter"));
        run(filter, login(session, "changeme"), chain);
        // The same map object is read again after the good sign-in, and its counter is back to 0.
        assertEquals(0, realmState.get("loginCounter"));
    }

    @Test
    public void unlimitedTriesStillCheckCredentials() throws Exception {
        // With maxTries 0, three wrong tries still leave sign-in open. The good one goes to the
        // default target because no private page was asked for first.
        AuthenticationFilter filter = filter("maxTries", "0");
        ServletDoubles.Session session = new ServletDoubles.Session();
        ServletDoubles.Chain chain = new ServletDoubles.Chain();
        for (int i = 0; i < 3; i++) run(filter, login(session, "wrong"), chain);
        ServletDoubles.Response res = run(filter, login(session, "changeme"), chain);
        assertEquals("/", res.redirect);   // defaultLoginRedirect
    }

    @Test
    public void acceptsARequestContextAuthenticator() throws Exception {
        // This later pair replaces simpleConfig as the authenticator.
        AuthenticationFilter filter = filter("authenticator", "requestContextConfig");
        ServletDoubles.Session session = new ServletDoubles.Session();
        ServletDoubles.Chain chain = new ServletDoubles.Chain();
        run(filter, login(session, "changeme"), chain);
        run(filter, ServletDoubles.Request.get("/secure/index.html", session), chain);
        // Only the private page reached the chain, since the sign-in itself was answered with a
        // redirect.
        assertEquals(1, chain.requests.size());
        // The principal passed on is an AuthenticatedUser named admin.
        Object user = ((HttpServletRequest) chain.requests.get(0)).getUserPrincipal();
        assertTrue(user instanceof AuthenticatedUser);
        assertEquals("admin", ((AuthenticatedUser) user).getName());
    }

    @Test
    public void aDownstreamFailureAnswersWithAnErrorStatus() throws Exception {
        AuthenticationFilter filter = filter();
        ServletDoubles.Session session = new ServletDoubles.Session();
        ServletDoubles.Chain chain = new ServletDoubles.Chain();
        run(filter, login(session, "changeme"), chain);
        // An unchecked exception from downstream must not escape doFilter. The response carries
        // status 500 instead.
        chain.onRequest = req -> { throw new IllegalStateException("backend down"); };
        ServletDoubles.Response res = run(filter, ServletDoubles.Request.get("/secure/index.html", session), chain);
        assertEquals(500, res.status);
    }
}
