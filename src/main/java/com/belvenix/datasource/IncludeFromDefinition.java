package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class keeps state related to the includeFrom attribute on a DataSource field:
 * the local field, the included field and the chain of DataSources leading to it.
 */

public class IncludeFromDefinition {
    
    private static Logger log = new Logger(IncludeFromDefinition.class.getName());

    public static final String DYNAMIC_NAME_TOKEN = "\\!";
    
    /** The "local" DataSource (ie, the DS that defines the current includeFrom field). */
    private DataSource thisDataSource;
    /** Name of the field in "local" DataSource that declares the includeFrom (ie, the current field). */
    private String thisFieldName;
    /** Name of the "real" field that is being included (ie, from the "target"). */
    private String includedFieldName;
    /** The current field. */
    private DSField thisField;
    /** The field from the other DataSource that is being included. */
    private DSField includedField;

    private String includePath;
    private DataSource[] dataSources;
    private String[] dataSourceNames;

    private IncludeFromDefinition targetIncludeFrom;

    private boolean isCriteria;
    private boolean isSortBy;
    private boolean isDynamic;

    /** Relation that defines how the primaryDataSource links to the firstRelatedDataSource. */
    private Relation relation;

    private DSRequest dsRequest;

    /** True if we have determined that this field is ready to return data. */
    private boolean prepared = false;
    /** True if we have inspected and prepared the target field. */
    private boolean targetInspected = false;
    /** Set during inspection to say that we have problems with this field that should keep it from being used. */
    private boolean inError;

    /**
     * Rebuilds a definition from its stored info, taking DataSources from the request's cache and
     * caching any it has to fetch. The result is null when info is null, and this recurses through
     * the targetIncludeFrom chain.
     */
    public static IncludeFromDefinition create(IncludeFromInfo info,
                                               DSRequest dsRequest) {
        if (info == null) return null;
        Map<String, DataSource> dsObjectsMap = dsRequest.getCachedDataSourceInstances();
        IncludeFromDefinition def = new IncludeFromDefinition();
        try {
            // If getDataSource throws, thisDataSource stays null and so does thisField.
            def.thisDataSource = dsRequest.getDataSource();
        } catch (Exception e) {
        }
        def.thisFieldName = info.getThisFieldName();
        def.includedFieldName = info.getIncludedFieldName();
        def.includePath = info.getIncludePath();
        def.dataSourceNames = info.getDataSourceNames();
        def.isCriteria = false;
        def.isSortBy = false;
        def.isDynamic = false;
        def.relation = Relation.create(info.getRelation(), dsObjectsMap, dsRequest);
        def.prepared = info.isPrepared();
        def.targetInspected = info.isTargetInspected();


        def.dataSources = new DataSource[def.dataSourceNames.length];
        for (int i = 0; i < def.dataSourceNames.length; i++) {
            String dsName = def.dataSourceNames[i];
            // Null or blank names leave a null slot in dataSources at the same index, so it stays
            // aligned with dataSourceNames.
            if (dsName == null || "".equals(dsName.trim())) continue;
            DataSource ds = dsObjectsMap.get(dsName);
            if (ds == null) {
                try {
                    ds = DataSourceManager.get(dsName, dsRequest);
                    dsObjectsMap.put(dsName, ds);
                } catch (Exception ex) {
                    // A DataSource that fails to load is logged and left null. If it is the last
                    // one, getDataSource() returns null and includedField stays null.
                    log.warn("Failed to create data source '" + dsName + "'.", ex);
                }
            }
            def.dataSources[i] = ds;
        }

        def.thisField = def.thisDataSource == null ? null : def.thisDataSource.getField(def.thisFieldName);
        // The included field is read from the last DataSource in the chain.
        def.includedField = def.getDataSource() == null ? null : def.getDataSource().getField(def.includedFieldName);
        def.targetIncludeFrom = IncludeFromDefinition.create(info.getTargetIncludeFrom(), dsRequest);

        return def;
    }
    
    private IncludeFromDefinition() {
        
    }

    /**
     * True for "local!ds.field" (exactly one "!") or for exactly one dot. For example, "a.b" gives
     * true, while "a.b.c" gives false because the split yields three parts.
     */
    public static boolean isDynamicInclusion(String config) {
        String[] parsedDynamic = config.split(DYNAMIC_NAME_TOKEN);
        if (parsedDynamic.length == 2) {
            return true;
        }
        parsedDynamic = config.split("\\.");
        if (parsedDynamic.length == 2) {
            return true;
        }
        return false;
    }

    public static IncludeFromDefinition forSortByField(List list, String fieldName, boolean isRelated) {
        return forField(list, fieldName, null, isRelated, false, true);
    }

    public static IncludeFromDefinition forCriteriaField(List list, String fieldName) {
        return forField(list, fieldName, null, true, true, false);
    }

    public static IncludeFromDefinition forThisField(List list, String fieldName, DataSource ds) {
        return forField(list, fieldName, ds, false, false, false);
    }

    public static IncludeFromDefinition forRelatedField(List list, String fieldName, DataSource ds) {
        return forField(list, fieldName, ds, true, false, false);
    }

    /**
     *
     * @param list - A list of all the {@link IncludeFromDefinition}s for a certain dataSource
     * @param fieldName The field's name to search by.  This will be the field's name if it's in the "thisField"
     * section of the IFD or it will be the includedFieldName if in the target section.
     * @param ds The current dataSource
     * @param relatedField True if calling from the corresponding target location (see above description)
     * @param criteria True if calling from field that is a criteria
     * @param sortBy True if calling from field that is a sort by field
     * @return the matching definition, or the first acceptable fallback, or null
     */
    public static IncludeFromDefinition forField(List list, String fieldName, DataSource ds,
                                                 boolean relatedField, boolean criteria, boolean sortBy) {

        if (list == null) return null;

        String dsName = null;
        if (relatedField) {
            // Takes the last two dotted segments as DataSource and field. For example, "x!A.B.f"
            // gives dsName "B" and fieldName "f". With no dot, the DataSource falls back to ds's
            // name, or to "" when ds is null.
            String []parsed = fieldName.split(DYNAMIC_NAME_TOKEN); //check if it's a dynamic definition
            if (parsed.length == 2)
                parsed = parsed[1].split("\\.");
            else
                parsed = fieldName.split("\\."); // no ! found
            
            if (parsed.length > 1) {
                dsName = parsed[parsed.length - 2];
                fieldName = parsed[parsed.length - 1];
            } else 
                dsName = ds == null ? "" : ds.getName();
        }

        // The first name match that lacks the wanted criteria or sortBy flag is kept as a
        // fallback. A match that has the flag returns immediately.
        IncludeFromDefinition bestSoFar = null;

        for (Iterator i = list.iterator(); i.hasNext();) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition) i.next();
            if (fieldName == null) continue;
            
            if ((!relatedField && fieldName.equals(incFrom.getThisFieldName())) ||
                (relatedField && fieldName.equals(incFrom.getIncludedFieldName()) &&
                dsName.equals(incFrom.getDataSourceName())) ) {

                if (criteria) {
                    if (incFrom.isCriteria()) return incFrom;
                    else if (bestSoFar == null)
                        bestSoFar = incFrom;

                } else if (sortBy) {
                    if (incFrom.isSortBy()) return incFrom;
                    else if (bestSoFar == null)
                        bestSoFar = incFrom;
                } else if (!incFrom.isCriteria())
                    return incFrom;
            }
        }

        return bestSoFar; 
    }

    /**
     *
     * @param text the full data source definition
     */
    public IncludeFromDefinition(String text, DSRequest dsRequest) {
        this(null, text, dsRequest);
    }

    /**
     *
     * @param text the full data source definition
     */
    public IncludeFromDefinition(DSField field, String text, DSRequest dsRequest) {
        this.dsRequest = dsRequest;
        try {
            this.thisDataSource = dsRequest.getDataSource();
        } catch (Exception e) {
        }
        if (text == null)
            return;

        if (field == null) {
            // With no field, the text must be "local!path" or a dotted path. In the dotted case,
            // the local name becomes the last segment, so "A.B.f" gives thisFieldName "f".
            String []parsedDynamic = text.split("\\!");
            if (parsedDynamic.length == 2) {
                thisFieldName = parsedDynamic[0];
                text = parsedDynamic[1];
            } else {
                parsedDynamic = text.split("\\.");
                if (parsedDynamic.length > 1) {
                    thisFieldName = parsedDynamic[parsedDynamic.length - 1];
                } else {
                    log.warn("Found invalid dynamic field definition '" + text + "'.  Should be of the form 'localName!dataSourceName.fieldName', " +
                                                "or simply 'dataSourceName.fieldName' for criteria values or " +
                                                "output fields where the desired localName is the same as the" +
                                                "field name on the related DataSource. You can also define multiple " +
                                                "data sources to request certain path to connect indirectly related " +
                                                "data source: 'dataSourceName1.dataSourceName2.fieldName'.");
                    return;
                }
            }
        }
        String[] parsed = text.split("\\.");
        // Needs at least "ds.field". An early return leaves includePath, dataSources and
        // includedField null.
        if (parsed.length < 2) {
            if (field != null) {
                log.warn("Field " + field.getName() + " has invalid IncludeFromDefinition definition: '" + text + "'.  Should be of the form 'dataSourceName.fieldName'. " +
                                           "You can also define multiple data sources to request certain " +
                                           " path to connect indirectly related data sources: " +
                                           "'dataSourceName1.dataSourceName2.fieldName'.");
                return;
            } else {
                log.warn("Found invalid dynamic field definition '" + text + "'.  Should be of the form 'localName!dataSourceName.fieldName', " +
                                                "or simply 'dataSourceName.fieldName' for criteria values or " +
                                                "output fields where the desired localName is the same as the " +
                                                "field name on the related DataSource. You can also define multiple " +
                                                "data sources to request certain path to connect indirectly related " +
                                                "data source: 'dataSourceName1.dataSourceName2.fieldName'.");
                return;
            }
        }

        // For "A.B.f", includePath is "A.B", includedFieldName is "f", and the chain is A then B.
        this.includePath = text.substring(0, text.lastIndexOf("."));
        this.includedFieldName = text.substring(text.lastIndexOf(".") + 1);
        if (field != null) {
            this.thisField = field;
            thisFieldName = field.getName();
        }
        dataSources = new DataSource[parsed.length - 1];
        dataSourceNames = new String[parsed.length - 1];

            int i = 0;
            try {
                for(;i < parsed.length - 1;i++) {
                    String dsName = parsed[i];
                    // reuse the instance cached on the request if there is one
                    DataSource ds = dsRequest.getCachedDataSourceInstance(dsName);
                    if (ds == null) {
                        ds = DataSourceManager.get(dsName, dsRequest);
                        // Fetched instances are cached on the request, so other definitions in the
                        // same request share them.
                        dsRequest.cacheDataSourceInstance(dsName, ds);
                    }
                    if (ds == null) {
                        return;
                    }

                    dataSources[i] = ds;
                    dataSourceNames[i] = dsName;
                }
            } catch (Exception e){
                // When a lookup fails, the constructor returns with trailing array slots null and
                // includedField unset. prepareField then does nothing because includedField is
                // null.
                return;
            }

        includedField = dataSources[dataSources.length - 1].getField(includedFieldName);
    }

    /**
     * Take info from the related field and copy any needed attributes over to the main field.
     */
    public void prepareField() {

        // The target is prepared first, so its valueXPath exists before it is appended below.
        if (thisField == null || includedField == null) return;
        if (this.targetIncludeFrom != null)
            targetIncludeFrom.prepareField();
        if (this.isPrepared()) return;

        // If there is an entry for this field in dataSourceConfig.fields, the
        // includedField properties are added there as well
        Map configField = null;
        Map configFieldsList = (Map)thisDataSource.getConfig().get("fields");
        if (configFieldsList != null) {
            configField = (Map)configFieldsList.get(thisField.getName());
        }

        // Prohibit editing by default for included fields
        if (!thisField.getBoolean("canEdit")) {
            // canEdit is forced to false unless it is already true. The check uses getBoolean, so
            // an explicit true is kept.
            thisField.put("canEdit", Boolean.FALSE);
            if (configField != null) {
                configField.put("canEdit", Boolean.FALSE);
            }
        }

        // default lenientXPath to false for included fields
        if (!thisField.getBoolean("lenientXPath")) {
            thisField.put("lenientXPath", Boolean.FALSE);
            if (configField != null) {
                configField.put("lenientXPath", Boolean.FALSE);
            }
        }

        for (Object propertyName : includedField.keySet()) {
            if (propertyName == null) continue;
            // Key, requiredness, validators and the edit/update/init requirement rules belong to
            // the source field and are never copied.
            if ("primaryKey".equals(propertyName) ||
                "foreignKey".equals(propertyName) ||
                "required".equals(propertyName) ||
                "validators".equals(propertyName) ||
                propertyName.toString().startsWith("editRequires") ||
                propertyName.toString().startsWith("updateRequires") ||
                propertyName.toString().startsWith("initRequires")) {
                // skip property
                continue;
            } else if ("type".equals(propertyName)) {
                // type always overwrites the local value. Every other property is copied only when
                // it is absent locally.
                thisField.put(propertyName, includedField.get(propertyName));
                if (configField != null) {
                    configField.put(propertyName, includedField.get(propertyName));
                }
            } else {
                if (!thisField.containsKey(propertyName)) {
                    thisField.put(propertyName, includedField.get(propertyName));
                    if (configField != null) {
                        configField.put(propertyName, includedField.get(propertyName));
                    }
                }
            }
        }

        if (thisDataSource.handlesRelations()) {
            Relation r = getRelation();
            String propertyName = null;
            // Builds a path from the first from-field of each relation in the chain. For example,
            // relations via "ownerId" then "deptId" with included field "name" give
            // "ownerId/deptId/name". If getRelation() is null, the path starts with "null".
            while(r != null) {
                if (propertyName == null) {
                    propertyName = ((DSField)r.getFromFields().get(0)).getName();
                } else {
                    propertyName = propertyName + "/" +  ((DSField)r.getFromFields().get(0)).getName();
                }
                r = r.getNextRelation();
            }
            if (getTargetIncludeFrom() != null) {
                propertyName = propertyName + "/" + includedField.getValueXPath();
            } else {
                propertyName = propertyName + "/" + includedFieldName;
            }

            thisField.put("valueXPath", propertyName);
            if (configField != null) {
                configField.put("valueXPath", propertyName);
            }
        }

        // Marked only after a full pass. The early returns above leave prepared false so a later
        // call can retry.
        this.prepared = true;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    /**
     * The last name in the chain, which is the one holding the included field. Returns null when
     * there is no chain.
     */
    public String getDataSourceName() {
        if (dataSourceNames == null || dataSourceNames.length == 0) {
            return null;
        }
        return dataSourceNames[dataSourceNames.length - 1];
    }

    public DataSource getDataSource() {
        if (dataSources == null || dataSources.length == 0) {
            return null;
        }
        return dataSources[dataSources.length - 1];
    }

    public DataSource[] getDataSources() {
        return dataSources;
    }

    public void setDataSources(DataSource[] dataSources) {
        this.dataSources = dataSources;
    }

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

    public DSField getIncludedField() {
        return includedField;
    }

    public void setIncludedField(DSField includedField) {
        this.includedField = includedField;
    }

    public String getIncludedFieldName() {
        return includedFieldName;
    }

    public void setIncludedFieldName(String includedFieldName) {
        this.includedFieldName = includedFieldName;
    }

    public DSField getThisField() {
        return thisField;
    }

    public void setThisField(DSField thisField) {
        this.thisField = thisField;
    }

    public String getThisFieldName() {
        return thisFieldName;
    }

    public void setThisFieldName(String thisFieldName) {
        this.thisFieldName = thisFieldName;
    }

    public IncludeFromDefinition getTargetIncludeFrom() {
        return targetIncludeFrom;
    }

    public void setTargetIncludeFrom(IncludeFromDefinition targetIncludeFrom) {
        this.targetIncludeFrom = targetIncludeFrom;
    }

    public boolean isCriteria() {
        return isCriteria;
    }

    public void setCriteria(boolean isCriteria) {
        this.isCriteria = isCriteria;
    }

    public boolean isDynamic() {
        return isDynamic;
    }

    public void setDynamic(boolean isDynamic) {
        this.isDynamic = isDynamic;
    }

    public boolean isSortBy() {
        return isSortBy;
    }

    public void setSortBy(boolean isSortBy) {
        this.isSortBy = isSortBy;
    }

    public Relation getRelation() {
        return relation;
    }

    /**
     * The table alias of the included DataSource: the "to" alias of the last link of the
     * relation chain, which is the link reaching that DataSource. When there is none and
     * createIfMissing is true, an alias made of the DataSource and local field names is set on
     * that link and returned, so that the same DataSource can be joined once per field.
     */
    public String getAlias(boolean createIfMissing) {
        Relation last = relation;
        while (last != null && last.getNextRelation() != null) last = last.getNextRelation();
        if (last == null) return null;
        String alias = last.getToAlias();
        if (alias == null && createIfMissing && getDataSourceName() != null && thisFieldName != null) {
            alias = getDataSourceName() + "_" + thisFieldName;
            last.setToAlias(alias);
        }
        return alias;
    }

    public void setRelation(Relation relation) {
        this.relation = relation;
    }

    public boolean isInError() {
        return inError;
    }

    public void setInError(boolean inError) {
        this.inError = inError;
    }

    public DataSource getThisDataSource() {
        return thisDataSource;
    }

    public void setThisDataSource(DataSource thisDataSource) {
        this.thisDataSource = thisDataSource;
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
        rtn.append("thisField: " + (thisField == null ? "null" : DataTools.prettyPrint(thisField))); rtn.append("\n");
        rtn.append("thisFieldName: " + (thisFieldName == null ? "null" : thisFieldName)); rtn.append("\n");
        if (dataSources == null) {
            rtn.append("dataSources: null");
        } else {
            String s = "";
            for (DataSource ds : dataSources) {
                if (ds == null) continue;
                s = ("".equals(s) ? ds.getName() : s + ", " + ds.getName());
            }
            rtn.append("[" + s + "]");
        }
        rtn.append("\n");
        rtn.append("includePath: " + (includePath == null ? "null" : includePath)); rtn.append("\n");
        rtn.append("includedField: " + (includedField == null ? "null" : DataTools.prettyPrint(includedField))); rtn.append("\n");
        rtn.append("includedFieldName: " + (includedFieldName == null ? "null" : includedFieldName)); rtn.append("\n");

        rtn.append("inError: " + inError); rtn.append("\n");
        rtn.append("isSortBy: " + isSortBy); rtn.append("\n");
        rtn.append("isDynamic: " + isDynamic); rtn.append("\n");

        rtn.append("relation: " + (relation == null ? "null" : relation.toString())); rtn.append("\n");
        rtn.append("targetIncludeFrom: " + (targetIncludeFrom == null ? "null" : targetIncludeFrom));

        return rtn.toString();
    }
}
