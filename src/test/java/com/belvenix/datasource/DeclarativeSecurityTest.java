/*
 * Checks the authentication and role rules of secureItems through the running server, then calls
 * isUserInRole directly on a request built without a server. The first test resets two hsqldb
 * tables and fetches as an anonymous client. It then signs in as admin and grants admin the
 * manager role by updating its row through secureAppUsers. Later calls in the same session see the
 * new roles, so the order of the steps matters. The second test builds an RPCManager from a fake
 * POST and pushes thread-local settings, each popped in finally, to see how role lists,
 * requireAllRoles, superuserRole and roles set on the RPCManager combine.
 */
package com.belvenix.datasource;

import com.belvenix.auth.AuthenticatedUser;
import com.belvenix.base.Config;
import com.belvenix.base.ISCInit;
import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.ISCHttpServletRequest;
import com.belvenix.sql.SQLConnectionManager;
import com.belvenix.test.RpcSession;
import com.belvenix.test.ServletDoubles;
import com.belvenix.test.TestServer;
import com.belvenix.util.DataTools;

import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The declarative security of webapp/shared/ds/secureItems.ds.xml over /svc/IDACall for a client
 * that signs in through the AuthenticationFilter (admin, no roles) and then takes the role manager
 * through the secureApp example's user update (SecureAppUserDMI); then the role rules.
 */
public class DeclarativeSecurityTest {

    /**
     * Runs the statements in order and returns the first column of the first row of the last
     * statement that produced a result set; returns null when that result set had no rows or no
     * statement produced one.
     */
    private static String sql(String... statements) throws Exception {
        Connection conn = SQLConnectionManager.getConnection("hsqldb");
        try (Statement stmt = conn.createStatement()) {
            String result = null;
            for (String statement : statements) {
                // Statements without a result set, such as CREATE, DELETE or INSERT, are skipped.
                if (!stmt.execute(statement)) continue;
                try (ResultSet rs = stmt.getResultSet()) {
                    result = rs.next() ? rs.getString(1) : null;
                }
            }
            return result;
        } finally {
            SQLConnectionManager.free(conn);
        }
    }

    /**
     * A refusal is status -1 with the message as its data.
     */
    private static void assertRefused(String message, Map response) {
        assertEquals(-1, response.get("status"), response.toString());
        assertEquals(message, response.get("data"));
    }

    /**
     * Fails unless the status is 0, so any call passed through it must succeed.
     */
    private static Object data(Map response) {
        assertEquals(0, response.get("status"), response.toString());
        return response.get("data");
    }

    @Test
    public void operationsAndFieldsFollowTheSignedInUserAndRoles() throws Exception {
        TestServer.baseUrl();
        sql("CREATE TABLE IF NOT EXISTS secure_items (itemId INTEGER PRIMARY KEY, name VARCHAR(100), secret VARCHAR(100),"
                + " owner VARCHAR(100))",
            "CREATE TABLE IF NOT EXISTS secure_app_users (id INTEGER PRIMARY KEY, username VARCHAR(100),"
                + " profile VARCHAR(100), roles VARCHAR(200))",
            "DELETE FROM secure_items", "DELETE FROM secure_app_users",
            "INSERT INTO secure_items VALUES (1, 'one', 's1', 'bob')",
            "INSERT INTO secure_app_users VALUES (7, 'admin', 'staff', NULL)");

        // A client that has not signed in is refused before any data is read.
        assertRefused("Authentication is required for secureItems fetch", new RpcSession().ds("secureItems", "fetch"));

        RpcSession admin = new RpcSession();
        admin.signIn("admin", "changeme");
        // admin has no roles, so admin sees the record without its secret field.
        assertEquals(List.of(Map.of("itemId", 1, "name", "one", "owner", "bob")), data(admin.ds("secureItems", "fetch")));
        assertRefused("User does not have the role(s) 'manager' required for secureItems remove",
                admin.ds("secureItems", "remove", "criteria", DataTools.buildMap("itemId", 1)));

        // the creator field holds the user, unless the operation has creatorOverrides
        data(admin.ds("secureItems", "add", "values", DataTools.buildMap("itemId", 2, "name", "two", "owner", "mallory")));
        // The importItem operation keeps the owner that the client sent.
        data(admin.ds("secureItems", "add", "operation", "importItem",
                "values", DataTools.buildMap("itemId", 3, "name", "three", "owner", "mallory")));
        // Item 2's owner, sent as mallory, was replaced by the signed-in user's name.
        assertEquals("admin", sql("SELECT owner FROM secure_items WHERE itemId = 2"));
        assertEquals("mallory", sql("SELECT owner FROM secure_items WHERE itemId = 3"));

        // oldValues carries the key so the update finds row 7; admin's roles become clerk and
        // manager for the rest of this session.
        data(admin.ds("secureAppUsers", "update", "values", DataTools.buildMap("id", 7, "roles", "clerk,manager"),
                "oldValues", DataTools.buildMap("id", 7)));
        // an update that matches no record leaves the signed-in user as it was
        data(admin.ds("secureAppUsers", "update", "values", DataTools.buildMap("id", 99, "roles", "clerk"),
                "oldValues", DataTools.buildMap("id", 99)));
        // Now a manager, admin sees the secret field and may remove records.
        assertEquals("s1", ((Map) ((List) data(admin.ds("secureItems", "fetch", "criteria",
                DataTools.buildMap("itemId", 1)))).get(0)).get("secret"));
        data(admin.ds("secureItems", "remove", "criteria", DataTools.buildMap("itemId", 1)));
        // The removed row is gone, so the query returns null.
        assertNull(sql("SELECT name FROM secure_items WHERE itemId = 1"));
    }

    @Test
    public void anyRoleByDefaultAllWhenRequiredAndTheSuperuserAlways() throws Exception {
        ISCInit.go();
        // A POST that carries one fetch in the _transaction parameter; the RPCManager built below
        // parses it into a DSRequest.
        ServletDoubles.Request post = ServletDoubles.Request.post("/svc/IDACall?isc_rpc=1", null, "_transaction",
                "{\"transactionNum\":1,\"operations\":[{\"appID\":\"builtinApplication\",\"operation\":\"animals_fetch\"}]}");
        ISCHttpServletRequest http = new ISCHttpServletRequest(post.http);
        // carol's roles are a comma list that includes a space, and the role checks below accept
        // that spacing.
        http.setUserPrincipal(new AuthenticatedUser("carol", Map.of("roles", "clerk, auditor")));
        RPCManager rpc = new RPCManager(http, new ServletDoubles.Response().http);
        DSRequest request = (DSRequest) rpc.getRequests().get(0);

        // the signed-in user's roles, one of those asked for being enough
        assertTrue(request.isUserInRole("manager, clerk", http));
        assertFalse(request.isUserInRole("manager", http));
        // Thread-local settings stack, and each pop in finally removes only the latest push.
        Config.pushThreadLocal(Map.of("authentication.requireAllRoles", "true"));
        try {
            // With requireAllRoles, carol must hold every listed role, and she lacks manager.
            assertFalse(request.isUserInRole("manager,clerk", http));
            assertTrue(request.isUserInRole("auditor,clerk", http));
            // Pushed on top of requireAllRoles; carol holds auditor, so even a list of roles she
            // lacks passes.
            Config.pushThreadLocal(Map.of("authentication.superuserRole", "auditor"));
            try {
                assertTrue(request.isUserInRole("manager,owner", http));
            } finally {
                Config.popThreadLocal();
            }
        } finally {
            Config.popThreadLocal();
        }
        // roles that login code sets on the RPCManager stand instead
        rpc.setUserRoles("manager");
        assertTrue(request.isUserInRole("manager,owner", http));
        // Once roles are set on the RPCManager, carol's own clerk role no longer counts.
        assertFalse(request.isUserInRole("clerk", http));
    }
}
