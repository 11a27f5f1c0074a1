package com.belvenix.datasource;

/**
 * Marks a Map that is also a bean: DataSource.getProperties reads its bean properties instead of
 * treating it as a plain record.
 */
public interface ISCMapBean {
}
