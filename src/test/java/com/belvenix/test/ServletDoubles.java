/*
 * Gives tests servlet-API objects without a container. Each nested class keeps public fields and
 * public methods named like its interface's; proxy wraps the instance in a java.lang.reflect.Proxy
 * that forwards each interface call to the same-named method, answers the rest with defaults, and
 * the result is published as the final field http. Request creates its Session on demand and keeps
 * it, and FilterConf hands out its own Context's proxy. rpcRequest and rpcResponse build one-off
 * proxies from a switch on the method name instead, with defaultValue filling in everything else.
 */
package com.belvenix.test;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Small javax.servlet test doubles. Each keeps what the test sets and records what the code under
 * test does, and is seen through its interface (field http); members not written here answer
 * null, false or 0.
 */
public class ServletDoubles {

    /**
     * Dispatches on the called method's name and parameter types. equals and hashCode go by the
     * proxy's own identity, and toString goes to impl.toString. A method impl lacks answers false,
     * 0 or 0L for boolean, int and long results, and null otherwise.
     */
    static <T> T proxy(Class<T> type, Object impl) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (p, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                if (m.getName().equals("equals")) return p == args[0];
                if (m.getName().equals("hashCode")) return System.identityHashCode(p);
                return impl.toString();
            }
            Method own;
            try {
                // getMethod finds only public methods, so a double's method must stay public to be
                // reached through http.
                own = impl.getClass().getMethod(m.getName(), m.getParameterTypes());
            } catch (NoSuchMethodException e) {
                Class r = m.getReturnType();
                if (r == boolean.class) return false;
                if (r == int.class) return 0;
                if (r == long.class) return 0L;
                return null;
            }
            try {
                return own.invoke(impl, args);
            } catch (InvocationTargetException e) {
                // Rethrowing the cause rather than the InvocationTargetException lets tests see
                // the exception type the double itself threw, such as Session's
                // IllegalStateException.
                throw e.getCause();
            }
        }));
    }

    /**
     * A session whose attributes live in a map. After invalidate, every attribute call and a
     * second invalidate throw IllegalStateException, while getId still answers.
     */
    public static class Session {
        public Map<String, Object> attributes = new HashMap<String, Object>();
        public boolean invalid;
        public final HttpSession http = proxy(HttpSession.class, this);

        private void check() {
            if (invalid) throw new IllegalStateException("session invalidated");
        }
        public Object getAttribute(String name) { check(); return attributes.get(name); }
        public void setAttribute(String name, Object value) {
            check();
            // A null value removes the name, so setAttribute(name, null) and removeAttribute leave
            // the same state.
            if (value == null) attributes.remove(name); else attributes.put(name, value);
        }
        public void removeAttribute(String name) { check(); attributes.remove(name); }
        public Enumeration<String> getAttributeNames() { check(); return Collections.enumeration(attributes.keySet()); }
        /**
         * Built from this object's identity hash, so the id stays fixed for one Session but can
         * differ between runs.
         */
        public String getId() { return "test-session-" + System.identityHashCode(this); }
        public void invalidate() { check(); invalid = true; }
    }

    /**
     * A request whose fields tests set directly. Each parameter holds exactly one value, and
     * Content-Type is the only header it reports.
     */
    public static class Request {
        public String method = "GET";
        public String requestURI;
        public String contextPath = "";
        public String queryString;
        public String contentType;
        public Map<String, String> params = new LinkedHashMap<String, String>();
        public Map<String, Object> attributes = new HashMap<String, Object>();
        public Session session;
        public Cookie[] cookies;
        public final HttpServletRequest http = proxy(HttpServletRequest.class, this);

        /** A GET of uri (path plus an optional "?query") in the given session (null: none yet). */
        public static Request get(String uri, Session session) {
            Request r = new Request();
            // Splits at the first '?': "/shop/list?page=2&x=1" gives requestURI "/shop/list" and
            // queryString "page=2&x=1". With no '?' the query string is null, and "/shop?" gives
            // an empty one.
            int q = uri.indexOf('?');
            r.requestURI = q == -1 ? uri : uri.substring(0, q);
            r.queryString = q == -1 ? null : uri.substring(q + 1);
            r.session = session;
            return r;
        }

        /** A form POST of the name/value pairs to uri. */
        public static Request post(String uri, Session session, String... nameValues) {
            Request r = get(uri, session);
            r.method = "POST";
            r.contentType = "application/x-www-form-urlencoded";
            // Names and values come in pairs: a trailing name without a value is dropped, and a
            // repeated name keeps its last value in its first position.
            for (int i = 0; i + 1 < nameValues.length; i += 2) r.params.put(nameValues[i], nameValues[i + 1]);
            return r;
        }

        public String getMethod() { return method; }
        public String getRequestURI() { return requestURI; }
        /**
         * Built from requestURI alone; contextPath is not part of it.
         */
        public StringBuffer getRequestURL() { return new StringBuffer("http://localhost" + requestURI); }
        public String getContextPath() { return contextPath; }
        public String getQueryString() { return queryString; }
        public String getContentType() { return contentType; }
        public String getServerName() { return "localhost"; }
        public String getHeader(String name) { return "Content-Type".equalsIgnoreCase(name) ? contentType : null; }
        public Enumeration<String> getHeaderNames() { return Collections.emptyEnumeration(); }
        public Cookie[] getCookies() { return cookies; }
        public String getParameter(String name) { return params.get(name); }
        public String[] getParameterValues(String name) {
            // Every present parameter has one value, so the array is always one element long, or
            // null for an absent name.
            return params.containsKey(name) ? new String[] {params.get(name)} : null;
        }
        public Map<String, String[]> getParameterMap() {
            Map<String, String[]> map = new LinkedHashMap<String, String[]>();
            for (String name : params.keySet()) map.put(name, getParameterValues(name));
            return map;
        }
        public Enumeration<String> getParameterNames() { return Collections.enumeration(params.keySet()); }
        public Object getAttribute(String name) { return attributes.get(name); }
        public void setAttribute(String name, Object value) {
            if (value == null) attributes.remove(name); else attributes.put(name, value);
        }
        public void removeAttribute(String name) { attributes.remove(name); }
        public Enumeration<String> getAttributeNames() { return Collections.enumeration(attributes.keySet()); }
        public HttpSession getSession(boolean create) {
            // getSession() or getSession(true) creates a Session once and keeps it in the field,
            // so every later call, getSession(false) included, returns that same HttpSession
            // proxy.
            if (session == null && create) session = new Session();
            return session == null ? null : session.http;
        }
        public HttpSession getSession() { return getSession(true); }
    }

    /**
     * Records what the code under test sends. Status starts at 200, sendError and sendRedirect
     * mark the response committed, and text written through getWriter lands in body.
     */
    public static class Response {
        public int status = 200;
        public String redirect;
        public Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
        public List<Cookie> cookies = new ArrayList<Cookie>();
        public StringWriter body = new StringWriter();
        public boolean committed;
        private PrintWriter writer = new PrintWriter(body);
        public final HttpServletResponse http = proxy(HttpServletResponse.class, this);

        public void sendError(int sc) { status = sc; committed = true; }
        /**
         * The message is dropped; only the status code is kept.
         */
        public void sendError(int sc, String message) { sendError(sc); }
        public void sendRedirect(String location) { status = 302; redirect = location; committed = true; }
        public void setStatus(int sc) { status = sc; }
        public int getStatus() { return status; }
        public void setHeader(String name, String value) {
            // Copied into an ArrayList because singletonList cannot grow, and a later addHeader on
            // the same name appends to this list.
            headers.put(name, new ArrayList<String>(Collections.singletonList(value)));
        }
        public void addHeader(String name, String value) {
            // Header names are plain map keys, so they are matched case-sensitively.
            headers.computeIfAbsent(name, n -> new ArrayList<String>()).add(value);
        }
        public void setDateHeader(String name, long date) { setHeader(name, String.valueOf(date)); }
        /**
         * Only the first value is returned, even after several addHeader calls on the name.
         */
        public String getHeader(String name) { return headers.containsKey(name) ? headers.get(name).get(0) : null; }
        public Collection<String> getHeaders(String name) {
            return headers.containsKey(name) ? headers.get(name) : Collections.<String>emptyList();
        }
        public boolean containsHeader(String name) { return headers.containsKey(name); }
        public void addCookie(Cookie cookie) { cookies.add(cookie); }
        public PrintWriter getWriter() { return writer; }
        /**
         * Pushes the writer's output into body and marks the response committed, so isCommitted
         * turns true.
         */
        public void flushBuffer() { writer.flush(); committed = true; }
        public boolean isCommitted() { return committed; }
        /**
         * Clears the text in body but leaves status, headers and committed as they were.
         */
        public void resetBuffer() { body.getBuffer().setLength(0); }
        /**
         * The content type is discarded; getCharacterEncoding answers UTF-8 whatever was set.
         */
        public void setContentType(String type) { }
        public String getCharacterEncoding() { return "UTF-8"; }
    }

    /** Records the requests passed down; onRequest runs inside each call. */
    public static class Chain implements FilterChain {
        /**
         * Requests are kept in call order; the response passed alongside is not recorded.
         */
        public List<ServletRequest> requests = new ArrayList<ServletRequest>();
        public Consumer<ServletRequest> onRequest;

        public void doFilter(ServletRequest request, ServletResponse response) {
            requests.add(request);
            // The hook runs before doFilter returns, so a test can act at the point where the rest
            // of the chain would run.
            if (onRequest != null) onRequest.accept(request);
        }
    }

    public static class Context {
        public String realPath;
        public final ServletContext http = proxy(ServletContext.class, this);

        /**
         * Appends the path to realPath as plain text: realPath "/tmp/app" and "/WEB-INF/x" give
         * "/tmp/app/WEB-INF/x". While realPath is unset the answer is null.
         */
        public String getRealPath(String path) { return realPath == null ? null : realPath + path; }
        public String getContextPath() { return ""; }
    }

    public static class FilterConf {
        public String name;
        public Map<String, String> params = new LinkedHashMap<String, String>();
        /**
         * Each FilterConf has its own Context, and getServletContext returns that Context's proxy,
         * so setting context.realPath changes what the filter sees.
         */
        public Context context = new Context();
        public final FilterConfig http = proxy(FilterConfig.class, this);

        /** A filter config of the given name and init-param name/value pairs. */
        public static FilterConf of(String name, String... nameValues) {
            FilterConf c = new FilterConf();
            c.name = name;
            // Same pairing rule as Request.post: an unpaired last name is ignored and a repeated
            // name keeps its last value.
            for (int i = 0; i + 1 < nameValues.length; i += 2) c.params.put(nameValues[i], nameValues[i + 1]);
            return c;
        }

        public String getFilterName() { return name; }
        public String getInitParameter(String name) { return params.get(name); }
        public Enumeration<String> getInitParameterNames() { return Collections.enumeration(params.keySet()); }
        public ServletContext getServletContext() { return context.http; }
    }

    // A browser's POST of a transaction to IDACall and its response, as far as RPCManager and
    // IDACall read and write them.

    /** A POST of the transaction (_transaction) to IDACall, in a session that holds nothing. */
    public static HttpServletRequest rpcRequest(String transaction) {
        // The session proxy answers every call, equals and getAttribute included, with
        // defaultValue of its return type, so it never holds an attribute and setAttribute has no
        // effect.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(ServletDoubles.class.getClassLoader(),
                new Class[] {HttpSession.class}, (proxy, method, args) -> defaultValue(method.getReturnType()));
        Map<String, String> params = Collections.singletonMap("_transaction", transaction);
        return (HttpServletRequest) Proxy.newProxyInstance(ServletDoubles.class.getClassLoader(),
                new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    // Matches on the method name only, so getSession() and getSession(boolean)
                    // return the same empty session, and getParameter answers null for every name
                    // but _transaction.
                    switch (method.getName()) {
                        case "getQueryString": return "isc_rpc=1";
                        case "getParameter": return params.get(args[0]);
                        case "getParameterNames": return Collections.enumeration(params.keySet());
                        case "getHeaderNames": return Collections.emptyEnumeration();
                        case "getMethod": return "POST";
                        case "getRequestURI": return "/idacall";
                        case "getCharacterEncoding": return "UTF-8";
                        case "getSession": return session;
                        default: return defaultValue(method.getReturnType());
                    }
                });
    }

    /** A response whose output stream writes into body (its writer writes nowhere). */
    public static HttpServletResponse rpcResponse(ByteArrayOutputStream body) {
        // Each written byte goes straight into body; isReady always answering true and
        // setWriteListener doing nothing make the stream always writable.
        ServletOutputStream out = new ServletOutputStream() {
            public void write(int b) { body.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
        };
        // Text written through getWriter goes into a StringWriter no caller can reach.
        PrintWriter writer = new PrintWriter(new StringWriter());
        return (HttpServletResponse) Proxy.newProxyInstance(ServletDoubles.class.getClassLoader(),
                new Class[] {HttpServletResponse.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getOutputStream": return out;
                        case "getWriter": return writer;
                        default: return defaultValue(method.getReturnType());
                    }
                });
    }

    /**
     * Same fallback values that proxy uses for methods a double lacks.
     */
    private static Object defaultValue(Class type) {
        if (type == boolean.class) return Boolean.FALSE;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        return null;
    }
}
