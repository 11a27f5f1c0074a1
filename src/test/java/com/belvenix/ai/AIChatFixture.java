package com.belvenix.ai;

import com.belvenix.base.Config;
import com.belvenix.base.ISCInit;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.servlet.RequestContext;
import com.belvenix.sql.SQLConnectionManager;
import com.belvenix.stubs.ChatCompletionsStandIn;
import com.belvenix.test.ServletDoubles;
import com.belvenix.util.DataTools;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * What the AI tests share: the chat-completions stand-in on a free port (its address put into
 * openAI.baseURL), the DataSources of webapp/shared/ds, the sign-in rows in the default database
 * (see userSession.ds.xml and userAccount.ds.xml) and requests on serverAIDataSource made in a
 * servlet request carrying the given cookies.
 */
class AIChatFixture {

    static final String AUTH_KEY = "[ai-access]";
    /** session hashes: user 42 may use the AI, user 43 may not, user 1 always may, user 44 has no account row */
    static final String ALLOWED = "aitest-allowed", DENIED = "aitest-denied", ADMIN = "aitest-admin",
            NO_ACCOUNT = "aitest-noaccount";

    static ChatCompletionsStandIn standIn;
    private static final Map<String, Object> saved = new HashMap<String, Object>();

    static void setUp() throws Exception {
        ISCInit.go();   // the framework start-up (settings, logging) that InitListener does
        standIn = new ChatCompletionsStandIn();
        standIn.start(0);
        put("openAI.baseURL", standIn.baseUrl());
        put("project.datasources", new File("webapp/shared/ds").getAbsolutePath());
        put("airestconnector.default.debugRatelimit", "true");
        put("secureSDK.sessionDataSourceID", "userSession");
        put("secureSDK.accountDataSourceID", "userAccount");
        put("secureSDK.sessionIdCookieName", "sessionhash");
        put("secureSDK.rememberMeCookieName", "rememberUserId");
        put("secureSDK.adminNotesAIAuthKey", AUTH_KEY);

        Connection connection = SQLConnectionManager.getConnection();
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS user_session (sessionhash VARCHAR(64) PRIMARY KEY,"
                    + " userid INTEGER NOT NULL)");
            statement.execute("CREATE TABLE IF NOT EXISTS user_account (forumsUserID INTEGER PRIMARY KEY,"
                    + " username VARCHAR(100), adminNotes VARCHAR(4000))");
            statement.execute("DELETE FROM user_session WHERE sessionhash LIKE 'aitest-%'");
            statement.execute("DELETE FROM user_account WHERE forumsUserID IN (42, 43)");
        }
        try (PreparedStatement session = connection.prepareStatement("INSERT INTO user_session VALUES (?, ?)");
             PreparedStatement account = connection.prepareStatement("INSERT INTO user_account VALUES (?, ?, ?)")) {
            Object[][] sessions = {{ALLOWED, 42}, {DENIED, 43}, {ADMIN, 1}, {NO_ACCOUNT, 44}};
            for (Object[] row : sessions) {
                session.setString(1, (String) row[0]);
                session.setInt(2, (Integer) row[1]);
                session.executeUpdate();
            }
            Object[][] accounts = {{42, "allowed", "forum member " + AUTH_KEY}, {43, "denied", "forum member"}};
            for (Object[] row : accounts) {
                account.setInt(1, (Integer) row[0]);
                account.setString(2, (String) row[1]);
                account.setString(3, (String) row[2]);
                account.executeUpdate();
            }
        } finally {
            SQLConnectionManager.free(connection);
        }
    }

    static void tearDown() {
        if (standIn != null) standIn.stop();
        for (Map.Entry<String, Object> entry : saved.entrySet()) {
            if (entry.getValue() == null) Config.getGlobal().remove(entry.getKey());
            else Config.getGlobal().put(entry.getKey(), entry.getValue());
        }
        saved.clear();
    }

    /** Sets a global setting, keeping its first value for tearDown. */
    static void put(String key, Object value) {
        if (!saved.containsKey(key)) saved.put(key, Config.getGlobal().get(key));
        if (value == null) Config.getGlobal().remove(key);
        else Config.getGlobal().put(key, value);
    }

    /** A servlet request context carrying the cookies (name, value, name, value...). */
    static RequestContext context(String... cookies) {
        ServletDoubles.Request request = ServletDoubles.Request.post("/svc/IDACall", null);
        List<Cookie> list = new ArrayList<Cookie>();
        for (int i = 0; i + 1 < cookies.length; i += 2) list.add(new Cookie(cookies[i], cookies[i + 1]));
        request.cookies = list.toArray(new Cookie[0]);
        return RequestContext.instance(request.http, new ServletDoubles.Response().http);
    }

    /** A createChatCompletion fetch on serverAIDataSource, run in the given context. */
    static DSResponse chat(RequestContext context, String text) throws Exception {
        DSRequest request = new DSRequest("serverAIDataSource", "fetch");
        request.setOperationId("createChatCompletion");
        request.setCriteria(DataTools.buildMap("text", text, "model", "standin-model", "temperature", 0.5));
        request.setContext(context);
        return request.execute();
    }

    /** The authorizeChat operation of serverAIDataSource, run in the given context. */
    static Map authorizeChat(RequestContext context) throws Exception {
        DSRequest request = new DSRequest("serverAIDataSource", "custom");
        request.setOperationId("authorizeChat");
        request.setContext(context);
        return (Map) request.execute().getData();
    }
}
