/*
 * Checks that Session keeps its values as one map in the HTTP session under Session.uniqueKey,
 * shared by Sessions built over that session, and that any other object falls back to memory.
 */
package com.belvenix.servlet;

import com.belvenix.test.ServletDoubles;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class SessionTest {

    @Test
    public void keepsOneStateMapInTheHttpSession() {
        ServletDoubles.Request req = ServletDoubles.Request.get("/x", null);
        Session first = new Session(req.http);
        first.set("a", "1");
        Session second = new Session(req.session.http);
        assertEquals("1", second.get("a"));
        assertTrue(req.session.attributes.containsKey(Session.uniqueKey));
        // Putting null through one Session clears the key for the other as well.
        second.put("a", null);
        assertNull(first.get("a"));
    }

    @Test
    public void keepsStateInMemoryForAnUnsupportedContainer() {
        Session session = new Session("not a container");
        session.set("a", "1");
        assertEquals("1", session.get("a"));
        session.invalidate();
        assertNull(session.get("a"));
    }
}
