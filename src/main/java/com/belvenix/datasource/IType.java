package com.belvenix.datasource;

/**
 * A type that can turn raw data (a Map, a List, an XML element) into its own validated record
 * form. DataSources and simple types implement it.
 */
public interface IType {

    /**
     * The type's name (a DataSource's ID, a simple type's name).
     */
    public String getName();

    /**
     * Converts the data into this type's form, reporting validation errors to the context.
     */
    public Object create(Object data, ValidationContext context) throws Exception;
}
