package com.belvenix.datasource;

import com.belvenix.js.IContextBeanFilter;

import java.util.Collection;
import java.util.Map;

/**
 * An IContextBeanFilter that copies the properties of some provided bean
 * into a Map, using the DataSource's <code>getProperties()</code> method. <p>
 * 
 * The DataSource can be provided directly as an instance, or by ID.  If an ID
 * is provided, the DataSource is retrieved at filter time from the
 * ValidationContext if one is supplied, otherwise it is obtained from
 * DataSourceManager.get() and freed again after use.
 */
public class DataSourceBeanFilter implements IContextBeanFilter {

    String dsName;
    DataSource ds;

    /** Whether to drop fields that are not declared. */
    boolean dropExtraFields = false;
    /**
     * When null, no keep-list is passed to getProperties. Only the propsToKeep constructors set
     * this field.
     */
    Collection propsToKeep;

    /** Whether to drop fields marked as ignored. */
    boolean dropIgnoredFields = true;

    /** Arbitrary field names to always drop */
    Collection propsToDrop;

    /**
     * Filter a bean using metadata from the DataSource with the supplied ID.
     * @param dataSource the ID of the DataSource.
     * @param dropExtraFields whether to drop fields present on the input bean that are not
     *  present in the definition of the DataSource with id dataSource
     */
    public DataSourceBeanFilter(String dataSource, boolean dropExtraFields) {
        dsName = dataSource;
        this.dropExtraFields = dropExtraFields;
    }

    /**
     * Filter a bean using metadata from the supplied DataSource instance.
     * @param dataSource the DataSource.
     * @param dropExtraFields whether to drop fields present on the input bean that are not
     *  present in the dataSource
     */
    public DataSourceBeanFilter(DataSource dataSource, boolean dropExtraFields) {
        ds = dataSource;
        this.dropExtraFields = dropExtraFields;
    }


    /**
     * Filter a bean using metadata from the DataSource with the supplied ID.
     * @param dataSource the ID of the DataSource.
     * @param dropExtraFields whether to drop fields present on the input bean that are not
     *  present in the definition of the DataSource with id dataSource.
     * @param dropIgnoredFields whether to drop fields marked as ignored.
     */
    public DataSourceBeanFilter(String dataSource, boolean dropExtraFields, boolean dropIgnoredFields) {
        dsName = dataSource;
        this.dropExtraFields = dropExtraFields;
        this.dropIgnoredFields = dropIgnoredFields;
    }

    /**
     * Filter a bean using metadata from the supplied DataSource instance.
     * @param dataSource the DataSource.
     * @param dropExtraFields whether to drop fields present on the input bean that are not
     *  present in the dataSource
     * @param dropIgnoredFields whether to drop fields marked as ignored.
     */
    public DataSourceBeanFilter(DataSource dataSource, boolean dropExtraFields, boolean dropIgnoredFields) {
        ds = dataSource;
        this.dropExtraFields = dropExtraFields;
        this.dropIgnoredFields = dropIgnoredFields;
    }

    /**
     * Specifies that only the properties present in the provided set of
     * names should be present in the output.
     * @param dataSource the ID of the DataSource.
     * @param propsToKeep a Collection of bean property names to include
     *  in the output.
     */
    public DataSourceBeanFilter(String dataSource, Collection propsToKeep) {
        dsName = dataSource;
        this.propsToKeep = propsToKeep;
    }

    /**
     * Specifies that only the fields with names present in the Collection of
     * names should be present in the output.
     * @param dataSource the DataSource.
     * @param propsToKeep a Collection of fields to include
     *  in the output.
     */
    public DataSourceBeanFilter(DataSource dataSource, Collection propsToKeep) {
        ds = dataSource;
        this.propsToKeep = propsToKeep;
    }

    /**
     * Filter a bean using all available settings.
     * @param dataSource The DataSource.
     * @param propsToKeep A Collection of fields to include
     *  in the output.
     * @param propsToDrop A Collection of fields that are always dropped.
     * @param dropExtraFields whether to drop fields present on the input bean that are not
     *  present in the dataSource
     * @param dropIgnoredFields whether to drop fields marked as ignored.
     */
    public DataSourceBeanFilter(DataSource dataSource, Collection propsToKeep, 
                         Collection propsToDrop, boolean dropExtraFields,
                         boolean dropIgnoredFields) {
        ds = dataSource;
        this.propsToKeep = propsToKeep;
        this.propsToDrop = propsToDrop;
        this.dropExtraFields = dropExtraFields;
        this.dropIgnoredFields = dropIgnoredFields;
    }

    /**
     * Same as filter(o, null): with only a name, the DataSource is borrowed from DataSourceManager
     * and freed for each call.
     */
    public Map filter(Object o) throws Exception {
        return this.filter(o, null);
    };

    /**
     * When ds is null and a validationContext is given, the DataSource is looked up by dsName on
     * the context and kept in ds afterwards, so later calls reuse it without another lookup.
     */
    public Map filter(Object o, ValidationContext validationContext) throws Exception {
        boolean freeDS = false;
        if (ds == null) {
            if (validationContext != null) {
                ds = validationContext.getType(dsName);
            } else {
                // Only a DataSource taken from DataSourceManager is freed. One passed to a
                // constructor or taken from the context is never returned to the pool here.
                freeDS = true;
                // validationContext is always null in this branch, so the request argument always
                // comes out null.
                ds = DataSourceManager.get(dsName, (validationContext == null ? null : validationContext.getDSRequest()));
            }
        }

        // The finally block runs even when getProperties throws, so a borrowed DataSource goes
        // back to the manager on every path.
        try {
            return ds.getProperties(o, propsToKeep, dropExtraFields, dropIgnoredFields, validationContext, null, propsToDrop);
        } finally {
            if (freeDS) {
                DataSourceManager.free(ds);
                // Clearing ds makes the next call borrow afresh by dsName instead of holding on to
                // an instance that was already freed.
                ds = null;
            }
        }
    }
}
