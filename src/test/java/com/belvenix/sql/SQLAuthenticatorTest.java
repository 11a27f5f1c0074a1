/*
 * Fills a users table of its own in the test server's HSQLDB database and points the configured
 * sql authenticator at it. It then signs in with posted credentials. A right password gives a user
 * with its roles, while null comes back for a wrong password, a user without a password, an
 * unknown name, or a name holding quotes.
 */
package com.belvenix.sql;

import com.belvenix.auth.AuthenticatedUser;
import com.belvenix.base.Config;
import com.belvenix.servlet.RequestContext;
import com.belvenix.test.ServletDoubles;
import com.belvenix.test.TestServer;

import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The authenticator "sql" of server.properties checks posted credentials against a table of users
 * (here its own table in the test server's database; the filter in web.xml uses simpleConfig).
 */
public class SQLAuthenticatorTest {

    /**
     * Posts the two fields to the login page in a fresh session and returns what authenticate
     * gives, which is null when sign-in is refused.
     */
    private static Object signIn(SQLAuthenticator authenticator, String username, String password) throws Exception {
        ServletDoubles.Request request = ServletDoubles.Request.post("/login/login.html", new ServletDoubles.Session(),
                "username", username, "password", password);
        return authenticator.authenticate(RequestContext.instance(request.http, new ServletDoubles.Response().http));
    }

    @Test
    public void signsInAUserOfTheTableWithItsRoles() throws Exception {
        TestServer.baseUrl();   // the test server's database hsqldb
        Connection conn = SQLConnectionManager.getConnection("hsqldb");
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE TABLE IF NOT EXISTS sql_auth_users (uid VARCHAR(64) PRIMARY KEY, password VARCHAR(64),"
                    + " roles VARCHAR(200))");
            // Emptied first so rows from an earlier run do not clash with the primary key on
            // insert.
            stmt.execute("DELETE FROM sql_auth_users");
            stmt.execute("INSERT INTO sql_auth_users VALUES ('carol', 'secret', 'manager, clerk'), ('dave', NULL, NULL)");
        } finally {
            SQLConnectionManager.free(conn);
        }
        SQLAuthenticator authenticator = (SQLAuthenticator) Config.getGlobal().getClassInstance("authenticator.sql");
        assertEquals("users", authenticator.table);
        authenticator.table = "sql_auth_users";

        AuthenticatedUser user = (AuthenticatedUser) signIn(authenticator, "carol", "secret");
        assertEquals("carol", user.getName());
        // The roles column is split at commas, with the spaces trimmed.
        assertEquals(List.of("manager", "clerk"), user.getRoles());
        assertNull(signIn(authenticator, "carol", "Secret"));
        assertNull(signIn(authenticator, "dave", ""));
        assertNull(signIn(authenticator, "nobody", "secret"));
        // The quotes stay part of the name, which matches no user.
        assertNull(signIn(authenticator, "x' OR '1'='1", "secret"));
    }
}
