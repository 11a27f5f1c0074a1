package com.belvenix.js;

import java.util.Map;

/**
 * A bean filter that can also be used without a ValidationContext: filter(obj) is the same as
 * filter(obj, null).
 */
public interface IContextBeanFilter extends IBeanFilter {

    public Map filter(Object obj) throws Exception;
}
