package com.belvenix.servlet;

import com.belvenix.base.UpdateWithoutPKException;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.js.JSONFilter;
import com.belvenix.log.Logger;
import com.belvenix.openapi.SpecificationContextEditor;
import com.belvenix.rpc.ClientMustResubmitException;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.RestRequestParser;
import com.belvenix.util.ErrorMessage;

import freemarker.cache.ClassTemplateLoader;
import freemarker.cache.MultiTemplateLoader;
import freemarker.cache.TemplateLoader;
import freemarker.cache.WebappTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;
import freemarker.template.TemplateNotFoundException;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;

/**
 * Servlet for REST-style data requests: GET paths ending in .yaml serve a generated OpenAPI
 * document, requests with extra path info run in raw REST mode, and all other requests go through
 * the RestRequestParser.
 */
public class RESTHandler extends BaseServlet {

	public static final String WRAP_JSON_RESPONSES      = "wrapJSONResponses";
	public static final String JSON_PREFIX_PARAM_NAME   = "jsonPrefix";
	public static final String JSON_SUFFIX_PARAM_NAME   = "jsonSuffix";
	public static final String DEFAULT_DATA_FORMAT      = "defaultDataFormat";
    public static final String DYNAMIC_DATA_FORMAT_PARAM_NAME = "dynamicDataFormatParamName";
    public static final String HYBRID_MODE              = "hybridMode";

	private final Logger log = new Logger(getClass().getCanonicalName());

	private Boolean wrapJSONResponses;
    private Boolean rawRestHybridMode;

	private String jsonPrefix;
	private String jsonSuffix;
	private String defaultDataFormat;
    private String dynamicDataFormatParamName;

    /*
     * Requests ending in .yaml return an OpenAPI specification; requests
     * with extra path info are handled in raw REST mode.
     */

    private Configuration freemarkerConfig = null;

	public void init() throws ServletException {
		super.init();

		// wrapJSONResponses (servlet init parameter takes precedence over context parameter)
		wrapJSONResponses = true;
        // Servlet init parameter wins over the context parameter; Boolean.valueOf treats any text
        // other than "true" (in any case) as false.
        String parameterWrapJSON = getInitParameter(WRAP_JSON_RESPONSES);
        if (parameterWrapJSON != null) {
            wrapJSONResponses = Boolean.valueOf(parameterWrapJSON);
        } else {
            parameterWrapJSON = getServletContext().getInitParameter(WRAP_JSON_RESPONSES);
            if (parameterWrapJSON != null) {
                wrapJSONResponses = Boolean.valueOf(parameterWrapJSON);
            }
        }
		log.debug("Wrapping json responses:" + wrapJSONResponses.toString());

		// json prefix (servlet init parameter takes precedence over context parameter)
        String parameterJSONPrefix = getInitParameter(JSON_PREFIX_PARAM_NAME);
		if (parameterJSONPrefix != null) {
            jsonPrefix = parameterJSONPrefix;
        } else {
            parameterJSONPrefix = getServletContext().getInitParameter(JSON_PREFIX_PARAM_NAME);
            if (parameterJSONPrefix != null) {
                jsonPrefix = parameterJSONPrefix;
            }
        }
		log.debug("json prefix:" + jsonPrefix);
		
		// json suffix (servlet init parameter takes precedence over context parameter)
        String parameterJSONSuffix = getInitParameter(JSON_SUFFIX_PARAM_NAME);
        if (parameterJSONSuffix != null) {
		    jsonSuffix = parameterJSONSuffix;
        } else {
            parameterJSONSuffix = getServletContext().getInitParameter(JSON_SUFFIX_PARAM_NAME);
            if (parameterJSONSuffix != null) {
                jsonSuffix = parameterJSONSuffix;
            }
        }
		log.debug("json suffix:" + jsonSuffix);


		// default data format
        String parameterDefaultDataFormat = getInitParameter(DEFAULT_DATA_FORMAT);
        // Unlike the boolean settings above, this setting stays null when neither parameter is
        // given, which lets processRequest pick a format for each request.
        if (parameterDefaultDataFormat == null) {
            parameterDefaultDataFormat = getServletContext().getInitParameter(DEFAULT_DATA_FORMAT);
        }
        if (parameterDefaultDataFormat != null) {
            // Any value other than xml or json, in any case, falls back to xml with a warning, so
            // defaultDataFormat is always lower case once it is set.
            if (!("xml".equalsIgnoreCase(parameterDefaultDataFormat) || "json".equalsIgnoreCase(parameterDefaultDataFormat))) {
                defaultDataFormat = "xml";
                log.warn("Specified incorrect '" + DEFAULT_DATA_FORMAT + "':" + parameterDefaultDataFormat +
                    ". Using default - xml");
            } else {
                defaultDataFormat = parameterDefaultDataFormat.toLowerCase();
            }
        }
		log.debug("Default response data format:" + defaultDataFormat);

        // dynamic data format name
		// Defaults to isc_dataFormat
		String dynamicDataFormatParamName = getInitParameter("dynamicDataFormatParamName");
		if (dynamicDataFormatParamName == null) {
			dynamicDataFormatParamName = getServletContext().getInitParameter(DYNAMIC_DATA_FORMAT_PARAM_NAME);
		}
		if (dynamicDataFormatParamName != null) {
			this.dynamicDataFormatParamName = dynamicDataFormatParamName;
		} else {
			this.dynamicDataFormatParamName = "isc_dataFormat";
		}

		// hybrid mode
		rawRestHybridMode = false;
		String hybridMode = getInitParameter("hybridMode");
		if (hybridMode != null) {
            rawRestHybridMode = Boolean.valueOf(hybridMode);
        } else {
            hybridMode = getServletContext().getInitParameter(HYBRID_MODE);
            if (hybridMode != null) {
                rawRestHybridMode = Boolean.valueOf(hybridMode);
            }
        }
		log.debug("Raw REST hybridMode default:" + rawRestHybridMode);

        freemarkerConfig = new Configuration(Configuration.VERSION_2_3_28);

        // Prepend user templates to our built-in defaults so they take precedence
        String userTemplates = getInitParameter("openapiTemplateDirectory");
        if (userTemplates == null) {
            // Relative to the web application root; a missing directory leaves only the built-in
            // templates on the classpath.
            userTemplates = "WEB-INF/openapi";
        }
        WebappTemplateLoader wtl = new WebappTemplateLoader(
            getServletContext(), userTemplates);

        ClassTemplateLoader ctl = new ClassTemplateLoader(
            this.getClass(), "/com/belvenix/openapi");

        // Loader order decides precedence: a template found in the webapp directory hides the
        // built-in one with the same name.
        MultiTemplateLoader mtl = new MultiTemplateLoader(
            new TemplateLoader[] { wtl, ctl });

        freemarkerConfig.setTemplateLoader(mtl);
        freemarkerConfig.setDefaultEncoding("UTF-8");
        freemarkerConfig.setLogTemplateExceptions(false);
        freemarkerConfig.setWrapUncheckedExceptions(true);
        // Template errors are rethrown rather than written into the output, so a broken template
        // yields an exception instead of a half-written document.
        freemarkerConfig.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
    }

	public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		processRequest(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		if (request.getRequestURI().endsWith(".yaml")) {
    		processDocumentationRequest(request, response);
        } else {
            processRequest(request,response);
        }
	}

    public void doPut(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        if (isRawREST(request)) {
            processRequest(request,response);
        } else {
            // Only raw REST requests support this method
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        }
    }

    public void doPatch(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        if (isRawREST(request)) {
            processRequest(request,response);
        } else {
            // Only raw REST requests support this method
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        }
    }

    public void doDelete(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        if (isRawREST(request)) {
            processRequest(request,response);
        } else {
            // Only raw REST requests support this method
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        }
    }

	public void processRequest(HttpServletRequest request,
							   HttpServletResponse response)
	throws ServletException, IOException {

		String encoding = getServletConfig().getInitParameter(
											"encoding");
		if (encoding == null)
			 encoding = config.getString("RPCManager.defaultCharset", "UTF-8");
		// The value "none" skips both the request encoding and the response content type, leaving
		// them to the container.
		if (!encoding.toLowerCase().equals("none")) {
			request.setCharacterEncoding(encoding);
			response.setContentType("application/json;charset=" + encoding);
		}

        String defaultDataFormat = this.defaultDataFormat;
        if (defaultDataFormat == null) {
            // With no configured default, raw REST requests answer in json and all others in xml;
            // a configured value overrides both.
            defaultDataFormat = isRawREST(request) ? "json" : "xml";
            log.debug("Defaulting response data format to " + defaultDataFormat);
        }

    	RequestTimer requestTimer = new RequestTimer(request);

		try {
			RequestContext context = RequestContext.instance(this, request, response);
            RPCManager rpcManager = null;
            try {
                RestRequestParser parser = new RestRequestParser(defaultDataFormat, dynamicDataFormatParamName);
                parser.setWrapJSONResponses(wrapJSONResponses);
                parser.setHybridModeDefault(rawRestHybridMode);
                parser.setJSONPrefix(jsonPrefix);
                parser.setJSONSuffix(jsonSuffix);
                rpcManager = new RPCManager(this,request,response,parser);

                // The parser can reject a request while building it; that error is sent as the
                // response and no operation runs.
                DSResponse errorResponse = parser.getErrorResponse();
                if (errorResponse != null) {
                    sendRawRestErrorResponse(rpcManager, errorResponse);
                    return;
                }
            } catch (ClientMustResubmitException cmre) {
                // Client will resubmit the request
                return;
            }
			processRestTransaction(rpcManager, context);
		}
		catch (Throwable e) {
			handleError(request, response, e);
		} finally {
			requestTimer.stop();
	        try {
	            response.flushBuffer();
	        } catch (IOException ioe) { }
		}
	}

    protected SpecificationContextEditor getSpecificationContextEditor() {
        return new SpecificationContextEditor();
    }


	private void processDocumentationRequest(
                HttpServletRequest request,
                HttpServletResponse response) {
        try {

            // The base name of the URI picks the document: "/x/openapi.yaml" gives "openapi", and
            // "isomorphic" and "openapi" are special names; any other name is treated as a
            // DataSource ID.
            String spec = FilenameUtils.getBaseName(request.getRequestURI());
            Map<String, Object> context = new LinkedHashMap<String, Object>();

            URI servletUrl = URI.create(request.getRequestURL().toString())
                                .resolve(request.getContextPath() + request.getServletPath());
            context.put("servletUrl", servletUrl);

            StringWriter servers = new StringWriter();
            freemarkerConfig.getTemplate("_servers.ftl")
                .process(context, servers);

            StringWriter info = new StringWriter();
            // dump copies the template source without running it, so _info.yaml goes into the
            // document exactly as written.
            freemarkerConfig.getTemplate("_info.yaml").dump(info);

            context.put("oasVersion", "3.0.2");
            context.put("infoFragment", info.toString());
            context.put("serversFragment", servers.toString());
            context.put("wrapJSONResponses", wrapJSONResponses);
            // These defaults only show in the generated document; the live response wrapper is
            // configured through RestRequestParser.
            if (wrapJSONResponses) {
                context.put("jsonPrefix", jsonPrefix != null ? jsonPrefix
                    : "<SCRIPT>//'\"]]>>isc_JSONResponseStart>>");
                context.put("jsonSuffix", jsonSuffix != null ? jsonSuffix
                    : "//isc_JSONResponseEnd");
            }
            context.put("dynamicDataFormatParamName",
                dynamicDataFormatParamName);

            // Subclasses can override getSpecificationContextEditor() in order
            // to edit the context with whatever formats or naming conventions they want
            SpecificationContextEditor editor = getSpecificationContextEditor();

            if ("isomorphic".equals(spec)) {
                editor.editFrameworkContext(context);
            } else if ("openapi".equals(spec)) {
                // The document describes raw REST paths, which default to json like the
                // DataSource documents below.
                context.put("defaultDataFormat",
                    defaultDataFormat != null ? defaultDataFormat :
                    "json");

                // Edit the openapi context, then process the tags template
                // into the tags fragment
                editor.editOpenAPIContext(context);
                StringWriter tags = new StringWriter();
                freemarkerConfig.getTemplate("_tags.ftl")
                    .process(context, tags);
                context.put("tagsFragment", tags.toString());

            } else {
                // datasource
                if (DataSource.forName(spec, null) == null) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, "No such DataSource: " + spec);
                    return;
                }
                context.put("defaultDataFormat",
                    defaultDataFormat != null ? defaultDataFormat :
                    "json");
                context.put("hybridMode", rawRestHybridMode);

                editor.editDataSourceContext(spec, context);

            }

            // Select the freemarker template ...
            String filename = spec;
            try {
                // Probes for a template named after the spec; if none exists the generic
                // datasource template is used, while any other load error aborts the request.
                freemarkerConfig.getTemplate(spec + ".ftl");
            } catch (TemplateNotFoundException e) {
                filename = "datasource"; // Fallback method for datasources
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            final Template template = freemarkerConfig.getTemplate(
                filename + ".ftl");

            StringWriter writer = new StringWriter();
            template.process(context, writer);

            String content = writer.toString();

            response.setContentType("text/yaml;charset=UTF-8");
            response.setContentLength(content.getBytes("UTF-8").length);
            response.getWriter().write(content);

        } catch (Exception e) {
            // Every failure is rethrown unchecked, so documentation errors skip handleError and
            // reach the container.
            throw new RuntimeException(e);
        }
    }

	public void processRestTransaction(RPCManager rpcManager, RequestContext context)
			throws Exception {
		log.info("Performing " + rpcManager.requestCount() + " operation(s)");
		Object requestObject;
		// Entries that are not DSRequests are skipped and get no response from this loop.
		for (Iterator iter = rpcManager.getRequests().iterator(); iter.hasNext();) {
			requestObject = iter.next();
			if (requestObject instanceof DSRequest) {
				DSRequest dsRequest = (DSRequest) requestObject;

                // Pass the singularResponse request parameter on to the DSRequest
                if ("true".equals(context.request.getParameter("singularResponse"))) {
                    dsRequest.setParameter("singularResponse", Boolean.TRUE);
                }

				// Each operation fails on its own: an exception is logged and sent as that
				// request's failure, and the loop goes on with the rest.
				try {
					DSResponse dsResponse = handleDSRequest(dsRequest, rpcManager, context);
					// a failed raw REST operation is an HTTP error too, unless hybrid mode is on
					if (dsResponse != null && dsResponse.getStatus() < 0 && isRawREST(context.request)) {
						String hybridParam = context.request.getParameter("hybridMode");
						if (!(hybridParam != null ? Boolean.valueOf(hybridParam) : rawRestHybridMode)) {
							context.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						}
					}
					rpcManager.send(dsRequest, dsResponse);
				} catch (Exception e) {
					log.forceError("Error executing operation: " + dsRequest.getOperation(), e);
					rpcManager.sendFailure(dsRequest, e);
				}
			}
		}
	}

    /**
     * This is a convenience method intended for use in subclasses, to generate
     * a standard error {@code Map} based on {@code dsResponse}.  The {@code
     * Map} can then be manipulated easily to meet specific requirements before
     * the response is sent to the client.
     *
     * @param sw If non-null, an error report will also be written to this
     * {@code StringWriter}.  Suitable for logging.
     * @param dsResponse The response to generate the error response for
     */
    public static Map getErrorReport(DSResponse dsResponse, StringWriter sw) {
		if (sw != null) sw.write("<error>\n");

		Map report = new LinkedHashMap();

        int status = dsResponse.getStatus();
		report.put("errorCode", status);
		if (sw != null) sw.write("<code>" + status + "</code>\n");

		List<String> messages = new ArrayList<String>();
        Object data = dsResponse.getData();
        // Unwraps filtered data so a plain string message inside the filter is still seen as a
        // string.
        if (data instanceof JSONFilter) {
            data = ((JSONFilter) data).getObj();
        }
		if (data instanceof String) {
            // Plain error message
			messages.add((String) data);
        } else {
            // Uses the data map first and falls back to the response's error report; when both are
            // null the report has an empty message list.
            Map<String, Object> errorMap = dsResponse.getDataMap();
            if (errorMap == null) {
                errorMap = dsResponse.getErrorReport();
            }
            if (errorMap != null) {
                for (String columnName : errorMap.keySet()) {
                    Object columnErrors = errorMap.get(columnName);
                    if (!(columnErrors instanceof List)) {
                        // Single error, wrap it in a list
                        columnErrors = Arrays.asList(columnErrors);
                    }

                    for (Object ce : ((List<?>) columnErrors)) {
                        String message = (ce instanceof ErrorMessage)
                            ? ((ErrorMessage) ce).getErrorString()
                            : ce.toString();
                        messages.add(columnName + ": " + message);
                    }
                }
            }
		}

		report.put("errorMessages", messages);

		if (sw != null) {
			sw.write("<messages>\n");
			for (String message : messages) {
				// Messages are written without escaping, so this text is meant for logs and not
				// for parsing as XML.
				sw.write("<message>" + message + "</message>\n");
			}
			sw.write("</messages>\n</error>\n");
		}
        return report;
	}

	/**
	 * Dispatches errors to the client.
	 * <p>
	 * Errors resulting from raw REST mode will return an http error, unless
	 * hybridMode is requested.
	 *
	 * @param request The current context request
	 * @param response The current context response
	 * @param t The error
	 */
	public void handleError(HttpServletRequest request, HttpServletResponse response, Throwable t) {
		// NOTE: can get here from errors in processRestTransaction() or just anywhere
		if (isRawREST(request)) {
            String hybridParam = request.getParameter("hybridMode");
            // A hybridMode request parameter overrides the configured default for this request;
            // without hybrid mode, raw REST errors get HTTP 500.
            boolean hybridMode = hybridParam != null ? Boolean.valueOf(hybridParam)
                                    : rawRestHybridMode;
            if (!hybridMode) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
		}
		// Non-raw requests keep whatever status was already set, so their errors are reported in
		// the response body.
		super.handleError(response, t);
	}

    /**
     * Sends an error response to the client.
     * @param rpc The RPCManager
     * @param dsResponse The error response
     * @throws Exception On transmission error
     */
    private void sendRawRestErrorResponse(RPCManager rpc, DSResponse dsResponse)
    throws Exception {
        DSRequest dsRequest = rpc.getDSRequest();
        try {
            rpc.send(dsRequest, dsResponse);
        } catch (Exception e) {
            log.forceError("Error sending raw REST mode error response", e);
            rpc.sendFailure(dsRequest, e);
        }
    }

    /**
     * Executes a DSRequest, converting exceptions into failure responses.
     * @param dsRequest DSRequest to handle
     * @param rpc The RPCManager
     * @param context Request context
     * @return DSResponse based on <code>dsRequest</code>
     * @throws Exception On any unhandled error.
     */
    public DSResponse handleDSRequest(DSRequest dsRequest, RPCManager rpc, RequestContext context)
    throws Exception {
        try {
            return dsRequest.execute();
        } catch (UpdateWithoutPKException e) {
            // The status codes separate failures for the client: -9 for an update without a
            // primary key, -3 for a security failure, -1 for anything else.
            return generateFailureResponse(
                dsRequest, e, -9);
        } catch (SecurityException e) {
            // handle SC SecurityExceptions which may be thrown by SC security model
            return generateFailureResponse(
                dsRequest, e, -3);
        } catch (Exception e) {
            return generateFailureResponse(
                dsRequest, e, -1);
        }
    }

	/**
	 * Generates a failure DSResponse based on an exception.
	 * The exception is also logged as a warning.
	 * @param dsRequest DSRequest
	 * @param e Exception
	 * @param status DSResponse status
	 * @return Failure DSResponse
	 * @throws Exception on generation error
	 */
	private DSResponse generateFailureResponse(DSRequest dsRequest, Exception e, int status)
	throws Exception {
		RequestContext.staticLog.warn("dsRequest.execute() failed: ", e);
		DataSource dataSource = dsRequest.getDataSource();
		DSResponse dsResponse = new DSResponse(dataSource);
        // Just send message.  More info is logged above
		dsResponse.setData(e.getMessage());
		dsResponse.setStatus(status);
		return dsResponse;
	}

    public static String getExtraPath(HttpServletRequest request) {
        String extraPath = request.getPathInfo();
        // A path info of just "/" counts as no extra path, so "/" alone never switches a request
        // into raw REST mode.
        return extraPath != null && extraPath.length() > 1 ? extraPath : null;
    }

    public static boolean isRawREST(HttpServletRequest request) {
        return getExtraPath(request) != null;
    }

}
