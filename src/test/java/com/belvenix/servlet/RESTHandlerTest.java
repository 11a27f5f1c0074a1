/*
 * Calls RESTHandler's static helpers and its handleError directly, with servlet objects faked by
 * java.lang.reflect.Proxy. Each fake answers from a map keyed by method name, or by
 * "name:argument" for parameter lookups, and falls back to false, 0 or null. handler runs init
 * against such a config so that init parameters like hybridMode take effect. Response records the
 * status it receives, with -1 meaning never set, and collects everything written.
 */
package com.belvenix.servlet;

import com.belvenix.datasource.DSResponse;
import com.belvenix.util.ErrorMessage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * RESTHandler's raw REST detection, its error report and the HTTP status of errors in raw REST
 * and hybrid mode. No server runs.
 */
public class RESTHandlerTest {

    /**
     * Parameter lookups use "name:argument" keys; hashCode and equals go by identity. Primitive
     * returns fall back to false or 0 because a handler returning null for a primitive return type
     * throws NullPointerException.
     */
    static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(RESTHandlerTest.class.getClassLoader(), new Class[] {type},
            (p, m, args) -> {
                String name = m.getName();
                if (name.equals("getParameter") || name.equals("getInitParameter")) {
                    return answers.get(name + ":" + args[0]);
                }
                if (name.equals("hashCode")) return System.identityHashCode(p);
                if (name.equals("equals")) return p == args[0];
                if (answers.containsKey(name)) return answers.get(name);
                if (m.getReturnType() == boolean.class) return false;
                if (m.getReturnType() == int.class) return 0;
                return null;
            }));
    }

    /**
     * params are name and value pairs; a trailing name without a value is skipped by the loop
     * bound, and the method is always GET.
     */
    static HttpServletRequest request(String pathInfo, String... params) {
        Map<String, Object> answers = new HashMap<String, Object>();
        answers.put("getPathInfo", pathInfo);
        answers.put("getMethod", "GET");
        for (int i = 0; i + 1 < params.length; i += 2) answers.put("getParameter:" + params[i], params[i + 1]);
        return proxy(HttpServletRequest.class, answers);
    }

    /** A response that records its status (-1: never set) and body. */
    static class Response {
        /**
         * -1 stays when the handler never calls setStatus, which the hybrid-mode tests rely on.
         */
        int status = -1;
        StringWriter body = new StringWriter();
        final HttpServletResponse http = (HttpServletResponse) Proxy.newProxyInstance(
            RESTHandlerTest.class.getClassLoader(), new Class[] {HttpServletResponse.class}, (p, m, args) -> {
                switch (m.getName()) {
                    case "setStatus": status = (Integer) args[0]; return null;
                    // Each call returns a new writer over the same StringWriter, so all output
                    // collects in body.
                    case "getWriter": return new PrintWriter(body, true);
                    case "isCommitted": return false;
                    case "hashCode": return System.identityHashCode(p);
                    case "equals": return p == args[0];
                    default: return null;
                }
            });
    }

    /**
     * initParams are name and value pairs read through getInitParameter; the servlet context
     * answers nothing, and the servlet name is "rest".
     */
    static RESTHandler handler(String... initParams) throws Exception {
        Map<String, Object> config = new HashMap<String, Object>();
        for (int i = 0; i + 1 < initParams.length; i += 2) config.put("getInitParameter:" + initParams[i], initParams[i + 1]);
        config.put("getServletContext", proxy(ServletContext.class, new HashMap<String, Object>()));
        config.put("getServletName", "rest");
        RESTHandler handler = new RESTHandler();
        handler.init(proxy(ServletConfig.class, config));
        return handler;
    }

    @Test
    public void rawRestNeedsPathInfoBeyondTheSlash() {
        // Null path info and a bare "/" give no extra path, so only a path with a DataSource after
        // the slash counts as raw REST.
        assertNull(RESTHandler.getExtraPath(request(null)));
        assertNull(RESTHandler.getExtraPath(request("/")));
        assertEquals("/countryDS/5", RESTHandler.getExtraPath(request("/countryDS/5")));
        assertFalse(RESTHandler.isRawREST(request("/")));
        assertTrue(RESTHandler.isRawREST(request("/countryDS")));
    }

    @Test
    public void rawRestErrorsAre500WithoutHybridMode() throws Exception {
        RESTHandler handler = handler();
        Response response = new Response();
        // A raw REST error without hybrid mode sets 500, and the exception message still reaches
        // the body.
        handler.handleError(request("/countryDS"), response.http, new Exception("broken pipe"));
        assertEquals(500, response.status);
        assertTrue(response.body.toString().contains("broken pipe"));
    }

    @Test
    public void hybridModeParameterKeepsTheStatus() throws Exception {
        RESTHandler handler = handler();
        Response response = new Response();
        // A hybridMode request parameter leaves the status unset while still writing the message.
        handler.handleError(request("/countryDS", "hybridMode", "true"), response.http, new Exception("x"));
        assertEquals(-1, response.status);
        assertTrue(response.body.toString().contains("x"));
    }

    @Test
    public void hybridModeInitParameterIsTheDefault() throws Exception {
        // The init parameter sets the default; a request parameter of false overrides it and
        // brings back 500.
        RESTHandler handler = handler("hybridMode", "true");
        Response response = new Response();
        handler.handleError(request("/countryDS"), response.http, new Exception("x"));
        assertEquals(-1, response.status);

        response = new Response();
        handler.handleError(request("/countryDS", "hybridMode", "false"), response.http, new Exception("x"));
        assertEquals(500, response.status);
    }

    @Test
    public void nonRawErrorsKeepTheStatus() throws Exception {
        RESTHandler handler = handler();
        Response response = new Response();
        // Null path info is not raw REST, so the status is left unset.
        handler.handleError(request(null), response.http, new Exception("x"));
        assertEquals(-1, response.status);
    }

    @Test
    public void errorReportOfAMessage() {
        // The report carries the code and a list of messages; the writer receives the XML form,
        // one element per line, closing with a newline.
        DSResponse response = new DSResponse(null, "No such record", -9);
        StringWriter sw = new StringWriter();
        Map report = RESTHandler.getErrorReport(response, sw);
        assertEquals(-9, report.get("errorCode"));
        assertEquals(Collections.singletonList("No such record"), report.get("errorMessages"));
        assertEquals("<error>\n<code>-9</code>\n<messages>\n<message>No such record</message>\n</messages>\n</error>\n",
                     sw.toString());
    }

    @Test
    public void errorReportOfValidationErrors() {
        // Each field's errors appear in map order as "field: message"; a list expands to one entry
        // per element, whether ErrorMessage or String, and a null writer still yields the report
        // map.
        DSResponse response = new DSResponse(null, DSResponse.STATUS_VALIDATION_ERROR);
        Map<String, Object> errors = new LinkedHashMap<String, Object>();
        errors.put("name", Arrays.asList(new ErrorMessage("Must be unique"), "Too long"));
        errors.put("pk", new ErrorMessage("Required"));
        response.setErrors(errors);
        Map report = RESTHandler.getErrorReport(response, null);
        assertEquals(DSResponse.STATUS_VALIDATION_ERROR, report.get("errorCode"));
        assertEquals(Arrays.asList("name: Must be unique", "name: Too long", "pk: Required"),
                     (List) report.get("errorMessages"));
    }
}
