package com.belvenix.servlet;

import com.belvenix.base.Config;
import com.belvenix.base.Reflection;
import com.belvenix.log.Logger;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Static helpers for servlets and filters: query strings, paths, cookies, HTML framing and
 * reporting errors to the client.
 */
public class ServletTools {

    private static Logger log = new Logger(ServletTools.class.getName());

    /**
     * Whether a DataSource of user-saved skins ("isc_userSkin") is available, from the setting
     * "hasUserSkinDS"; null when not set.
     */
    public static Boolean hasUserSkinDS = Config.getGlobal().getBoolean("hasUserSkinDS");

    /**
     * The parameters of a query string (with or without its leading "?"), URL-decoded as UTF-8.
     * A parameter given more than once keeps its first value; one without "=" maps to "".
     */
    public static Map parseQueryString(String queryString) throws Exception {
        Map params = new LinkedHashMap();
        if (queryString == null) return params;
        if (queryString.startsWith("?")) queryString = queryString.substring(1);
        String[] pairs = queryString.split("&");
        for (int i = 0; i < pairs.length; i++) {
            String pair = pairs[i];
            if (pair.length() == 0) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq == -1 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!params.containsKey(name)) params.put(name, value);
        }
        return params;
    }

    /**
     * The init parameters of a ServletConfig or FilterConfig as a Map.
     */
    public static Map servletOrFilterParametersToMap(Object servletOrFilterConfig) {
        Map params = new LinkedHashMap();
        Enumeration names = null;
        if (servletOrFilterConfig instanceof FilterConfig) {
            names = ((FilterConfig) servletOrFilterConfig).getInitParameterNames();
        } else if (servletOrFilterConfig instanceof ServletConfig) {
            names = ((ServletConfig) servletOrFilterConfig).getInitParameterNames();
        }
        while (names != null && names.hasMoreElements()) {
            String name = (String) names.nextElement();
            String value = servletOrFilterConfig instanceof FilterConfig
                    ? ((FilterConfig) servletOrFilterConfig).getInitParameter(name)
                    : ((ServletConfig) servletOrFilterConfig).getInitParameter(name);
            params.put(name, value);
        }
        return params;
    }

    /**
     * The MIME type for the file name the request's path ends with, or null when unknown.
     */
    public static String mimeTypeForContext(RequestContext context) {
        if (context == null || context.requestPath == null) return null;
        String path = context.requestPath;
        if (context.servletContext != null) {
            String mimeType = context.servletContext.getMimeType(path);
            if (mimeType != null) return mimeType;
        }
        return java.net.URLConnection.guessContentTypeFromName(path);
    }

    /**
     * The path the client originally asked for, relative to the context path (before any
     * forward), e.g. "/login.jsp".
     */
    public static String getInitialRequestURI(HttpServletRequest request) {
        String uri = (String) request.getAttribute("javax.servlet.forward.request_uri");
        if (uri == null) uri = request.getRequestURI();
        if (uri == null) return "";
        String contextPath = request.getContextPath();
        if (contextPath != null && contextPath.length() > 0 && uri.startsWith(contextPath)) {
            uri = uri.substring(contextPath.length());
        }
        return uri;
    }

    /**
     * Puts the context path in front of an absolute path of this application.
     */
    public static String adjustForContextPath(String path, HttpServletRequest request) {
        if (path == null || !path.startsWith("/") || path.startsWith("//")) return path;
        String contextPath = request.getContextPath();
        if (contextPath == null || contextPath.length() == 0
                || path.equals(contextPath) || path.startsWith(contextPath + "/")) {
            return path;
        }
        return contextPath + path;
    }

    public static String getCookieValue(String name, HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) return null;
        for (int i = 0; i < cookies.length; i++) {
            if (name.equals(cookies[i].getName())) return cookies[i].getValue();
        }
        return null;
    }

    /**
     * Sets a session cookie for the given path (made absolute for this application).
     */
    public static void setCookie(RequestContext context, String name, String value, String path) {
        Cookie cookie = new Cookie(name, value);
        cookie.setPath(cookiePath(path, context.request));
        cookie.setHttpOnly(true);
        context.response.addCookie(cookie);
    }

    /**
     * Tells the client to drop the named cookie of the given path (and domain, if not null).
     */
    public static void clearCookie(String name, RequestContext context, String path, String domain) {
        Cookie cookie = new Cookie(name, "");
        cookie.setPath(cookiePath(path, context.request));
        if (domain != null) cookie.setDomain(domain);
        cookie.setMaxAge(0);
        context.response.addCookie(cookie);
    }

    private static String cookiePath(String path, HttpServletRequest request) {
        if (path == null) {
            String contextPath = request.getContextPath();
            return contextPath == null || contextPath.length() == 0 ? "/" : contextPath;
        }
        return adjustForContextPath(path, request);
    }

    public static void sendHTMLStart(Writer out) throws IOException {
        out.write("<HTML><BODY>\n");
    }

    public static void sendHTMLEnd(Writer out) throws IOException {
        out.write("\n</BODY></HTML>");
    }

    /**
     * Logs a failure of request handling and reports it to the client with status 500 (when
     * the response is still open): the message and the exception, without its stack.
     */
    public static void handleServletError(HttpServletResponse response, String message, Throwable t) {
        t = Reflection.getRealTargetException(t);
        log.error("Servlet error: " + message, t);
        if (response != null && !response.isCommitted()) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        writeError(response, message, t);
    }

    /**
     * Writes the error (the message and the exception, without its stack) as the response
     * body, replacing any buffered output; the status is left alone.
     */
    static void writeError(HttpServletResponse response, String message, Throwable t) {
        if (response == null) return;
        try {
            if (!response.isCommitted()) {
                response.resetBuffer();
                response.setContentType("text/plain; charset=UTF-8");
            }
            PrintWriter out;
            try {
                out = response.getWriter();
            } catch (IllegalStateException ise) {
                out = new PrintWriter(new java.io.OutputStreamWriter(response.getOutputStream(), "UTF-8"));
            }
            out.write((message == null ? "" : message + "\n") + t.toString() + "\n");
            out.flush();
        } catch (Exception e) {
            log.warn("Unable to report the error to the client", e);
        }
    }
}
