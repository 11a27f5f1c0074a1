package com.belvenix.datasource;

/**
 * Describes a field that holds related records (a bean relation): the field, the DataSource of
 * the related records and whether it holds one record or many.
 */
public class RelationFieldInfo {

    private String fieldName;
    private String relatedDSName;
    private boolean multiple;

    public RelationFieldInfo(String fieldName, String relatedDSName, boolean multiple) {
        this.fieldName = fieldName;
        this.relatedDSName = relatedDSName;
        this.multiple = multiple;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRelatedDSName() {
        return relatedDSName;
    }

    public boolean isMultiple() {
        return multiple;
    }
}
