package com.belvenix.datasource;

/**
 * Builds DataSources at run time. Registered through DataSource.addDynamicDSGenerator, it is
 * asked first whenever a DataSource is looked up by ID.
 */
public interface DynamicDSGenerator {

    /**
     * Returns the DataSource for the ID, or null if this generator does not produce it.
     */
    public DataSource getDataSource(String id, DSRequest dsRequest);
}
