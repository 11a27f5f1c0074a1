/*
 * Holds the plain, unresolved form of an includeFrom field definition: field names, the include
 * path, the chain of DataSource names, the relation as a RelationInfo and the nested info for the
 * included field's own includeFrom. IncludeFromDefinition.create turns it into a live definition
 * by looking each name up in the request's DataSource cache or loading it through
 * DataSourceManager, and copies the prepared and targetInspected flags over.
 */
package com.belvenix.datasource;

import com.belvenix.log.Logger;

import java.util.Arrays;

public class IncludeFromInfo {
    private static Logger log = new Logger(IncludeFromInfo.class.getName());

    private String thisFieldName;
    private String includedFieldName;
    private String includePath;
    /**
     * Ordered along the include path; the last name is the DataSource that owns the included
     * field, and create leaves a null slot for any null or blank name.
     */
    private String[] dataSourceNames;

    /** Relation that defines how the primaryDataSource links to the firstRelatedDataSource. */
    private RelationInfo relation;

    /**
     * create recurses on this, so a chain of nested infos ends at the first null.
     */
    private IncludeFromInfo targetIncludeFrom;
    /** True if we have determined that this field is ready to return data. */
    private boolean prepared = false;
    /** True if we have inspected and prepared the target field. */
    private boolean targetInspected = false;

    public String[] getDataSourceNames() {
        return dataSourceNames;
    }

    public void setDataSourceNames(String[] dataSourceNames) {
        this.dataSourceNames = dataSourceNames;
    }

    public String getIncludePath() {
        return includePath;
    }

    public void setIncludePath(String includePath) {
        this.includePath = includePath;
    }

    public String getIncludedFieldName() {
        return includedFieldName;
    }

    public void setIncludedFieldName(String includedFieldName) {
        this.includedFieldName = includedFieldName;
    }

    public static Logger getLog() {
        return log;
    }

    /**
     * Replaces the one static logger shared by every instance.
     */
    public static void setLog(Logger log) {
        IncludeFromInfo.log = log;
    }

    public RelationInfo getRelation() {
        return relation;
    }

    public void setRelation(RelationInfo relation) {
        this.relation = relation;
    }

    public IncludeFromInfo getTargetIncludeFrom() {
        return targetIncludeFrom;
    }

    public void setTargetIncludeFrom(IncludeFromInfo targetIncludeFrom) {
        this.targetIncludeFrom = targetIncludeFrom;
    }

    public String getThisFieldName() {
        return thisFieldName;
    }

    public void setThisFieldName(String thisFieldName) {
        this.thisFieldName = thisFieldName;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Copied by create; a prepared definition returns from prepareField without copying the
     * included field's attributes again.
     */
    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public boolean isTargetInspected() {
        return targetInspected;
    }

    public void setTargetInspected(boolean targetInspected) {
        this.targetInspected = targetInspected;
    }

    @Override
    public String toString() {
        StringBuffer rtn = new StringBuffer();
        rtn.append("thisFieldName: " + thisFieldName); rtn.append("\n");
        // Arrays.toString prints null itself, so unlike the other lines no null check is needed.
        rtn.append("dataSources: " + Arrays.toString(dataSourceNames)); rtn.append("\n");
        rtn.append("includePath: " + (includePath == null ? "null" : includePath)); rtn.append("\n");
        rtn.append("includedFieldName: " + (includedFieldName == null ? "null" : includedFieldName)); rtn.append("\n");

        rtn.append("relation: " + (relation == null ? "null" : relation.toString())); rtn.append("\n");
        // Concatenation calls the nested info's toString, so the whole chain prints inline.
        rtn.append("targetIncludeFrom: " + (targetIncludeFrom == null ? "null" : targetIncludeFrom));
        rtn.append("\n");
        rtn.append("prepared: " + prepared);
        rtn.append("\n");
        rtn.append("targetInspected: " + targetInspected);

        return rtn.toString();
    }
}
