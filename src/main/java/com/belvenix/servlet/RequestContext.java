package com.belvenix.servlet;

import com.belvenix.base.Config;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The servlet objects of the request being handled: the request (wrapped in an
 * ISCHttpServletRequest so that multipart fields and uploaded files are readable), the response,
 * the servlet context and the session, plus the writer the response is written through
 * (optionally gzip-compressed).
 * <p>
 * instance(...) returns the context already made for the same request and response, so a
 * servlet and the RPCManager it creates share one context (and one parse of a multipart body).
 * The context last made on a thread is available through getThreadLocal().
 */
public class RequestContext {

    public static Logger staticLog = new Logger(RequestContext.class.getName());

    private static final String CONTEXT_ATTRIBUTE = RequestContext.class.getName();

    private static final ThreadLocal<RequestContext> threadLocal = new ThreadLocal<RequestContext>();

    public ISCHttpServletRequest request;
    public HttpServletResponse response;
    public ServletContext servletContext;
    public HttpSession session;
    /**
     * The path of the request (its URI, context path included).
     */
    public String requestPath;

    private Writer out;
    private GZIPOutputStream compressedStream;
    private String contentType;

    /**
     * An empty context, for work done outside a request; its fields are set by the caller.
     */
    public RequestContext() {
    }

    private RequestContext(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response) {
        this.servletContext = servletContext;
        this.request = request == null ? null
                : (request instanceof ISCHttpServletRequest ? (ISCHttpServletRequest) request
                                                            : new ISCHttpServletRequest(request));
        this.response = response;
        if (request != null) {
            this.session = request.getSession(false);
            this.requestPath = request.getRequestURI();
        }
    }

    public static RequestContext instance(Servlet servlet, HttpServletRequest request, HttpServletResponse response) {
        ServletContext servletContext = null;
        ServletConfig servletConfig = servlet == null ? null : servlet.getServletConfig();
        if (servletConfig != null) servletContext = servletConfig.getServletContext();
        return instance(servletContext, request, response);
    }

    public static RequestContext instance(HttpServletRequest request, HttpServletResponse response) {
        return instance((ServletContext) null, request, response);
    }

    public static RequestContext instance(ServletContext servletContext, HttpServletRequest request,
                                          HttpServletResponse response) {
        if (servletContext == null && request != null) {
            try {
                servletContext = request.getServletContext();
            } catch (Throwable t) {
                // a request outside a running container
            }
        }
        if (servletContext == null) servletContext = ISCFile.servletContext;

        RequestContext context = null;
        if (request != null) {
            Object existing = request.getAttribute(CONTEXT_ATTRIBUTE);
            if (existing instanceof RequestContext) {
                RequestContext candidate = (RequestContext) existing;
                if (candidate.response == response
                        && (candidate.request == request || candidate.request.getRequest() == request)) {
                    context = candidate;
                    if (context.servletContext == null) context.servletContext = servletContext;
                }
            }
        }
        if (context == null) {
            context = new RequestContext(servletContext, request, response);
            if (request != null) request.setAttribute(CONTEXT_ATTRIBUTE, context);
        }
        threadLocal.set(context);
        return context;
    }

    /**
     * The context last made or looked up on this thread, or null.
     */
    public static RequestContext getThreadLocal() {
        return threadLocal.get();
    }

    static void setThreadLocal(RequestContext context) {
        if (context == null) threadLocal.remove();
        else threadLocal.set(context);
    }

    /**
     * The locale the client asked for (Accept-Language), else the server's default.
     */
    public Locale getLocale() {
        if (request != null && request.getLocale() != null) return request.getLocale();
        return Locale.getDefault();
    }

    /**
     * The writer the response body goes through.
     */
    public Writer out() throws IOException {
        if (out == null) out = response.getWriter();
        return out;
    }

    /**
     * Sends the response body through the given writer instead of the response's own.
     */
    public void setOut(Writer out) {
        this.out = out;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
        if (response != null) response.setContentType(contentType);
    }

    /**
     * Forbids the client and proxies to cache the response.
     */
    public void setNoCacheHeaders() {
        if (response == null) return;
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
    }

    /**
     * gzip-compresses the rest of the response when the client accepts it, the setting
     * "servlet.compress" is not false and nothing has been written yet.
     *
     * @return whether the response is compressed
     */
    public boolean _compressIfPossibleLocal() throws IOException {
        if (compressedStream != null) return true;
        if (response == null || request == null || out != null || response.isCommitted()) return false;
        if (!Config.getGlobal().getBoolean("servlet.compress", true)) return false;
        String acceptEncoding = request.getHeader("Accept-Encoding");
        if (acceptEncoding == null || acceptEncoding.toLowerCase().indexOf("gzip") == -1) return false;

        String charset = response.getCharacterEncoding();
        if (charset == null) charset = "UTF-8";
        response.setHeader("Content-Encoding", "gzip");
        response.addHeader("Vary", "Accept-Encoding");
        compressedStream = new GZIPOutputStream(response.getOutputStream());
        out = new OutputStreamWriter(compressedStream, charset);
        staticLog.debug("Compressing response of type " + contentType + " to " + requestPath);
        return true;
    }

    /**
     * Flushes what has been written and ends a compressed response.
     */
    public void completeResponse() throws IOException {
        if (out != null) out.flush();
        if (compressedStream != null) {
            compressedStream.finish();
            compressedStream.flush();
            compressedStream = null;
        }
    }

    public String getCookiesAsString() {
        StringBuffer buf = new StringBuffer("Cookies: ");
        Cookie[] cookies = request == null ? null : request.getCookies();
        if (cookies == null || cookies.length == 0) return buf.append("none").toString();
        for (int i = 0; i < cookies.length; i++) {
            if (i > 0) buf.append("; ");
            buf.append(cookies[i].getName()).append("=").append(cookies[i].getValue());
        }
        return buf.toString();
    }

    public String getHeadersAsString() {
        StringBuffer buf = new StringBuffer("Headers: ");
        if (request == null) return buf.append("none").toString();
        for (Enumeration names = request.getHeaderNames(); names != null && names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            buf.append("\n    ").append(name).append(": ");
            boolean first = true;
            for (Enumeration values = request.getHeaders(name); values.hasMoreElements(); ) {
                if (!first) buf.append(", ");
                buf.append(values.nextElement());
                first = false;
            }
        }
        return buf.toString();
    }

    public String getParamsAsString() {
        StringBuffer buf = new StringBuffer("Params: ");
        if (request == null) return buf.append("none").toString();
        Map params = request.getParameterMap();
        for (Iterator i = params.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            buf.append("\n    ").append(entry.getKey()).append(": ");
            String[] values = (String[]) entry.getValue();
            for (int j = 0; j < values.length; j++) {
                if (j > 0) buf.append(", ");
                buf.append(values[j]);
            }
        }
        return buf.toString();
    }
}
