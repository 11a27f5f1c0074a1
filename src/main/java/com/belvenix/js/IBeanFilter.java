package com.belvenix.js;

import com.belvenix.datasource.ValidationContext;

import java.util.Map;

/**
 * Turns a bean (or a Map) into the Map of properties that JSTranslater sends to the client.
 * Used through a JSONFilter wrapping the data.
 */
public interface IBeanFilter {

    /**
     * Returns the properties of obj to serialize.
     *
     * @param obj the bean or Map to filter
     * @param validationContext context for type lookups; may be null
     */
    public Map filter(Object obj, ValidationContext validationContext) throws Exception;
}
