package com.belvenix.ai;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Custom DataSource that directly inherits from BasicDataSource and handles the
 * "createChatCompletion" fetch operation by forwarding the prompt to the
 * "openAIRestConnector" DataSource.
 * <p>
 * Like {@link AIRestConnector}, access is only granted when {@link #isAIAuthorized} succeeds.
 */
public class AIDataSource extends BasicDataSource {

    private static Logger log = new Logger(AIDataSource.class.getName());

    // Authorization check shared by AIDataSource and AIRestConnector
    static boolean isAIAuthorized (Logger log, DSRequest req) throws Exception {
        var servletRequest = req.getHttpServletRequest();

        var sessionDSID = config.getString("secureSDK.sessionDataSourceID"); // the ID for the session DataSource may vary!
        var accountDSID = config.getString("secureSDK.accountDataSourceID"); // the ID for the account DataSource may vary!

        var sessionIdCookieName = config.getString("secureSDK.sessionIdCookieName"); // the Session ID key or cookie name may vary!

        var adminNotesAIAuthKey = config.getString("secureSDK.adminNotesAIAuthKey"); // the key in the account's "adminNotes" used to indicate AI permission may vary!

        if (adminNotesAIAuthKey == null) {
            log.debug("No authorization required for access to AI");
            return true; // no auth key configured, so the sign-in check is disabled
        }

        var authorized = false;
        if (servletRequest != null && sessionIdCookieName != null) {
            Cookie[] cookies = servletRequest.getCookies();
            if (cookies == null) cookies = new Cookie[0];
            for (var cookie : cookies) {
                if (sessionIdCookieName.equals(cookie.getName())) {
                    var fetchSessionByHash = new DSRequest(sessionDSID, "fetch")
                        .setCriteria(DataTools.buildMap(new Object[]{"sessionhash", cookie.getValue()}));

                    var session = fetchSessionByHash.execute().getRecord();

                    if (session != null) {
                        var userid = DataTools.getInt((Number) session.get("userid"));
                        req.setParameter("_aiUserId", userid);
                        req.setParameter("_aiSignedIn", true);

                        if (userid == 1) {
                            // user id 1 is always granted access
                            authorized = true;
                            break;
                        }

                        var fetchUserDetails = new DSRequest(accountDSID, "fetch")
                            .setCriteria(DataTools.buildMap(new Object[]{"forumsUserID", userid}));

                        var account = fetchUserDetails.execute().getRecord();
                        if (account != null) {
                            var notes = (String) account.get("adminNotes");
                            authorized = notes != null && notes.contains(adminNotesAIAuthKey);
                            break;
                        }
                    }
                }
            }
        }

        if (!req.hasParameter("_aiUserId")) {
            req.setParameter("_aiSignedIn", false);
            req.setParameter("_aiUserId", getUserIdFromRememberMe(servletRequest));
        }

        return authorized;
    }

    private static Integer getUserIdFromRememberMe(HttpServletRequest servletRequest) {
        var rememberMeCookieName = config.getString("secureSDK.rememberMeCookieName"); // the remember me cookie or key name may vary!

        if (servletRequest != null && rememberMeCookieName != null) {
            Cookie[] cookies = servletRequest.getCookies();
            if (cookies == null) return null;
            for (var cookie : cookies) {
                if (rememberMeCookieName.equals(cookie.getName())) {
                    try {
                        return Integer.parseInt(cookie.getValue());
                    } catch (NumberFormatException e) {
                        return null; // not a user id: no remembered user
                    }
                }
            }
        }

        return null;
    }

    static DSResponse createAINotAuthorizedResponse(DSRequest req) throws Exception {
        var message = "AI authorization failed.  Please sign in with an account that has access to AI.";
        var errorData = DataTools.buildMap(
            new Object[]{"message", message,
                "userid", req.getParameter("_aiUserId"),
                "signedIn", req.getParameter("_aiSignedIn")
            });
        return new DSResponse(req.getDataSource(), DataTools.buildMap(new Object[]{"error", errorData}), -1);
    }

    public Object authorizeChat(DSRequest req) throws Exception {
        return DataTools.buildMap(
            new Object[]{"authorized", isAIAuthorized(log, req),
                "userid", req.getParameter("_aiUserId"),
                "signedIn", req.getParameter("_aiSignedIn")
            });
    }

    private DSResponse createChatCompletion(DSRequest req) throws Exception {
        if (!isAIAuthorized(log, req)) {
            log.warn("Account authorization for serverAIDataSource failed");
            return createAINotAuthorizedResponse(req);
        }
        log.info("Account authorization for serverAIDataSource succeeded");

        DataTypeMap record = new DataTypeMap(req.getValues());
        String aiPrompt = record.getString("text");

        Map<String,Object> message = DataTools.buildMap(
            new Object[]{"role", "user",
                "content", aiPrompt
            });
        log.info("Raw prompt sent to AI: " + aiPrompt, "AI");

        Map<String,Object> serverInputs = DataTools.buildMap(
            new Object[]{"model", record.get("model")
            });
        serverInputs.put("messages", Arrays.asList( new Map[]{ message } ));

        Float temperature = record.getFloat("temperature");
        if (temperature != null)
            serverInputs.put("temperature", temperature);

        DSRequest restRequest = new DSRequest("openAIRestConnector", "fetch").setCriteria(serverInputs);
        restRequest.setContext(req.getRequestContext()); // the connector checks the same caller's sign-in

        DSResponse connectorResponse = restRequest.execute();
        if (connectorResponse.getStatus() < 0) {
            // the service refused or failed: pass its status and message on
            return new DSResponse(this, connectorResponse.getData(), connectorResponse.getStatus());
        }
        List restData = connectorResponse.getDataList();

        DSResponse restResponse = new DSResponse(this).setData(restData);
        restResponse.setStatus(0); // success, 0 here is like HTTP 200 for REST APIs

        return restResponse;
    }

    @Override
    public DSResponse executeFetch(DSRequest req) throws Exception {
        if ("createChatCompletion".equals(req.getOperationId())) {
            return createChatCompletion(req);
        }

        return super.executeFetch(req);
    }
}
