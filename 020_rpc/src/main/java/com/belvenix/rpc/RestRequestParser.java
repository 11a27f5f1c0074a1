package com.belvenix.rpc;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.xml.XML;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Parser for REST requests
 *
 * <p>Configurable properties with defaults:</p>
 * <ul>
 * <li> defaultDataFormat: xml (overridable per request with isc_dataFormat)
 * <li> wrapJSONResponses: true
 * </ul>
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

	private String defaultDataFormat = "xml";
	private Boolean wrapJSONResponses = Boolean.TRUE;

	private static final String JSON_PREFIX = "//isc_JSONResponseStart-->";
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

    @SuppressWarnings("unchecked")
	public void parseRequest(RPCManager rpc, HttpServletRequest req) throws Exception {

        // read the data payload, if present
        InputStream stream = req.getInputStream();
        int len = 100;
        int lengthRead;
        String js = "";
        byte b[] = new byte[len];
        do {
           lengthRead = stream.read(b, 0, len);
           if (lengthRead >= 0) {
           	  js= js +  new String(b, 0, lengthRead);
           }
        } while (lengthRead >= 0);
        js = js.trim();
		String dataFormat = (String) req.getParameter(ISC_DATA_FORMAT_PARAMETER_NAME);
		if(dataFormat == null){
			dataFormat = getDefaultDataFormat();
		}
		Object reqPropsObj;
		if (js.length() > 0) {
			if ("xml".equals(dataFormat)) {
                log.debug("Parsing xml object: '" + js + "'");
                reqPropsObj = XML.parseXMLToMap(js);
				Object dsName = ((Map) reqPropsObj).get("dataSource");
				if(dsName != null) {
					Object data = ((Map) reqPropsObj).get("data");
					if(data instanceof Map && ((Map)data).containsKey(dsName)){
						Object dsData = ((Map) data).get(dsName);
						((Map) data).remove(dsName);
						if(dsData == null) {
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
        // reqProps is the Map received from the client, but we react to params by
        // adding to it.
        if (!(reqPropsObj instanceof Map)) {
            throw new Exception("Invalid request format: " +
               (reqPropsObj==null ? "null" : reqPropsObj.getClass().getName()));
        }
        Map reqProps = (Map) reqPropsObj;
        Map data = (Map) reqProps.get("data");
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
        while (parameterNames.hasMoreElements()) {
           String parameterName = parameterNames.nextElement();
           log.debug("Parameter:'" + parameterName +
                        "'. Value:'" + req.getParameter(parameterName) + "'.");
           if (ISC_META_DATA_PREFIX_PARAMETER_NAME.equals(parameterName) ||
               ISC_DATA_FORMAT_PARAMETER_NAME.equals(parameterName)) {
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

         // The operationType decides whether the data is used as values,
         // criteria, or both.
         DataSource ds = DataSource.forName((String) reqProps.get("dataSource"), null);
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
            if (ds != null) {
               for (Iterator i = data.keySet().iterator(); i.hasNext(); ) {
                  String fieldName = (String)i.next();
                  DSField field = ds.getField(fieldName);
                  if (field != null && field.isPrimaryKey() ) {
                     Object criteriaValue = data.get(fieldName);
                     if ("integer".equals(field.getType()) || "sequence".equals(field.getType())) {
                     	criteria.put(fieldName, new Integer(criteriaValue.toString()));
                     } else if ("float".equals(field.getType())) {
						criteria.put(fieldName, new Double(criteriaValue.toString()));
                     } else {
					 	criteria.put(fieldName, criteriaValue);
                     }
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

		// finally, construct a DSRequest from these params and register it
		DSRequest dsReq = new DSRequest(reqProps, rpc.getContext());
		dsReq.setREST(Boolean.TRUE);
		dsReq.setDataFormat(dataFormat);
		dsReq.setWrapJSONResponses(getWrapJSONResponses());

		if(ds != null) {
			String dsJSONPrefix = (String) ds.getConfig().get("jsonPrefix");
			if(dsJSONPrefix != null) {
				dsReq.setJsonPrefix(dsJSONPrefix);
			} else {
				dsReq.setJsonPrefix(JSON_PREFIX);
			}
			String dsJSONSuffix = (String) ds.getConfig().get("jsonSuffix");
			if(dsJSONSuffix != null) {
				dsReq.setJsonSuffix(dsJSONSuffix);
			} else {
				dsReq.setJsonSuffix(JSON_SUFFIX);
			}
		} else {
			dsReq.setJsonPrefix(JSON_PREFIX);
			dsReq.setJsonSuffix(JSON_SUFFIX);
		}

		rpc.addRequest(dsReq);
    }
}
