package com.belvenix.rpc;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RESTHandler;
import com.belvenix.xml.XML;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * Parser for REST requests
 *
 * <p>Configurable properties with defaults:</p>
 * <ul>
 * <li> defaultDataFormat: xml (overridable per request with isc_dataFormat, or the parameter
 *      named by dynamicDataFormatParamName)
 * <li> wrapJSONResponses: true
 * <li> jsonPrefix / jsonSuffix: the built-in markers (a DataSource's own settings win)
 * <li> hybridModeDefault: false (overridable per request with hybridMode)
 * </ul>
 *
 * <p>A request whose path info names a resource ("raw REST": <code>/&lt;dataSource&gt;[/&lt;key&gt;]</code>)
 * takes its operation from the HTTP method (see HTTP_METHOD_MAP) and its record from the body;
 * any other request carries dataSource and operationType in its body or parameters. A request
 * that can't be turned into an operation leaves an error response (getErrorResponse); in raw
 * REST mode without hybrid mode its HTTP status is set too (400, 404 or 405).</p>
 */
public class RestRequestParser implements HttpServletRequestParser {

	private Logger log = new Logger(this.getClass().getCanonicalName());

	/**
	 * Parameter to filter metaData from HTTP GET/FORM POST operations.
	 * <p>
	 * HTTP GET parameters which start with the
	 * prefix specified in this argument will be parsed as metaData (see DSRequest) of the supplied
	 * type.
	 */
	public static final String ISC_META_DATA_PREFIX_PARAMETER_NAME = "isc_metaDataPrefix";

	/**
	 * Default value for isc_metaDataPrefix argument
	 */
	public static final String DEFAULT_ISC_META_DATA_PREFIX = "_";

	/**
	 * Parameter to override the default data format
	 *
	 * <p>
	 * Allows to specify on every REST request whether the
	 * response should be serialized as XML or JSON
	 */
	public static final String ISC_DATA_FORMAT_PARAMETER_NAME = "isc_dataFormat";

	/**
	 * Request parameter that overrides the hybrid mode default for one request
	 */
	public static final String HYBRID_MODE_PARAMETER_NAME = "hybridMode";

	/**
	 * Request parameter that RESTHandler passes on to the DSRequest; it is not data
	 */
	public static final String SINGULAR_RESPONSE_PARAMETER_NAME = "singularResponse";

	/**
	 * The HTTP methods (lower case) of each operation type in raw REST mode; the first one is
	 * the method documented for the operation. A raw REST request takes the first operation type
	 * whose list holds its method (GET fetch, POST add, PUT and PATCH update, DELETE remove);
	 * the _operationType parameter may pick another one whose list holds the method.
	 */
	public static final Map<String, Collection<String>> HTTP_METHOD_MAP;

	static {
		Map<String, Collection<String>> map = new LinkedHashMap<String, Collection<String>>();
		map.put("fetch", Collections.unmodifiableList(Arrays.asList("get")));
		map.put("add", Collections.unmodifiableList(Arrays.asList("post")));
		map.put("update", Collections.unmodifiableList(Arrays.asList("put", "patch")));
		map.put("remove", Collections.unmodifiableList(Arrays.asList("delete")));
		map.put("custom", Collections.unmodifiableList(Arrays.asList("post")));
		HTTP_METHOD_MAP = Collections.unmodifiableMap(map);
	}

	private String defaultDataFormat = "xml";
	private Boolean wrapJSONResponses = Boolean.TRUE;
	private String dynamicDataFormatParamName = ISC_DATA_FORMAT_PARAMETER_NAME;
	private Boolean hybridModeDefault = Boolean.FALSE;
	private String jsonPrefix;
	private String jsonSuffix;

	private DSResponse errorResponse;
	/**
	 * HTTP status of the error response (raw REST mode without hybrid mode)
	 */
	int errorStatusCode = HttpServletResponse.SC_OK;

	// The same defaults the generated OpenAPI documents describe (RESTHandler)
	private static final String JSON_PREFIX = "<SCRIPT>//'\"]]>>isc_JSONResponseStart>>";
	private static final String JSON_SUFFIX = "//isc_JSONResponseEnd";

	public String getDefaultDataFormat() {
		return defaultDataFormat;
	}

	public void setDefaultDataFormat(String defaultDataFormat) {
		if (!("xml".equalsIgnoreCase(defaultDataFormat)) &&
			!("json".equalsIgnoreCase(defaultDataFormat))) {
			throw new IllegalArgumentException("Accepted values: xml, json. Passed value:" +
				defaultDataFormat);
		}
		this.defaultDataFormat = defaultDataFormat.toLowerCase();
	}

	public Boolean getWrapJSONResponses() {
		return wrapJSONResponses;
	}

	public void setWrapJSONResponses(Boolean wrapJSONResponses) {
		this.wrapJSONResponses = wrapJSONResponses;
	}

	/**
	 * Hybrid mode: raw REST errors are reported in the response body with HTTP status 200,
	 * as in non-raw requests, instead of as an HTTP error status
	 */
	public void setHybridModeDefault(Boolean hybridModeDefault) {
		this.hybridModeDefault = hybridModeDefault == null ? Boolean.FALSE : hybridModeDefault;
	}

	/**
	 * Prefix written before JSON responses; null keeps the built-in one
	 */
	public void setJSONPrefix(String jsonPrefix) {
		this.jsonPrefix = jsonPrefix;
	}

	/**
	 * Suffix written after JSON responses; null keeps the built-in one
	 */
	public void setJSONSuffix(String jsonSuffix) {
		this.jsonSuffix = jsonSuffix;
	}

	/**
	 * The error response for a request that could not be turned into an operation, or null
	 */
	public DSResponse getErrorResponse() {
		return errorResponse;
	}

	/**
	 * Constructor with the default data format of XML
	 */
	public RestRequestParser() {
	}

	/**
	 *
	 * Constructor
	 *
	 * @param defaultDataFormat one of allowed default data formats (xml, json)
	 */
	public RestRequestParser(String defaultDataFormat) {
		setDefaultDataFormat(defaultDataFormat);
	}

	/**
	 *
	 * Constructor
	 *
	 * @param defaultDataFormat one of allowed default data formats (xml, json)
	 * @param dynamicDataFormatParamName name of the request parameter that picks the data
	 *        format of one request (null: isc_dataFormat)
	 */
	public RestRequestParser(String defaultDataFormat, String dynamicDataFormatParamName) {
		setDefaultDataFormat(defaultDataFormat);
		if (dynamicDataFormatParamName != null) {
			this.dynamicDataFormatParamName = dynamicDataFormatParamName;
		}
	}

    @SuppressWarnings("unchecked")
	public void parseRequest(RPCManager rpc, HttpServletRequest req) throws Exception {

		errorResponse = null;
		errorStatusCode = HttpServletResponse.SC_OK;
		String dataFormat = getDataFormat(req);

		Map reqProps = parseRequestProperties(req, dataFormat);
		if (reqProps == null) {
			// The request can't become an operation: register a request without a DataSource,
			// which RESTHandler answers with the error response alone.
			if (RESTHandler.isRawREST(req) && !isHybridMode(req)) {
				rpc.getContext().response.setStatus(errorStatusCode);
			}
			Map errorProps = new HashMap();
			errorProps.put("operation", "restRequestError");
			DSRequest errorReq = new DSRequest(errorProps, rpc.getContext());
			setResponseFormat(errorReq, null, dataFormat);
			rpc.addRequest(errorReq);
			return;
		}

		// finally, construct a DSRequest from these params and register it
		DSRequest dsReq = new DSRequest(reqProps, rpc.getContext());
		setResponseFormat(dsReq, dataSource, dataFormat);

		rpc.addRequest(dsReq);
    }

	/**
	 * The DataSource of the request being parsed (set by parseRequestProperties)
	 */
	private DataSource dataSource;

	/**
	 * Builds the request properties (dataSource, operationType, operation, data, criteria,
	 * values and the metaData parameters) of a DSRequest from the HTTP request. Returns null,
	 * with the error response and its HTTP status set, when the request can't become an
	 * operation.
	 */
	Map parseRequestProperties(HttpServletRequest req, String dataFormat) throws Exception {

		dataSource = null;
		String requestedFormat = req.getParameter(dynamicDataFormatParamName);
		if (requestedFormat != null && !"xml".equalsIgnoreCase(requestedFormat) &&
			!"json".equalsIgnoreCase(requestedFormat)) {
			return fail(HttpServletResponse.SC_BAD_REQUEST, "Unsupported data format '" + requestedFormat +
				"' - accepted values: xml, json");
		}

		// Raw REST: the path info names the DataSource and optionally a primary key value, and
		// the HTTP method names the operation.
		String extraPath = RESTHandler.getExtraPath(req);
		boolean rawREST = extraPath != null;
		String[] segments = null;
		String methodOperationType = null;
		if (rawREST) {
			segments = extraPath.substring(1).split("/");
			if (segments.length > 2 || segments[0].length() == 0) {
				return fail(HttpServletResponse.SC_NOT_FOUND, "No such resource: " + extraPath);
			}
			methodOperationType = getOperationTypeForMethod(req.getMethod());
			if (methodOperationType == null) {
				return fail(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "HTTP method " + req.getMethod() +
					" is not supported for " + extraPath);
			}
		}

        // read the data payload, if present, in the request's character encoding
        String js = readBody(req);
		Object reqPropsObj;
		try {
			if (js.length() > 0) {
				if ("xml".equals(dataFormat)) {
	                log.debug("Parsing xml object: '" + js + "'");
	                reqPropsObj = XML.parseXMLToMap(js);
					Object dsName = rawREST ? segments[0] : ((Map) reqPropsObj).get("dataSource");
					// the record may come wrapped in an element named after the DataSource
					Object data = rawREST ? reqPropsObj : ((Map) reqPropsObj).get("data");
					if(dsName != null) {
						if(data instanceof Map && ((Map)data).containsKey(dsName)){
							Object dsData = ((Map) data).get(dsName);
							((Map) data).remove(dsName);
							if (rawREST) {
								reqPropsObj = dsData == null ? new HashMap() : dsData;
							} else if(dsData == null) {
								((Map) reqPropsObj).put("data", new HashMap());
							} else {
								((Map) reqPropsObj).put("data", dsData);
							}
						}
					}
				} else {
	                JSTranslater jst = JSTranslater.get();
	                log.debug("Parsing json object: '" + js + "'");
	                reqPropsObj = jst.fromJS(js);
	            }
	        } else {
	            reqPropsObj = new HashMap();
			}
		} catch (Exception e) {
			return fail(HttpServletResponse.SC_BAD_REQUEST, "Invalid " + dataFormat + " request body: " + e.getMessage());
		}
        // reqProps is the Map received from the client, but we react to params by
        // adding to it.
        if (!(reqPropsObj instanceof Map)) {
            return fail(HttpServletResponse.SC_BAD_REQUEST, "Invalid request format: " +
               (reqPropsObj==null ? "null" : reqPropsObj.getClass().getName()) +
               (rawREST ? " - a raw REST body must be a single record" : ""));
        }
        Map reqProps;
        Map data;
        if (rawREST) {
            // in raw REST mode the body is the record itself
            reqProps = new HashMap();
            data = new HashMap((Map) reqPropsObj);
        } else {
            reqProps = (Map) reqPropsObj;
            Object dataObj = reqProps.get("data");
            if (dataObj != null && !(dataObj instanceof Map)) {
                return fail(HttpServletResponse.SC_BAD_REQUEST, "Invalid request format: data must be a single record");
            }
            data = (Map) dataObj;
        }
        if (data == null) {
            data = new HashMap();
        }
        // HTTP parameters starting with the metaData prefix become top-level request
        // properties; all other parameters are added to the data.

        // Get the metaDataPrefix
        String metaDataPrefix = (String)req.getParameter(
            ISC_META_DATA_PREFIX_PARAMETER_NAME
		);
		if (metaDataPrefix == null) {
			metaDataPrefix = DEFAULT_ISC_META_DATA_PREFIX;
		}

        // Deal with HTTP parameters directly
        Enumeration<String> parameterNames = req.getParameterNames();
        while (parameterNames != null && parameterNames.hasMoreElements()) {
           String parameterName = parameterNames.nextElement();
           log.debug("Parameter:'" + parameterName +
                        "'. Value:'" + req.getParameter(parameterName) + "'.");
           if (ISC_META_DATA_PREFIX_PARAMETER_NAME.equals(parameterName) ||
               dynamicDataFormatParamName.equals(parameterName) ||
               HYBRID_MODE_PARAMETER_NAME.equals(parameterName) ||
               SINGULAR_RESPONSE_PARAMETER_NAME.equals(parameterName)) {
              // Skip RestLogic processing
           } else if (parameterName.startsWith(metaDataPrefix)) {
             String realParameterName
                 = parameterName.substring(metaDataPrefix.length());
             reqProps.put(realParameterName, req.getParameter(parameterName));
           } else {
               data.put(parameterName, req.getParameter(parameterName));
           }
        }

		reqProps.put("data", data);

		if (rawREST) {
			// the path names the DataSource; _operationType may pick another operation type
			// served by the same HTTP method (e.g. custom through POST)
			reqProps.put("dataSource", segments[0]);
			Object requestedType = reqProps.get("operationType");
			if (requestedType == null) {
				reqProps.put("operationType", methodOperationType);
			} else {
				Collection methods = HTTP_METHOD_MAP.get(requestedType);
				if (methods == null) {
					return fail(HttpServletResponse.SC_BAD_REQUEST, "Unsupported operationType '" +
						requestedType + "' for raw REST requests");
				}
				if (!methods.contains(req.getMethod().toLowerCase())) {
					return fail(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "HTTP method " + req.getMethod() +
						" can't perform operationType '" + requestedType + "'");
				}
			}
		}

		String dsName = reqProps.get("dataSource") == null ? null : reqProps.get("dataSource").toString();
		if (dsName == null || dsName.length() == 0) {
			return fail(HttpServletResponse.SC_BAD_REQUEST, "No dataSource specified");
		}
		if (reqProps.get("operationType") == null) {
			return fail(HttpServletResponse.SC_BAD_REQUEST, "No operationType specified");
		}

         // The operationType decides whether the data is used as values,
         // criteria, or both.
         DataSource ds = getDataSource(dsName);
         if (ds == null) {
             return fail(HttpServletResponse.SC_NOT_FOUND, "DataSource '" + dsName + "' not found");
         }
         dataSource = ds;

         if (rawREST && segments.length == 2) {
             // a key in the path is the value of the DataSource's single primary key
             List primaryKeys = ds.getPrimaryKeys();
             if (primaryKeys == null || primaryKeys.size() != 1) {
                 return fail(HttpServletResponse.SC_BAD_REQUEST, "DataSource '" + dsName + "' has " +
                     (primaryKeys == null ? 0 : primaryKeys.size()) +
                     " primary key fields - a key in the path needs exactly one");
             }
             data.put(primaryKeys.get(0), segments[1]);
         }

		 String opType = (String)reqProps.get("operationType");
		 if ("add".equals(opType)){
         	reqProps.put("values", data);
         } else if ("fetch".equals(opType)){
         	reqProps.put("criteria", data);
         } else {
            reqProps.put("values", data);
            // For any other operation, copy the primaryKey fields of the values
            // into criteria, converting numeric keys to numbers.

            Map criteria = new HashMap();
            for (Iterator i = data.keySet().iterator(); i.hasNext(); ) {
               String fieldName = (String)i.next();
               DSField field = ds.getField(fieldName);
               if (field != null && field.isPrimaryKey() ) {
                  Object criteriaValue = data.get(fieldName);
                  try {
                     if (criteriaValue == null) {
                        criteria.put(fieldName, null);
                     } else if ("integer".equals(field.getType()) || "sequence".equals(field.getType())) {
                     	criteria.put(fieldName, Integer.valueOf(criteriaValue.toString().trim()));
                     } else if ("float".equals(field.getType())) {
						criteria.put(fieldName, Double.valueOf(criteriaValue.toString().trim()));
                     } else {
					 	criteria.put(fieldName, criteriaValue);
                     }
                  } catch (NumberFormatException e) {
                     return fail(HttpServletResponse.SC_BAD_REQUEST, "Invalid value '" + criteriaValue +
                         "' for primary key field '" + fieldName + "'");
                  }
               }
            }
            reqProps.put("criteria", criteria);
         }

         // use operationId if present
         if (reqProps.get("operationId")!=null){
            reqProps.put("operation", reqProps.get("operationId"));
            // generate an operation config from the given params
            Map opConfig = new HashMap();
            opConfig.put("operationType", reqProps.get("operationType"));
            opConfig.put("dataSource", reqProps.get("dataSource"));
            if (reqProps.get("textMatchStyle")!=null){
               opConfig.put("textMatchStyle", reqProps.get("textMatchStyle"));
            }
            reqProps.put("operationConfig", opConfig);
         } else { // make sure we can match
			reqProps.put("operation", reqProps.get("dataSource") +
				"_" + reqProps.get("operationType"));
		}
		return reqProps;
	}

	/**
	 * Looks up the DataSource a request names; null when there is none of that name
	 */
	protected DataSource getDataSource(String dsName) throws Exception {
		return DataSource.forName(dsName, null);
	}

	/**
	 * The data format of a request: the dynamic data format parameter when it names xml or
	 * json, else the default
	 */
	String getDataFormat(HttpServletRequest req) {
		String dataFormat = req.getParameter(dynamicDataFormatParamName);
		if ("xml".equalsIgnoreCase(dataFormat) || "json".equalsIgnoreCase(dataFormat)) {
			return dataFormat.toLowerCase();
		}
		return getDefaultDataFormat();
	}

	/**
	 * Whether raw REST errors of this request are reported in the body with HTTP status 200
	 * (the hybridMode parameter, else the configured default)
	 */
	boolean isHybridMode(HttpServletRequest req) {
		String hybridParam = req.getParameter(HYBRID_MODE_PARAMETER_NAME);
		return hybridParam != null ? Boolean.valueOf(hybridParam) : hybridModeDefault.booleanValue();
	}

	/**
	 * The operation type a raw REST request performs with this HTTP method, or null
	 */
	static String getOperationTypeForMethod(String httpMethod) {
		if (httpMethod == null) return null;
		String method = httpMethod.toLowerCase();
		for (Map.Entry<String, Collection<String>> entry : HTTP_METHOD_MAP.entrySet()) {
			if (entry.getValue().contains(method)) return entry.getKey();
		}
		return null;
	}

	/**
	 * The request body as text, decoded in the request's character encoding (UTF-8 when it has
	 * none); empty for form posts and multipart requests, whose fields are parameters
	 */
	private String readBody(HttpServletRequest req) throws Exception {
		String contentType = req.getContentType();
		if (contentType != null) {
			String type = contentType.toLowerCase();
			if (type.startsWith("application/x-www-form-urlencoded") || type.startsWith("multipart/")) {
				return "";
			}
		}
		InputStream stream = req.getInputStream();
		if (stream == null) return "";
		String charset = req.getCharacterEncoding();
		if (charset == null) charset = "UTF-8";
		return IOUtils.toString(stream, charset).trim();
	}

	/**
	 * Records the error response of a request that can't become an operation
	 */
	private Map fail(int httpStatus, String message) {
		log.warn("REST request rejected (" + httpStatus + "): " + message);
		errorStatusCode = httpStatus;
		errorResponse = new DSResponse(dataSource, message, DSResponse.STATUS_FAILURE);
		return null;
	}

	/**
	 * Marks the request as REST and sets its response format and JSON wrapper; a DataSource's
	 * own jsonPrefix/jsonSuffix win over the configured ones
	 */
	private void setResponseFormat(DSRequest dsReq, DataSource ds, String dataFormat) {
		dsReq.setREST(Boolean.TRUE);
		dsReq.setDataFormat(dataFormat);
		dsReq.setWrapJSONResponses(getWrapJSONResponses());

		String prefix = jsonPrefix != null ? jsonPrefix : JSON_PREFIX;
		String suffix = jsonSuffix != null ? jsonSuffix : JSON_SUFFIX;
		if(ds != null && ds.getConfig() != null) {
			String dsJSONPrefix = (String) ds.getConfig().get("jsonPrefix");
			if(dsJSONPrefix != null) {
				prefix = dsJSONPrefix;
			}
			String dsJSONSuffix = (String) ds.getConfig().get("jsonSuffix");
			if(dsJSONSuffix != null) {
				suffix = dsJSONSuffix;
			}
		}
		dsReq.setJsonPrefix(prefix);
		dsReq.setJsonSuffix(suffix);
	}
}
