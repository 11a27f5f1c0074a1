package com.belvenix.js;

import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceBeanFilter;

/**
 * Wraps data that is to be serialized through a bean filter. JSTranslater applies the filter to
 * the wrapped object, or to each item when the wrapped object is a Collection, an Iterator or an
 * array, and writes the resulting Maps.
 */
public class JSONFilter {

    protected Object obj;
    protected IBeanFilter beanFilter;

    /**
     * Filters obj with the given bean filter.
     */
    public JSONFilter(Object obj, IBeanFilter beanFilter) {
        this.obj = obj;
        this.beanFilter = beanFilter;
    }

    /**
     * Filters obj through the fields of the DataSource (see DataSourceBeanFilter).
     *
     * @param dropExtraFields whether properties not declared as fields of ds are dropped
     */
    public JSONFilter(Object obj, DataSource ds, boolean dropExtraFields) {
        this(obj, new DataSourceBeanFilter(ds, dropExtraFields));
    }

    /**
     * The wrapped data.
     */
    public Object getObj() {
        return obj;
    }

    /**
     * The filter applied to the wrapped data.
     */
    public IBeanFilter getBeanFilter() {
        return beanFilter;
    }
}
