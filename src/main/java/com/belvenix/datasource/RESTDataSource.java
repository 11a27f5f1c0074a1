package com.belvenix.datasource;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.crypto.CryptoUtil;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.HttpUtil;
import com.belvenix.util.SimpleHttpResponse;
import com.belvenix.velocity.Velocity;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.jxpath.JXPathContext;
import org.joda.time.DateTime;

public class RESTDataSource extends BasicDataSource {

    private static Logger log = new Logger(RESTDataSource.class.getName());

    public void init(java.util.Map theConfig, DSRequest dsRequest)
            throws Exception {
        super.init(theConfig, dsRequest);
    }

    public DSResponse executeFetch(DSRequest dsRequest) throws Exception {
        return processRequest(dsRequest);
    }

    public DSResponse executeUpdate(DSRequest dsRequest) throws Exception {
        return processRequest(dsRequest);
    }

    public DSResponse executeAdd(DSRequest dsRequest) throws Exception {
        return processRequest(dsRequest);
    }

    public DSResponse executeRemove(DSRequest dsRequest) throws Exception {
        return processRequest(dsRequest);
    }

    public DSResponse executeCustom(DSRequest dsRequest) throws Exception {
        return processRequest(dsRequest);
    }

    public DSResponse executeReplace(DSRequest dsRequest) throws Exception {
        return processRequest(dsRequest);
    }

    public DSResponse executeDownload(DSRequest dsRequest) throws Exception {
        return processRequest(dsRequest);
    }

    /**
     * This is static and keyed by the auth dataSource name, so all RESTDataSource instances that
     * use the same auth dataSource share one token and one renewal.
     */
    private static ConcurrentHashMap<String, AuthToken> authTokenCache = new ConcurrentHashMap<String, AuthToken>();

    /**
     * Returns a copy of serverConfig with auth values filled in. A config without an "auth" block
     * is returned unchanged, with no interpolation and no header injection.
     */
    protected DataTypeMap resolveAuth(DataTypeMap serverConfig) throws Exception {

        DataTypeMap authConfig = serverConfig.getMap("auth");
        if (authConfig == null) {
            return serverConfig;
        }

        AuthToken authToken = null;
        DataTypeMap authRecord = null;

        // -------------------------------------------
        // authToken processing

        // handle dataSource auth token
        String authDataSource = authConfig.getString("dataSource");

        if (authDataSource != null) {
            // lookup
            authToken = authTokenCache.get(authDataSource);
            // Double-checked creation. The unlocked get covers the common hit path, and the second
            // get under the lock stops two threads from each creating and caching their own
            // AuthToken for the same key.
            if (authToken == null) {
                // lock, check again, and create if needed
                synchronized (authTokenCache) {
                    authToken = authTokenCache.get(authDataSource);
                    if (authToken == null) {
                        authToken = new AuthToken(authConfig);
                        authTokenCache.put(authDataSource, authToken);
                    }
                }
            }

            // The same check-lock-recheck pattern is used for renewal. Only one thread fetches a
            // new token, and threads that waited on the lock see the renewed token and skip the
            // fetch.
            if (authToken.isExpired()) {
                // only fetch if necessary
                synchronized (authToken) {
                    if (authToken.isExpired()) {
                        authToken.renew();
                    }
                }
            }
            authRecord = authToken.getAuthRecord();
        }

        // -------------------------------------------
        // JWT processing

        String jwt = null;
        DataTypeMap jwtConfig = authConfig.getMap("jwt");
        if (jwtConfig != null) {
            DataTypeMap jwtHeader = jwtConfig.getMap("header");
            DataTypeMap jwtBody = jwtConfig.getMap("body");
            if (jwtBody == null) {
                // support the JWT.io term "claims"
                jwtBody = jwtConfig.getMap("claims");
            }

            JwtBuilder jwtBuilder = Jwts.builder();
            if (jwtHeader != null) {
                jwtBuilder.setHeader((Map<String, Object>) jwtHeader);
            }
            if (jwtBody != null) {
                jwtBuilder.setClaims((Map<String, Object>) jwtBody);
            }

            String signature = jwtConfig.getString("signature");
            String algorithm = jwtConfig.getString("algorithm");

            // allow non-signed JWTs
            if (signature != null && algorithm != null) {

                // RS algorithms take a base64-encoded PEM private key
                if (algorithm.startsWith("RS")) {
                    PrivateKey privateKey = CryptoUtil.pemToPrivateKey(DataTools.base64DecodeToString(signature));
                    jwtBuilder.signWith(SignatureAlgorithm.forName(algorithm), privateKey);
                } else {
                    jwtBuilder.signWith(SignatureAlgorithm.forName(algorithm), DataTools.base64DecodeToBytes(signature));
                }
            }

            jwt = jwtBuilder.compact();
        }

        // replace interpolation to get values contributed by authToken processing
        //  e.g. {{authRecord.access_token}} or {{jwt}}
        serverConfig = (DataTypeMap) deepCloneWithVelocityEval(serverConfig, "jwt/authRecord interpolation", DataTools
                .buildMap("authRecord", authRecord, "jwt", jwt));

        // if no Authorization header specified, inject one derived from authToken, if any

        DataTypeMap headers = serverConfig.getMap("headers");
        if (headers == null) {
            headers = new DataTypeMap();
            serverConfig.put("headers", headers);
        }

        // An Authorization header set explicitly in the config is never overwritten. A header is
        // injected only when an auth dataSource token exists and the type is authHeader or
        // bearerToken.
        if (headers.get("Authorization") == null && authToken != null) {

            // inject an Authorization header
            String authType = authConfig.getString("type");
            if ("authHeader".equals(authType) || "bearerToken".equals(authType)) {

                headers.put("Authorization", authToken.getAuthorizationHeader());
            }

        }

        return serverConfig;
    }



    /**
     * One instance is shared by every request that names the same auth dataSource, so its fields
     * are written only inside renew(), which resolveAuth calls while holding this object's lock.
     */
    private class AuthToken {

        DataTypeMap authConfig;

        DateTime expires;
        boolean neverExpires = false;
        DataTypeMap authRecord;
        /**
         * Seconds before the real expiry at which renewal starts. It can be overridden by the
         * "renewWindow" auth setting.
         */
        int renewWindow = 30;
        String authorizationHeader;

        public AuthToken(DataTypeMap authConfig) {
            this.authConfig = authConfig;
            renewWindow = authConfig.getInt("renewWindow", renewWindow);
            neverExpires = authConfig.getBoolean("neverExpires", false);
        }

        public synchronized DataTypeMap getAuthRecord() {
            return authRecord;
        }

        public synchronized String getAuthorizationHeader() throws Exception {
            return authorizationHeader;
        }

        public synchronized void expire() {
            expires = null;
        }

        /**
         * The token counts as expired renewWindow seconds before its real expiry, so it is renewed
         * before it can lapse in flight. For example, with expires at 12:00:00 and the default
         * window of 30, isExpired() returns true from 11:59:30 on. A null expires (never renewed,
         * or after expire()) always means expired unless neverExpires is set.
         */
        public synchronized boolean isExpired() {
            if (neverExpires)
                return false;
            else if (expires == null)
                return true;
            else
                return expires.isBefore(DateTime.now().plusSeconds(renewWindow));
        }

        /**
         * Fetches the auth record and derives both the Authorization header and the expiry from
         * it. Any missing piece throws, and the token then stays expired, so the next request
         * tries again.
         */
        public void renew() throws Exception {

            // TODO - support other auth schemes besides explicit dataSource like OAuth?
            String authDataSource = authConfig.getString("dataSource");
            if (authDataSource == null)
                throw new Exception("You must define an auth dataSource");

            Map fetchedRecord = new DSRequest(authDataSource, "fetch").execute().getDataMap();
            if (fetchedRecord == null)
                throw new Exception("Failed to renew token - no valid record in response");

            // The fetched map is copied into a ConcurrentHashMap, which rejects null keys and
            // values, so null field values are left out of the copy.
            Map nonNullRecord = new HashMap(fetchedRecord);
            nonNullRecord.values().removeAll(java.util.Collections.singleton(null));
            nonNullRecord.remove(null);
            authRecord = new DataTypeMap(new ConcurrentHashMap(nonNullRecord));
            
            log.debug("received authRecord with fields: " + authRecord.keySet());

            // handle the different ways of specifying authorizationHeader
            
            // classic OAuth2 access_token or explicit auth header?
            String tokenField = authConfig.getString("tokenField", "access_token");

            // default to deriving "expires" from "expires_in"
            String expiresField = authConfig.getString("expiresField", "expires");
            String expiresInField = authConfig.getString("expiresInField", "expires_in");

            String authorizationHeaderField = authConfig.getString("authorizationHeaderField", "authorizationHeader");
            // An explicit header value in the record takes precedence. Only when it is absent is a
            // "Bearer <token>" value built, and that happens only for type "bearerToken".
            authorizationHeader = authRecord.getString(authorizationHeaderField);
            if (authorizationHeader == null) {
                // using the OAuth2 pattern where we need to construct the Authorization header
                // from a bearer token
                String authType = authConfig.getString("type");
                if ("bearerToken".equals(authType)) {
                    String token = authRecord.getString(tokenField);
                    if (token == null)
                        throw new Exception("Bearer token not found at field: " + tokenField);
                    authorizationHeader = "Bearer " + token;
                } else {
                    throw new Exception(
                            "Unable to derive authorizatioHeader - explicit value not present at fieldName: " + authorizationHeaderField);
                }
            } else {
                log.debug("Using explicit authorizationHeader from field: " + authorizationHeaderField);
            }

            
            // required - either expires or expires_in must be present
            Long expires = authRecord.getLong(expiresField);
            if (expires == null) {
                Integer expiresIn = authRecord.getInteger(expiresInField);
                if (expiresIn == null) {
                    throw new Exception("Unable to find either an " + expiresField + " or " + expiresInField
                            + " field on the response.");
                }
                // A relative expiry is measured from when the response is processed. For example,
                // expires_in 3600 gives an expiry of now plus one hour.
                this.expires = DateTime.now().plusSeconds(expiresIn);
            } else if (expires == -1) {

                // as a special behavior, we allow a non-expiring token to be accepted
                log.info("Accepted a non-expiring token");
                neverExpires = true;
            } else {
                // The absolute value is read as milliseconds since the epoch, per Joda's
                // DateTime(long). A seconds-based timestamp such as 1700000000 would be read as a
                // date in January 1970, so the token would renew on every request.
                this.expires = new DateTime(expires);
            }
        }
    }

    /**
     * Handles every operation type. It resolves auth, picks the HTTP method, URL and formats for
     * the operation, sends one HTTP request, and turns the reply into a DSResponse.
     */
    protected DSResponse processRequest(DSRequest dsRequest) throws Exception {
        return sendRequest(dsRequest, buildRequestElements(dsRequest));
    }

    /**
     * The parts of the HTTP request that an operation maps to, built by buildRequestElements and
     * sent by sendRequest.
     */
    public static class RESTRequestElements {
        public String opType;
        /** the serverConfig after auth resolution */
        public DataTypeMap serverConfig;
        public String httpMethod;
        public String dataURL;
        /** HttpUtil options: headers, params, body, credentials, retries */
        public DataTypeMap opts;
        public String requestFormat;
        public String responseFormat;

        /** The request as a record: opType, httpMethod, dataURL, headers, params, body, formats. */
        public Map toMap() {
            return DataTools.buildMap("opType", opType, "httpMethod", httpMethod, "dataURL", dataURL,
                    "headers", opts.get("headers"), "params", opts.get("params"), "body", opts.get("body"),
                    "requestFormat", requestFormat, "responseFormat", responseFormat);
        }
    }

    /**
     * The format of the reply to an operation of the given type: the operation-specific
     * "fetchResponseFormat" (add/update/remove), then "responseFormat", then "dataFormat", then json.
     */
    protected String getResponseFormat(DataTypeMap serverConfig, String opType) {
        String responseFormat = null;
        if (isAdd(opType))
            responseFormat = (String) serverConfig.getString("addResponseFormat");
        else if (isUpdate(opType))
            responseFormat = (String) serverConfig.getString("updateResponseFormat");
        else if (isRemove(opType))
            responseFormat = (String) serverConfig.getString("removeResponseFormat");
        else if (isFetch(opType))
            responseFormat = (String) serverConfig.getString("fetchResponseFormat");
        if (responseFormat == null)
            responseFormat = serverConfig.getString("responseFormat", serverConfig.getString("dataFormat", "json"));
        return responseFormat;
    }

    /**
     * Called once a successful reply has been parsed, with the whole parsed body (before
     * recordXPath and responseTemplate); subclasses may add to a Map body. Does nothing here.
     */
    protected void onHttpResponseParsed(String opType, DataTypeMap serverConfig, SimpleHttpResponse httpResponse,
                                        Object responseData) {
    }

    /**
     * Resolves auth and works out the HTTP method, URL, headers, parameters, body and formats of
     * the request that the operation maps to, without sending it.
     */
    protected RESTRequestElements buildRequestElements(DSRequest dsRequest) throws Exception {
   

        // -------------------------------------------
        // setup

        DataTypeMap serverConfig = getServerConfig(dsRequest);
        if (serverConfig == null)
            throw new Exception("You must define a serverConfig");
        
        log.debug("server config: " + DataTools.prettyPrint(serverConfig));
        
        // look up or fetch an auth token or JWT
        serverConfig = resolveAuth(serverConfig);
        
        log.debug("serverConfig after resolveAuth: " + DataTools.prettyPrint(serverConfig));

        String opType = dsRequest.getOperationType();

        // The lookup order is the operation-specific method, then "httpMethod", then the REST
        // default for that operation. Custom and other operation types use only "httpMethod", with
        // GET as the fallback.
        String httpMethod;
        if (isAdd(opType))
            httpMethod = serverConfig.getString("addHttpMethod", serverConfig.getString("httpMethod", "POST"));
        else if (isUpdate(opType))
            httpMethod = serverConfig.getString("updateHttpMethod", serverConfig.getString("httpMethod", "PUT"));
        else if (isRemove(opType))
            httpMethod = serverConfig.getString("removeHttpMethod", serverConfig.getString("httpMethod", "DELETE"));
        else if (isFetch(opType))
            httpMethod = serverConfig.getString("fetchHttpMethod", serverConfig.getString("httpMethod", "GET"));
        else
            httpMethod = serverConfig.getString("httpMethod", "GET");

        // Custom and other operation types have no operation-specific URL and always use
        // "dataURL".
        String dataURL = null;
        if (isAdd(opType))
            dataURL = (String) serverConfig.getString("addURL");
        else if (isUpdate(opType))
            dataURL = (String) serverConfig.getString("updateURL");
        else if (isRemove(opType))
            dataURL = (String) serverConfig.getString("removeURL");
        else if (isFetch(opType))
            dataURL = (String) serverConfig.getString("fetchURL");
        // else - custom - need to use some rule re: URL segments to derive this

        if (dataURL == null) {
            // all the operation specific URLs are missing - fall back on dataURL
            dataURL = serverConfig.getString("dataURL");
        }

        if (dataURL == null)
            throw new Exception("Can't determine dataURL for operationType: " + opType);

        log.info("dataURL: " + dataURL);

        DataTypeMap opts = new DataTypeMap();

        DataTypeMap headers = serverConfig.getMap("headers", new DataTypeMap());
        opts.put("headers", headers);
        DataTypeMap params = new DataTypeMap();
        opts.put("params", params);

        if (serverConfig.getMap("params") != null)
            params.putAll(serverConfig.getMap("params"));

        DataTypeMap authConfig = serverConfig.getMap("auth");
        if (authConfig != null) {
            // An auth block without a "type" is treated as basic auth, so the username and
            // password are passed through as request options.
            String authType = authConfig.getString("type", "basic");

            if ("basic".equals(authType)) {
                opts.put("username", authConfig.getString("username"));
                opts.put("password", authConfig.getString("password"));
            }
        }

        String requestFormat = null;

        if (isAdd(opType)) {
            requestFormat = (String) serverConfig.getString("addRequestFormat");
        } else if (isUpdate(opType)) {
            requestFormat = (String) serverConfig.getString("updateRequestFormat");
        } else if (isRemove(opType)) {
            requestFormat = (String) serverConfig.getString("removeRequestFormat");
        } else if (isFetch(opType)) {
            requestFormat = (String) serverConfig.getString("fetchRequestFormat");
        }
        // else we need to use some algorithm for custom ops

        String dataFormat = serverConfig.getString("dataFormat", "json");
        if (requestFormat == null)
            requestFormat = serverConfig.getString("requestFormat", dataFormat);
        String responseFormat = getResponseFormat(serverConfig, opType);

        // -------------------------------------------
        // handle request - determine and utilize the requestFormat

        String requestTemplate = serverConfig.getString("requestTemplate");
        Object outboundData;

        // The request template is parsed as a JS object before the request values are applied over
        // it. Without a template, the request values alone form the outbound data.
        if (requestTemplate != null) {
            requestTemplate = requestTemplate.trim();

            // the template **must** evaluate to an object
            if (requestFormat.equals("json") || requestFormat.equals("params")) {
                outboundData = (Object) JSTranslater.instance().fromJS(requestTemplate);
            } else
                throw new Exception("requestFormat: " + requestFormat + " is not supported");
        } else
            outboundData = new HashMap<Object, Object>();

        outboundData = setProperties((Map) dsRequest.getValues(), outboundData, dsRequest);

        log.debug("outboundData: " + DataTools.prettyPrint(outboundData));

        // In "params" format the data becomes request parameters and is merged over any "params"
        // from serverConfig, so on a key clash the request value wins.
        if ("params".equals(requestFormat)) {
            if (!(outboundData instanceof Map)) {
                throw new Exception("requestFormat: params, but derived source object is of type: " + outboundData.getClass().getName());
            }

            params.putAll((Map) outboundData);
        } else if (requestFormat.equals("json")) {
            String body = JSTranslater.instance().strictJSONMode().toJS(outboundData);
            log.debug("outbound body:\n" + body);
            opts.put("body", body);
        } else {
            throw new Exception("requestFormat: " + requestFormat + " is not supported");
        }
        // The content type is only defaulted for JSON bodies. A Content-Type header from the
        // config is kept as is.
        if (headers.get("Content-Type") == null && requestFormat.equals("json")) {
            headers.put("Content-Type", "application/json; charset=UTF-8");
        }

        // additional options supported:
        // =====================================================================

        opts.put("redirectStrategy", serverConfig.getString("redirectStrategy"));
        opts.put("sslTrustStrategy", serverConfig.getString("sslTrustStrategy"));

        // number of retries on server unreachable
        opts.put("numRetriesServerDown", serverConfig.getInteger("numRetriesServerDown", (Integer) null));
        // number of ms to wait between retries
        opts.put("retryDelayServerDown", serverConfig.getInteger("retryDelayServerDown", (Integer) null));

        // number of retries on 404 File Not Found
        opts.put("numRetriesFileNotFound", serverConfig.getInteger("numRetriesFileNotFound", (Integer) null));
        // number of ms to wait between retries
        opts.put("retryDelayFileNotFound", serverConfig.getInteger("retryDelayFileNotFound", (Integer) null));

        RESTRequestElements elements = new RESTRequestElements();
        elements.opType = opType;
        elements.serverConfig = serverConfig;
        elements.httpMethod = httpMethod;
        elements.dataURL = dataURL;
        elements.opts = opts;
        elements.requestFormat = requestFormat;
        elements.responseFormat = responseFormat;
        return elements;
    }

    /**
     * Sends the request described by the elements and turns the reply into a DSResponse.
     */
    protected DSResponse sendRequest(DSRequest dsRequest, RESTRequestElements elements) throws Exception {
        String opType = elements.opType;
        DataTypeMap serverConfig = elements.serverConfig;
        String httpMethod = elements.httpMethod;
        String dataURL = elements.dataURL;
        DataTypeMap opts = elements.opts;
        String responseFormat = elements.responseFormat;

        // -------------------------------------------
        // handle response - determine and utilize the responseFormat

        DSResponse dsResponse = new DSResponse(this);

        SimpleHttpResponse httpResponse = HttpUtil.httpRequest(httpMethod, dataURL, opts);

        // A null response is treated as the server being unreachable, and it is reported as a
        // failure rather than thrown.
        if (httpResponse == null) {
            log.warn("Server unreachable");
            dsResponse.setFailure();
            dsResponse.setData("Server unreachable");
            return dsResponse;
        }

        String responseBody = httpResponse.getBodyAsString();
        int statusCode = httpResponse.getStatusCode();

        log.info("HTTP response code: " + httpResponse.getStatusCode());
        log.debug("Raw response body: " + responseBody);

        // Any non-success status returns the raw body as failure data without parsing it.
        if (!httpResponse.isSuccess()) {
            // TODO? have option to REST operations on server non-200 response?
            log.warn("HTTP response indicates failure - code: " + statusCode);
            dsResponse.setFailure();
            dsResponse.setData(responseBody);
            return dsResponse;
        }

        if ("json".equals(responseFormat)) {

            long parseStartTime = System.currentTimeMillis();
            Object data = (Object) JSTranslater.instance().fromJS(responseBody);
            long parseEndTime = System.currentTimeMillis();
            log.debug("Parsing with JSTranslater took " + (parseEndTime - parseStartTime) + "ms");

            onHttpResponseParsed(opType, serverConfig, httpResponse, data);

            // Subclasses marked RequiresCompleteRESTResponse also receive the full parsed body,
            // taken before recordXPath narrows it.
            if (this instanceof RequiresCompleteRESTResponse) {
                dsResponse.setProperty("completeData", data);
            }

            String recordXPath = serverConfig.getString("recordXPath");
            if (recordXPath != null && data != null) {
                // recordXPath processing
                JXPathContext context = JXPathContext.newContext(data);
                data = context.getValue(recordXPath);
            }

            String responseTemplate = serverConfig.getString("responseTemplate");
            if (responseTemplate != null) {
                // make sure incoming data is setup to process
                //      resident bean values moved into map, pending setProperties() below
                if (!(data instanceof Map)) {
                    // a single-element collection holding a Map is unwrapped

                    if (data instanceof Collection && ((Collection) data).size() == 1) {
                        Object firstElement = ((Collection) data).iterator().next();
                        if (firstElement instanceof Map)
                            data = firstElement;
                    }

                    if (!(data instanceof Map))
                        throw new Exception("responseTemplate is defined, but response (after recordXPath) is of type: " + data.getClass().getName()
                                + ", but something implementing Map is expected");
                }
                // RECORD MAP ** BEFORE ** CALLING VELOCITY ** BEFORE ** RECORD.SETPROPERTIES()
                // isomorphic bean will have non-isomorphic properties such as genericProperties/others
                data = getProperties((Object) data, false, false);

                // just bypass DataFilter entirely - setProperties will do it
                dsResponse.setBypassDataFilter(true);

                // generate the velocity context
                Map velocityContext = Velocity.getStandardContextMap(dsRequest);
                velocityContext.put("dsResponse", dsResponse);

                // The template is evaluated with Velocity against the request context plus
                // dsResponse, and only then parsed as JSON. Its values are laid over the response
                // record.
                responseTemplate = (String) doVelocityEval((String) responseTemplate, "responseTemplate", velocityContext);

                Object templateData = null;

                if (responseFormat.equals("json")) {
                    // the template **must** evaluate to an object
                    templateData = (Object) JSTranslater.instance().fromJS(responseTemplate);
                } else
                    throw new Exception("responseFormat: " + responseFormat + " is not supported");

                if (templateData != null) {
                    data = DataTools.setProperties((Map) data, templateData);
                }
            }

            if (isFetch(opType)) {
                // validate the resulting records and return to the client
                long validationStartTime = System.currentTimeMillis();
                // A single record is wrapped into a list so the fetch path can always iterate over
                // records.
                dsResponse.setData(DataTools.makeListIfSingle(data));
                // we'll validate and return the records
                List<Map> records = (List<Map>) dsResponse.getDataList();

                ValidationContext vc = new ValidationContext();

                List validated = new ArrayList();

                for (int i = 0; i < records.size(); i++) {
                    Map record = records.get(i);
                    // RECORD MAP ** BEFORE ** CALLING VALIDATE ** BEFORE ** RECORD.SETPROPERTIES()
                    // isomorphic bean will have non-isomorphic properties such as
                    // genericProperties/others
                    record = (Map) getProperties((Object) record, false, false);

                    // Each record is validated in place using one shared ValidationContext, which
                    // is freed once after the loop.
                    validate(record, false, vc, true);
                    validated.add(record);
                }

                vc.freeResources();

                // The data filter is bypassed because validation has already shaped the records.
                dsResponse.setBypassDataFilter(true);
                dsResponse.setData(validated);

                long validationEndTime = System.currentTimeMillis();
                log.debug("Processing XPaths and validating took " + (validationEndTime - validationStartTime) + "ms");

            } else {
                dsResponse.setData(data);
            }

            dsResponse.setSuccess();

            return dsResponse;
        } else
            throw new Exception("responseFormat: " + responseFormat + " is not supported");
    }
}
