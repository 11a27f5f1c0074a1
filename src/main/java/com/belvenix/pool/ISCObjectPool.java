/*
 * Builds a commons-pool GenericObjectPool whose settings come from the project's Config through
 * reflection. The constructor passes a fresh commons-pool Config through applySettings before
 * handing it to the superclass, and keeps the factory for getObjectFactory. ISCKeyedObjectPool
 * also calls applySettings, which takes and returns Object so it works on either pool's Config
 * class. For each setting it sets the public field of that name, converting the value to the
 * field's primitive type. Settings it cannot use are logged and skipped.
 */
package com.belvenix.pool;

import com.belvenix.log.Logger;

import java.lang.reflect.Field;
import java.util.Iterator;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * A commons-pool GenericObjectPool over an ISCPoolableObjectFactory, configured from the pool
 * settings that PoolManager merges (pooling.default.*, &lt;name&gt;.pool.*, ...): maxActive,
 * maxIdle, minIdle, maxWait, whenExhaustedAction (fail, block or grow), testOnBorrow,
 * testOnReturn, testWhileIdle, timeBetweenEvictionRunsMillis, numTestsPerEvictionRun,
 * minEvictableIdleTimeMillis, softMinEvictableIdleTimeMillis and lifo.
 */
public class ISCObjectPool extends GenericObjectPool {

    private static Logger log = new Logger(ISCObjectPool.class.getName());

    protected ISCPoolableObjectFactory objectFactory;

    public ISCObjectPool(ISCPoolableObjectFactory factory, com.belvenix.base.Config config) {
        // The settings are applied inline because they must reach the superclass constructor;
        // applySettings returns the same object it was given, so the cast is to the type just
        // created.
        super(factory, (GenericObjectPool.Config) applySettings(new GenericObjectPool.Config(), config));
        this.objectFactory = factory;
    }

    public ISCPoolableObjectFactory getObjectFactory() {
        return objectFactory;
    }

    /**
     * Copies the settings onto the public fields of a commons-pool Config object of the same
     * names; settings that name no field are logged and ignored.
     */
    static Object applySettings(Object poolConfig, com.belvenix.base.Config settings) {
        // A null Config leaves every commons-pool default in place.
        if (settings == null) return poolConfig;
        for (Iterator i = settings.keySet().iterator(); i.hasNext();) {
            String key = String.valueOf(i.next());
            Object value = settings.get(key);
            if (value == null) continue;
            Field field;
            try {
                // getField finds only public fields, so a setting key must match a field name
                // exactly, case included, e.g. maxActive.
                field = poolConfig.getClass().getField(key);
            } catch (NoSuchFieldException e) {
                log.warn("Ignoring unknown pool setting '" + key + "'");
                continue;
            }
            String text = value.toString().trim();
            try {
                Class type = field.getType();
                if (type == int.class) {
                    // Numbers from the Config are narrowed directly; anything else is parsed from
                    // its trimmed text, so " 8 " gives 8, while "8.5" throws and is logged below.
                    field.setInt(poolConfig, value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(text));
                } else if (type == long.class) {
                    field.setLong(poolConfig, value instanceof Number ? ((Number) value).longValue() : Long.parseLong(text));
                } else if (type == boolean.class) {
                    // Boolean.parseBoolean never throws: any text other than "true" in some letter
                    // case, such as "yes", sets false.
                    field.setBoolean(poolConfig, value instanceof Boolean ? ((Boolean) value).booleanValue() : Boolean.parseBoolean(text));
                } else if (type == byte.class) {
                    // Byte fields are filled through parseWhenExhaustedAction, which accepts a
                    // word or a number; fields of any other type are left unchanged without a
                    // warning.
                    field.setByte(poolConfig, parseWhenExhaustedAction(value, text));
                }
            } catch (Exception e) {
                // A failed conversion skips only this setting; the remaining settings are still
                // applied.
                log.warn("Ignoring invalid value '" + text + "' of pool setting '" + key + "'");
            }
        }
        return poolConfig;
    }

    private static byte parseWhenExhaustedAction(Object value, String text) {
        if (value instanceof Number) return ((Number) value).byteValue();
        if ("fail".equalsIgnoreCase(text)) return GenericObjectPool.WHEN_EXHAUSTED_FAIL;
        if ("block".equalsIgnoreCase(text)) return GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
        if ("grow".equalsIgnoreCase(text)) return GenericObjectPool.WHEN_EXHAUSTED_GROW;
        // Any other word makes parseByte throw NumberFormatException, which applySettings logs as
        // an invalid value.
        return Byte.parseByte(text);
    }
}
