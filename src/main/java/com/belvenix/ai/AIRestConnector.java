/*
 * REST connector that refuses requests unless the shared AI check in AIDataSource passes. It can
 * also copy rate-limit response headers into parsed JSON fetch results. init sets the
 * debugRatelimit flag that onHttpResponseParsed reads; when it is true, x-ratelimit headers are
 * added under "ratelimit_details".
 */
package com.belvenix.ai;

import com.belvenix.base.Config;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.RestConnector;
import com.belvenix.log.Logger;
import com.belvenix.util.SimpleHttpResponse;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class AIRestConnector extends RestConnector {
    private static Logger log = new Logger(AIRestConnector.class.getName());

    private boolean debugRatelimit;

    @Override
    protected DSResponse processRequest(DSRequest req, boolean skipExecution, RESTRequestElements elements) throws Exception {
        // On failure, the status -1 error response is returned before any HTTP call.
        // isAIAuthorized also sets _aiUserId and _aiSignedIn on the request, and the error
        // response reads them.
        if (!AIDataSource.isAIAuthorized(log, req)) {
            return AIDataSource.createAINotAuthorizedResponse(req);
        }

        return super.processRequest(req, skipExecution, elements);
    }

    @Override
    public void init(Map theConfig, DSRequest dsRequest) throws Exception {
        super.init(theConfig, dsRequest);

        boolean defaultDebug = Config.getGlobal().getBoolean("airestconnector.default.debugRatelimit", false);
        // A per-connector "debugRatelimit" setting overrides the global default, which is false
        // when unset.
        debugRatelimit = getConfig().getBoolean("debugRatelimit", defaultDebug);
    }

    @Override
    protected void onHttpResponseParsed(String opType, DataTypeMap serverConfig, SimpleHttpResponse httpResponse, Object responseData) {
        if (debugRatelimit && responseData instanceof Map) {
            String responseFormat = getResponseFormat(serverConfig, opType);
            if (isFetch(opType) && "json".equals(responseFormat)) {
                String propertyName;
                Map<String,Object> ratelimitDetails = new HashMap<>();

                for (Header header : httpResponse.getAllHeaders()) {
                    // Lowercasing lets the prefix match whatever case the server sends.
                    propertyName = header.getName().toLowerCase();

                    if (propertyName.startsWith("x-ratelimit")) {
                        Object value = header.getValue();

                        // numeric header values are stored as integers, others are kept as strings
                        try {
                            // For example, "60" becomes 60, while a value such as "1s" stays a
                            // string.
                            value = Integer.parseInt((String)value);
                        } catch (NumberFormatException ignored) { }

                        // For example, "x-ratelimit-remaining-requests" is stored as
                        // "x_ratelimit_remaining_requests".
                        ratelimitDetails.put(propertyName.replaceAll("-", "_"), value);
                    }
                }

                // The response is left unchanged when no rate-limit headers were found.
                if (!ratelimitDetails.isEmpty()) {
                    Map<String,Object> responseMap = (Map) responseData;
                    responseMap.put("ratelimit_details", ratelimitDetails);
                }
            }
        }
    }
}
