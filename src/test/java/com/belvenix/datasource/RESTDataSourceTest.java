/*
 * Builds RESTDataSource's private inner AuthToken by reflection and sets its private expires field
 * to times around now. It then calls the private isExpired and expire methods to check when a
 * token counts as due for renewal. Each test makes its own token from an auth map, so the tests
 * share no state.
 */
package com.belvenix.datasource;

import com.belvenix.collections.DataTypeMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The renewal window of RESTDataSource's auth token: a token counts as expired (and is renewed)
 * renewWindow seconds (default 30) before its real expiry. The token class is private, so it is
 * reached by reflection; no server runs.
 */
public class RESTDataSourceTest {

    private static Object token(DataTypeMap authConfig) throws Exception {
        Class<?> type = Class.forName(RESTDataSource.class.getName() + "$AuthToken");
        // AuthToken is an inner class, so its constructor takes the enclosing RESTDataSource
        // first, ahead of the auth settings.
        Constructor<?> constructor = type.getDeclaredConstructor(RESTDataSource.class, DataTypeMap.class);
        constructor.setAccessible(true);
        return constructor.newInstance(new RESTDataSource(), authConfig);
    }

    private static void setExpires(Object token, DateTime expires) throws Exception {
        Field field = token.getClass().getDeclaredField("expires");
        field.setAccessible(true);
        field.set(token, expires);
    }

    private static boolean isExpired(Object token) throws Exception {
        Method method = token.getClass().getDeclaredMethod("isExpired");
        method.setAccessible(true);
        return (Boolean) method.invoke(token);
    }

    private static DataTypeMap auth(Object... keysAndValues) {
        DataTypeMap map = new DataTypeMap();
        map.put("dataSource", "authDS");
        map.put("type", "bearerToken");
        // Pairs are read two at a time; an odd trailing key has no value and is skipped.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    @Test
    public void aTokenNeverFetchedIsExpired() throws Exception {
        // No expires value has been set, so the token counts as expired.
        assertTrue(isExpired(token(auth())));
    }

    @Test
    public void renewsThirtySecondsBeforeExpiryByDefault() throws Exception {
        Object token = token(auth());
        // With the default 30-second window, 60 seconds left is still valid. 20 seconds left falls
        // inside the window and counts as expired.
        setExpires(token, DateTime.now().plusSeconds(60));
        assertFalse(isExpired(token));
        setExpires(token, DateTime.now().plusSeconds(20));
        assertTrue(isExpired(token));
        setExpires(token, DateTime.now().minusSeconds(1));
        assertTrue(isExpired(token));
    }

    @Test
    public void renewWindowSettingChangesTheMargin() throws Exception {
        Object token = token(auth("renewWindow", 5));
        setExpires(token, DateTime.now().plusSeconds(20));
        assertFalse(isExpired(token));
        setExpires(token, DateTime.now().plusSeconds(3));
        assertTrue(isExpired(token));

        // The window is also accepted as a string, and 90 seconds left is inside a 120-second
        // window.
        token = token(auth("renewWindow", "120"));
        setExpires(token, DateTime.now().plusSeconds(90));
        assertTrue(isExpired(token));
    }

    @Test
    public void expireForcesRenewal() throws Exception {
        Object token = token(auth());
        setExpires(token, DateTime.now().plusHours(1));
        assertFalse(isExpired(token));
        Method expire = token.getClass().getDeclaredMethod("expire");
        expire.setAccessible(true);
        expire.invoke(token);
        assertTrue(isExpired(token));
    }

    @Test
    public void neverExpiresSettingKeepsTheToken() throws Exception {
        // With neverExpires set, a token whose expiry was never set still counts as valid.
        assertFalse(isExpired(token(auth("neverExpires", Boolean.TRUE))));
    }
}
