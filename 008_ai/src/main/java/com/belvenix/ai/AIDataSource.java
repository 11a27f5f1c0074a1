package com.belvenix.ai;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AIDataSource extends BasicDataSource {

    private static Logger log = new Logger(AIDataSource.class.getName());

    static boolean isAIAuthorized(Logger log, DSRequest req) throws Exception {
        HttpServletRequest servletRequest = req.getHttpServletRequest();
        String sessionDSID = config.getString("secureSDK.sessionDataSourceID");
        String accountDSID = config.getString("secureSDK.accountDataSourceID");
        String sessionIdCookieName = config.getString("secureSDK.sessionIdCookieName");
        String adminNotesAIAuthKey = config.getString("secureSDK.adminNotesAIAuthKey");

        if (adminNotesAIAuthKey == null) {
            log.debug("No authorization required for access to AI");
            return true;
        }

        Boolean authorized = false;

        if (servletRequest != null && sessionIdCookieName != null && servletRequest.getCookies() != null) {
            for (Cookie cookie : servletRequest.getCookies()) {
                if (sessionIdCookieName.equals(cookie.getName())) {
                    Map session = new DSRequest(sessionDSID, "fetch")
                            .setCriteria(DataTools.buildMap(new Object[]{"sessionhash", cookie.getValue()}))
                            .execute()
                            .getRecord();

                    if (session != null) {
                        int userid = DataTools.getInt((Number) session.get("userid"));

                        req.setParameter("_aiUserId", userid);
                        req.setParameter("_aiSignedIn", true);

                        if (userid == 1) {
                            authorized = true;
                            break;
                        }

                        Map account = new DSRequest(accountDSID, "fetch")
                                .setCriteria(DataTools.buildMap(new Object[]{"forumsUserID", userid}))
                                .execute()
                                .getRecord();

                        if (account != null) {
                            // use but don't guarantee the presence of adminNotes, we get `null` back if it's missing,
                            // so fall back to an empty string if that's the case.
                            String notes = account.get("adminNotes") != null ? (String) account.get("adminNotes") : "";

                            // Config for `adminNotesAIAuthKey` must match one of the strings
                            // stored in the `adminNotes` column/field for the account record.
                            authorized = notes.contains(adminNotesAIAuthKey);
                            break;
                        }
                    }
                }
            }
        }

        // If the session cookie was missing or invalidated (i.e., the user signed out),
        // we may have a valid/current "rememberMe" cookie from which we can use the
        // included userid:
        if (!req.hasParameter("_aiUserId")) {
            req.setParameter("_aiSignedIn", false);
            req.setParameter("_aiUserId", getUserIdFromRememberMe(servletRequest));
        }

        return authorized;
    }

    private static Integer getUserIdFromRememberMe(HttpServletRequest servletRequest) {
        String rememberMeCookieName = config.getString("secureSDK.rememberMeCookieName");
        if (servletRequest != null && rememberMeCookieName != null && servletRequest.getCookies() != null) {
            for (Cookie cookie : servletRequest.getCookies()) {
                if (rememberMeCookieName.equals(cookie.getName())) {
                    return Integer.parseInt(cookie.getValue());
                }
            }
        }

        return null;
    }

    // Fires when authorization fails; the response will include
    // a consistent failure string and relevant diagnostic
    // information:
    //   - fetched user account id
    //   - signedIn status (Boolean)
    static DSResponse createAINotAuthorizedResponse(DSRequest req) throws Exception {
        String message =
            "AI authorization failed.  Please log into a portal.example account that has access to AI samples.";

        Map errorData = DataTools.buildMap(new Object[]{"message", message, "userid", req.getParameter("_aiUserId"), "signedIn", req.getParameter("_aiSignedIn")});
        return new DSResponse(req.getDataSource(), DataTools.buildMap(new Object[]{"error", errorData}), -1);
    }

    public Object authorizeChat(DSRequest req) throws Exception {
        return DataTools.buildMap(new Object[]{
                "authorized", isAIAuthorized(log, req),
                "userid", req.getParameter("_aiUserId"),
                "signedIn", req.getParameter("_aiSignedIn")});
    }

    public Object getAIConfig(DSRequest req) throws Exception {
        String defaultEngineId = config.getString("ai.defaultEngineId", "gpt-6-luna");
        boolean disabled = config.getBoolean("ai.disabled", true);
        String apiKeyProp = getApiKeyProperty(defaultEngineId);
        boolean apiKeyConfigured = false;
        if (apiKeyProp != null) {
            String apiKey = config.getString(apiKeyProp, "");
            apiKeyConfigured = apiKey != null && !apiKey.trim().isEmpty() && !apiKey.startsWith("$config[") && !apiKey.toLowerCase().contains("your-") && !apiKey.toLowerCase().contains("not-configured");
        }
        return DataTools.buildMap(new Object[]{"disabled", disabled, "defaultEngineId", defaultEngineId,
                "apiKeyConfigured", apiKeyConfigured, "apiKeyProperty", apiKeyProp});
    }

    /** Returns the config property name for an engine's API key, or null if unknown. */
    static String getApiKeyProperty(String engineId) {
        if (engineId == null) return "OpenAI.api.key";
        if (engineId.startsWith("gpt-") || engineId.startsWith("o")) return "OpenAI.api.key";
        if (engineId.startsWith("claude-")) return "Anthropic.api.key";
        if (engineId.startsWith("gemini-")) return "Gemini.api.key";
        if ("bedrock".equals(engineId)) return "Bedrock.api.key";
        return null;
    }

    private DSResponse createChatCompletion(DSRequest req) throws Exception {
        if (!isAIAuthorized(log, req)) {
            log.warn("SmartClient account authorization for serverAIDataSource failed");
            return createAINotAuthorizedResponse(req);
        }

        log.info("SmartClient account authorization for serverAIDataSource succeeded");

        DataTypeMap record = new DataTypeMap(req.getValues());

        String aiPrompt = record.getString("text");

        // calls to AI need to be restructured slightly here to conform to
        // the call whose request body conforms to the OpenAI REST spec
        // (only alteration to the request structure is that the 1 message
        // in the list of messages is actually the user's prompt itself,
        // which isn't passed along as a separate property of the request)
        Map message = DataTools.buildMap(new Object[]{"role", "user", "content", aiPrompt});

        log.info("Raw prompt sent to AI: " + aiPrompt, "AI");

        Map serverInputs = DataTools.buildMap(new Object[]{"model", record.get("model")});
        serverInputs.put("messages", Arrays.asList(new Map[]{message}));

        // Forward optional temperature parameter if provided
        Float temperature = record.getFloat("temperature");
        if (temperature != null) {
            serverInputs.put("temperature", temperature);
        }

        DSRequest restRequest = new DSRequest("openAIRestConnector", "fetch").setCriteria(serverInputs);
        List restData = restRequest.execute().getDataList();
        DSResponse restResponse = new DSResponse(this).setData(restData);
        restResponse.setStatus(0);

        return restResponse;
    }

    @Override
    public DSResponse executeFetch(DSRequest req) throws Exception {
        if ("createChatCompletion".equals(req.getOperationId())) {
            return createChatCompletion(req);
        } else {
            return super.executeFetch(req);
        }
    }
}
