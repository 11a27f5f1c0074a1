package com.belvenix.datasource;

/**
 * A DynamicDSGenerator supplied by the framework itself (rather than by an application), such as
 * the generator of audit DataSources.
 */
public interface FrameworkDynamicDSGenerator extends DynamicDSGenerator {
}
