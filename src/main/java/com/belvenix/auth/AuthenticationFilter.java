package com.belvenix.auth;

import com.belvenix.base.Reflection;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.ISCHttpServletRequest;
import com.belvenix.servlet.RequestContext;
import com.belvenix.servlet.ServletTools;
import com.belvenix.servlet.URIRegexFilter;
import com.belvenix.util.DataTools;
import com.belvenix.util.RegexRule;
import com.belvenix.xml.XML;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthenticationFilter extends URIRegexFilter {



    public void setLoginPage(String loginPage) {
        this.loginPage = loginPage;
    }
    public String loginPage = "/isomorphic/login/iscAuth/login.html";


    public void setLogoutPage(String logoutPage) {
        this.logoutPage = logoutPage;
    }
    public String logoutPage = "/isomorphic/login/iscAuth/logout.html";


    public void setMaxLoginAttemptsExceededPage(String maxLoginAttemptsExceededPage) {
        this.maxLoginAttemptsExceededPage = maxLoginAttemptsExceededPage;
    }
    public String maxLoginAttemptsExceededPage = "/isomorphic/login/iscAuth/maxLoginAttemptsExceeded.html";



    public void setDefaultLoginRedirect(String defaultLoginRedirect) {
        this.defaultLoginRedirect = defaultLoginRedirect;
    }
    public String defaultLoginRedirect = "/";


    public void setInitialTargetParam(String initialTargetParam) {
        this.initialTargetParam = initialTargetParam;
    }
    public String initialTargetParam = "initialTarget";


    // max successive login tries allowed; the setting authentication.maxTries unless set on the filter.
    // If zero or negative, the number of tries is unlimited.
    public void setMaxTries(String maxTries) {
        this.maxTries = Integer.valueOf(maxTries).intValue();
    }
    public int maxTries = config.getInt("authentication.maxTries", -1);


    /**
     * Authentication realm.  If not set, the filter name is used.
     */
    public void setRealm(String realm) {
        this.realm = realm;
    }
    public String realm;


    /**
     * Enable simple configuration of the "simpleConfig" authenticator by merely setting the
     * username and password on the filter config.
     */
    public void setUsername(String username) {
        this.username = username;
    }
    public String username;


    public void setPassword(String password) {
        this.password = password;
    }
    public String password;

    /**
     * Causes an IAuthenticator instance to be created to handle authentication requests for this URL.
     * The implementing class is looked up in the "authenticator.&lt;name&gt;" config block of server.properties.
     * <p>
     * If this is not explicitly set but username and password are set on the filter config, the "simpleConfig"
     * authenticator is used.
     */
    public void setAuthenticator(String name) throws Exception {

        String authenticatorImpl = config.getString("authenticator." + name);
        if (authenticatorImpl == null) {
            throw new Exception("Can't find config block for authenticator: " + name +
                    " - looking for authenticator." + name + " block in server.properties");
        } else {
            try {
                Reflection.classForName(authenticatorImpl);
            } catch (ClassNotFoundException e) {
                throw new Exception("authenticator." + name + " defines: " + authenticatorImpl +
                        " as its implementor, but no such class exists in the runtime (class.forName())");
            }
            Object instance = config.getClassInstance("authenticator." + name);
            authenticator = instance instanceof IRequestContextAuthenticator
                    ? new RequestContextAuthenticatorAdapter((IRequestContextAuthenticator) instance)
                    : (IAuthenticator) instance;
        }
    }

    protected IAuthenticator authenticator = null;

    /**
     * Logging support
     */
    protected Logger log;



    protected boolean enabled = Authentication.enabled;

    protected String filterName;


    public void init(FilterConfig filterConfig) throws ServletException {


        super.init(filterConfig);

        if (username != null && password != null && ServletTools.servletOrFilterParametersToMap(filterConfig).get("authenticator") == null) {
            // special-case: username and password set on the filter and no authenticator is explicitly
            // specified, default to the simpleConfig authenticator
            try {
                setAuthenticator("simpleConfig");
            } catch (Exception e) {
                if (log == null) log = new Logger(this.getClass().getName());
                log.error("can't auto-initialize simpleConfig authenticator - check your configuration", e);
                throw new ServletException(e.toString());
            }
        }

        if (authenticator instanceof ConfigAuthenticator) {
            if (username != null) {
                ((ConfigAuthenticator)authenticator).username = username;
            }
            if (password != null) {
                ((ConfigAuthenticator)authenticator).password = password;
            }
        }


        if (realm == null) {
            realm = filterConfig.getFilterName();
        }


        this.log = new Logger(this.getClass().getName(), filterConfig.getFilterName() + " (realm: " + realm + ")");


        try {

            if (!enabled) {
                log.warn("AuthenticationFilter present in web.xml, but authentication globally disabled in config via " +
                        "authentication.enabled: false.  Not initializing, will allow all requests without any checks.");
                return;
            }
            if (authenticator == null) {
                throw new Exception("No authenticator - set the authenticator init-param, or username and password for simpleConfig");
            }

            setDefaultAction("match");

            if (rules == null) {
                log.info("No rules file defined, treating all intercepted resources as private");
            } else {
                // Automatically add a rule to allow through the "login success" marker page
                try {
                    rules.add(0, new RegexRule("match:#^/isomorphic/login/loginSuccessMarker.html#", "authFilter default"));
                } catch (Exception e) {
                    log.error("Error initializing known good regex rule", e);
                }
            }

        } catch (Exception e) {
            log.error("Failed to initialize AuthenticationFilter.", e);
            throw new ServletException(e.getMessage());
        }
    }







    /**
     * Each request incoming to the authentication filter is checked to see if it's blocked, public, private, or a special page.  The
     * filter then either blocks the request, allows it straight through, or gates it.  If it's gated and the user is not
     * authenticated, the filter redirects to the login page.
     * <p>
     * A private resource is a resource that you must be logged-in to see.  The request is passed to the next
     * filter in the chain only if you're logged in.  Otherwise, you're redirected to a login page.  After a successful
     * login on the login page, the user is redirected to the initial target.
     * <p>
     * A public resource is allowed through for both logged in users and anonymous users.
     * <p>
     * If the authentication.enabled server.properties setting is set to 'false', all requests are allowed straight through.
     */
    public void _doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws ServletException, IOException {

        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        RequestContext context = null;
        boolean pushedLogContext = false;
        try {

            // if authentication is disabled, just let the request go through
            if (!enabled) {
                chain.doFilter(request, response);
                return;
            }

            // Save the fact that authentication is enabled in request scope
            request.setAttribute("_isc_authenticationEnabled", new Boolean(true));

            context = RequestContext.instance(servletContext, request, response);

            // Always initialize the session here for the authentication system to work
            context.session = request.getSession(true);
            context.request.setAttribute(Authentication.authenticatorKey, authenticator);
            authenticator.setRealm(context, realm);

            String comparePath = ServletTools.getInitialRequestURI(request);

            // The initialTarget query parameter is where the user is sent after logging in
            String initialTarget = context.request.getQueryParameter(initialTargetParam);
            if (initialTarget != null && !isLocalTarget(initialTarget, request)) {
                log.warn("Ignoring " + initialTargetParam + " that points outside this server");
                initialTarget = null;
            }
            if (comparePath.equals(loginPage) && initialTarget != null) {
                authenticator.setInitialTarget(context, initialTarget);
            }
            // otherwise look for an initial target saved by the authentication filter
            if (initialTarget == null) {
                initialTarget = authenticator.getInitialTarget(context);
            }

            // If credentials are included in the request, try to authenticate with them, unless maxTries has been reached
            if (authenticator.containsCredentials(context)) {

                int loginCounter = authenticator.getLoginCounter(context);
                if ((maxTries > 0 && loginCounter < maxTries) || maxTries <= 0) {
                    Principal user = authenticator.authenticate(context);

                    if (user != null) {
                        authenticator.setUser(context, user);

                        log.info("Authentication attempt succeeded");
                        // Reset the login counter.
                        authenticator.setLoginCounter(context, 0);

                        // Clear initial target now that it's been consumed.
                        authenticator.setInitialTarget(context, null);

                        ServletTools.clearCookie("loginRedirect", context, loginPage, null);

                        // if we were on the login page itself, redirect to the initial target, or the defaultLoginRedirect
                        if (comparePath.equals(loginPage)) {
                            if (initialTarget == null) {
                                initialTarget = ServletTools.adjustForContextPath(defaultLoginRedirect, request);
                            }
                            log.debug("Sending to initial target: " + initialTarget);
                            response.sendRedirect(initialTarget);
                            return;
                        }

                    } else {
                        // If the number of max tries is set, count the current try
                        if (maxTries > 0) {
                            authenticator.setLoginCounter(context, ++loginCounter);
                        }
                        log.info("Authentication failed, try # " + loginCounter);
                    }
                }

                if (maxTries > 0 && loginCounter >= maxTries) {
                    log.debug("Attempt to authenticate, but maxTries (" + maxTries + ") has been reached");
                    maxLoginsExceeded(context, comparePath);
                    return;
                }
            }

            if (comparePath.equals("/favicon.ico")) {
                chain.doFilter(request, response);

            } else if (comparePath.equals(maxLoginAttemptsExceededPage)) {
                // Special-case for the maxLoginAttemptsExceededPage
                context.setNoCacheHeaders();
                chain.doFilter(request, response);

            } else if (comparePath.equals(logoutPage)) {
                // Special-case for the logout page

                Principal user = authenticator.getUser(context);
                if (user != null) {
                    log.debug("Logging out (uid: " + user.getName() + ")");
                    authenticator.logout(context);
                }

                context.setNoCacheHeaders();
                chain.doFilter(request, response);

            } else if (comparePath.equals(loginPage)) {
                // Special-case for the login page

                String loginRedirect = authenticator.getInitialTarget(context);
                // The loginRedirect is the URL to return to after log in has taken place
                if (loginRedirect == null) {
                    loginRedirect = ServletTools.adjustForContextPath(defaultLoginRedirect, request);
                }

                // Remember the loginRedirect page, unless a loginRedirect cookie already exists
                String currentRedirect = ServletTools.getCookieValue("loginRedirect", context.request);
                if (currentRedirect == null) {
                    ServletTools.setCookie(context, "loginRedirect", loginRedirect, loginPage);
                }

                if (authenticator.getInitialTargetJsCallback(context) != null) {
                    RPCManager.writeIframePrefix(response.getWriter(), null, context, authenticator.getInitialTargetJsCallback(context));
                }

                chain.doFilter(request, response);

                if (authenticator.getInitialTargetJsCallback(context) != null) {
                    RPCManager.writeIframePostfix(response.getWriter());
                    authenticator.setInitialTargetJsCallback(context, null);
                }

            } else {

                RegexRule matchedRule = applyRules(comparePath);
                String action = matchedRule.getAction();

                if ("block".equals(action)) {

                    // Blocked resources are answered with 404 - not found
                    context.response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    log.warn("DENIED to access blocked resource: " + comparePath + " (matched by rule: " + matchedRule.toString() + ")");
                    return;
                }

                if ("match".equals(action)) {

                    Object userId = authenticator.getUserId(context);

                    // If the user isn't logged in, redirect to the login page
                    if (userId == null) {
                        // Ensure the login page doesn't get cached by the client
                        context.setNoCacheHeaders();

                        // If maxTries has already been exceeded, redirect to the "max login attempts exceeded" page
                        int loginCounter = authenticator.getLoginCounter(context);
                        if (maxTries > 0 && loginCounter >= maxTries) {
                            maxLoginsExceeded(context, comparePath);
                            return;
                        }

                        // remember the URI requested as the initial target
                        authenticator.setInitialTarget(context, getInitialTarget(context));

                        // jscallback may also have been provided in a multipart transaction
                        if (context.request.isMultipart()) {
                            Map reqProps = context.request.getStringParams();
                            String t = (String)reqProps.get("_transaction");
                            if (t != null) {
                                ValidationContext vc = new ValidationContext();
                                vc.setRestrictedXMLMode(true);
                                Object to = XML.toDSRecords(new StringReader(t), vc);
                                vc.freeResources();
                                authenticator.setInitialTargetJsCallback(context, (String)((Map)to).get("jscallback"));
                            }
                        }

                        response.sendRedirect(ServletTools.adjustForContextPath(loginPage, request));
                        String why = "not authenticated for realm: " + realm;
                        log.debug("REDIRECTING user to login page: " + loginPage + " for access to private resource: " + comparePath + " (" + why + ")");
                        return;
                    }

                    // Put the userId into the logger context, so messages logged during this request
                    // are marked with this user's ID
                    if (request.getAttribute("isc_auth_uid") == null) {
                        Logger.pushContext("uid: " + userId.toString());
                        pushedLogContext = true;
                        request.setAttribute("isc_auth_uid", userId);
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("ALLOWED authenticated access (uid: " + userId.toString() + ") to private resource: " + comparePath);
                    }

                } else if (log.isDebugEnabled()) {
                    log.debug("ALLOWED access to public resource: " + comparePath + " (matched by rule: " + matchedRule.toString() + ")");
                }
                // Wrap the request so downstream servlets/filters can see the authenticated principal
                ISCHttpServletRequest wrappedRequest = new ISCHttpServletRequest(request);
                wrappedRequest.setPrincipalContext(context, authenticator);

                authenticator.track(context);
                // Finally, allow access to the requested resource
                chain.doFilter(wrappedRequest, response);
            }

        } catch(ServletException se) {
            throw(se);
        } catch(IOException ioe) {
            throw(ioe);
        } catch(Exception e) {

            // other exceptions are logged, not propagated
            log.error("Caught exception in doFilter() - for URI: " + request.getRequestURI() + "\n" + DataTools.getStackTrace(e));
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }

        } finally {
            /*
             * remove the filter context
             */
            if (pushedLogContext) Logger.popContext();
            if (context != null) {
                //Attempt to complete the reply.
                try {
                    context.completeResponse();
                } catch(Exception e) {
                    ;
                }
                //Attempt to flush the reply to the output writer.
                try {
                    response.flushBuffer();
                } catch(Exception e) {
                    ;
                }
            }
        }
    }

    private String getInitialTarget(RequestContext context) {
        String initialTarget = context.requestPath;

        String queryString = context.request.getQueryString();
        if (queryString != null && queryString.length() > 0) {
            if (!queryString.startsWith("?")) {
                initialTarget += "?";
            }
            initialTarget += queryString;
        }
        return initialTarget;
    }

    private static boolean isLocalTarget(String target, HttpServletRequest request) {
        for (int i = 0; i < target.length(); i++) {
            if (target.charAt(i) < 0x20) return false;
        }
        if (target.startsWith("//") || target.startsWith("/\\") || target.startsWith("\\")) return false;
        try {
            URI uri = new URI(target);
            if (uri.getScheme() == null) return uri.getRawAuthority() == null;
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && request.getServerName().equalsIgnoreCase(uri.getHost());
        } catch (URISyntaxException e) {
            return target.startsWith("/");
        }
    }

    /**
     * Serves the filter with an IRequestContextAuthenticator, whose user (a Map or any object)
     * is kept as an AuthenticatedUser named by its "username", else by the submitted username.
     */
    private static class RequestContextAuthenticatorAdapter extends Authenticator {
        private IRequestContextAuthenticator target;

        RequestContextAuthenticatorAdapter(IRequestContextAuthenticator target) {
            this.target = target;
        }

        public boolean containsCredentials(RequestContext context) throws Exception {
            return target.containsCredentials(context);
        }

        public Principal authenticate(RequestContext context) throws Exception {
            Object user = target.authenticate(context);
            if (user == null || user instanceof Principal) return (Principal) user;
            Map record = user instanceof Map ? (Map) user : null;
            String name = record != null && record.get("username") != null
                    ? record.get("username").toString() : target.getUsername(context, user);
            return new AuthenticatedUser(name, record);
        }
    }

    private void maxLoginsExceeded(RequestContext context, String comparePath) throws Exception {
        // Redirect to the maxLoginAttemptsExceededPage page
        context.request.setAttribute("isc.TOO_MANY_LOGIN_ATTEMPTS", new Integer(maxTries));
        String maxTriesURL = maxLoginAttemptsExceededPage;
        if (maxTriesURL == null) {
            log.warn("maxTries is set, but maxLoginAttemptsExceededPage is not defined, defaulting to loginPage");
            maxTriesURL = loginPage;
        }
        log.debug("REDIRECTING user to: " + maxTriesURL + " for access to private resource: " + comparePath
                + " (user exceeded maximum login attempts limit of " + maxTries + ")");
        context.response.sendRedirect(ServletTools.adjustForContextPath(maxTriesURL, context.request));
    }
}
