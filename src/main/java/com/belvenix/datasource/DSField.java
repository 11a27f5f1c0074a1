package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.IDoNotAdapt;
import com.belvenix.util.LocaleMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A representation of a single field in a DataSource
 *
 * @see DataSource#getFields()
 * @see DataSource#getField(String)
 */
public class DSField extends DataTypeMap implements IDoNotAdapt {

    public final static String STRING_IN_BROWSER = "stringInBrowser";

    public static final class Type {
        public static final String TEXT = "text";
        public static final String BOOLEAN = "boolean";
        public static final String INTEGER = "integer";
        public static final String FLOAT = "float";
        public static final String DATE = "date";
        public static final String DATETIME = "datetime";
        public static final String TIME = "time";
        public static final String ENUM = "enum";
        public static final String INT_ENUM = "intEnum";
        public static final String SEQUENCE = "sequence";
        public static final String LINK = "link";
        public static final String IMAGE = "image";
        public static final String BINARY = "binary";
        public static final String IMAGE_FILE = "imageFile";
        public static final String MODIFIER = "modifier";
        public static final String MODIFIER_TIMESTAMP = "modifierTimestamp";
        public static final String CREATOR = "creator";
        public static final String CREATOR_TIMESTAMP = "creatorTimestamp";
    }
    
    private static Logger log = new Logger(DSField.class);

    @SuppressWarnings("unchecked")
    public DSField(Map fieldData) {
        this(fieldData, null);
    }

    /**
     * Uses the provided data to create a new DataSource field.
     *
     * @param fieldData the values for the field
     * @param ds        the DataSource this field belongs to
     */
    @SuppressWarnings("unchecked")
    public DSField(Map fieldData, BasicDataSource ds) {
        // copy the field definition into this map
        DataTools.mapMerge(fieldData, this);

        // ignored fields are hidden
        if (ignore()) {
            boolean hidden = getBoolean("hidden");
            if (!hidden) {
                put("hidden", Boolean.TRUE);
            }
        }

        // fields with a tableName default to canEdit:false
        if (get("tableName") != null && get("canEdit") == null) {
            put("canEdit", Boolean.FALSE);
        }

        // A field with no type of its own takes its type from the field of the same name in the
        // super DataSource, unless that field's type is marked unknownType.
        if (get("type") == null && ds != null && ds.getSuper() != null) {
            BasicDataSource superDS = ds.getSuper();
            DSField superField = superDS.getField(getName());
            if (superField != null && superField.getType() != null && !DataTools.getBoolean(superField, "unknownType")) {
                put("type", superField.getType());
                put("typeInherited", true);
                // The inherited length is copied only when this field declares none, so an
                // explicit length always wins.
                if (!containsKey("length") && superField.containsKey("length")) {
                    put("length", superField.get("length"));
                }
            }
        }
        // This runs after inheritance, so an inherited type also sets typeExplicitlyDeclared;
        // typeIsDefaulted is true only when neither path supplied a type.
        if (get("type") != null) {
            put("typeExplicitlyDeclared", true);
        }

        if (ds != null) {
            try {
                // The built-in lookup uses the type from the raw fieldData, not the possibly
                // inherited one, so a type taken from the super field never counts as built-in
                // here.
                String typeName = (String) fieldData.get("type");
                Map typeDef = BasicDataSource.getBuiltinType(typeName);
                if (typeDef != null) {
                    isBuiltinType = true;

                    // take defaults from the built-in type where the field doesn't set them
                    if (get("hidden") == null && typeDef.get("hidden") != null) {
                        put("hidden", typeDef.get("hidden"));
                    }
                    if (get("canView") == null && typeDef.get("canView") != null) {
                        put("canView", typeDef.get("canView"));
                    }
                    if (get("canSave") == null && typeDef.get("canSave") != null) {
                        put("canSave", typeDef.get("canSave"));
                    }
                    if (get("canEdit") == null && typeDef.get("canEdit") != null) {
                        put("canEdit", typeDef.get("canEdit"));
                    }
                    if (get("sqlStorageStrategy") == null && typeDef.get("sqlStorageStrategy") != null) {
                        put("sqlStorageStrategy", typeDef.get("sqlStorageStrategy"));
                    }
                    // A boolean field with no storage strategy takes the DataSource config value
                    // first and falls back to the global sql.defaultBooleanStorageStrategy
                    // property; if neither is set, the key stays unset.
                    if (getType().equals("boolean") && get("sqlStorageStrategy") == null) {
                        if (ds.getConfig().get("defaultBooleanStorageStrategy") != null) {
                            put("sqlStorageStrategy", ds.getConfig().get("defaultBooleanStorageStrategy"));
                        } else if (Config.getProperty("sql.defaultBooleanStorageStrategy") != null) {
                            put("sqlStorageStrategy", (String) Config.getProperty("sql.defaultBooleanStorageStrategy"));
                        }
                    }
                }
            } catch (Exception e) {
                log.warn(e);
            }
        }

        // These run last so that they see the final type, including one inherited from the super
        // DataSource.
        setIsBinary(ds);
        setIsJSON(ds);
    }

    @Override
    public Object put(Object key, Object value) {
        // Keeps the cached valueXPath in step with the map, since getValueXPath only reads the map
        // while the cache is null; a null value clears the cache so the next read goes back to the
        // map.
        if ("valueXPath".equals(key)) {
            valueXPath = value == null ? null: value.toString();
        }

        return super.put(key, value);
    }
    
    private void setIsBinary(DataSource ds) {
        boolean isBinary = false;
        if (ds != null) {
            try {
                // A failed lookup leaves isBinary false rather than failing construction.
                isBinary = ds.simpleTypeInheritsFrom(getType(), Type.BINARY);
            } catch (Exception e) {}
        } else {
            isBinary = DataSource.simpleTypeInheritsFromBuiltInType(getType(), Type.BINARY);
        }
        
        if (isBinary) {
            put("isBinary", true);
            // The cached value may have been computed before isBinary was set, so it is cleared to
            // force a recompute.
            shouldEncodeInResponse = null; // recompute on next access
        }
    }
        
    private void setIsJSON(DataSource ds) {
        boolean isJSON = false;
        if (ds != null) {
            try {
                // A failed lookup leaves isJSON false rather than failing construction.
                isJSON = ds.simpleTypeInheritsFrom(getType(), "json");
            } catch (Exception e) {}
        } else {
            isJSON = DataSource.simpleTypeInheritsFromBuiltInType(getType(), "json");
        }
        
        if (isJSON) {
            put("isJSON", true);
        }
    }

    /**
     * Returns true if this field does not have an explicit type, either set on the field itself or through inherited
     * type.
     * 
     * @return true, if no type is explicitly declared
     */
    public boolean typeIsDefaulted() {
        return !Boolean.TRUE.equals(get("typeExplicitlyDeclared")) && !Boolean.TRUE.equals(get("typeInherited"));
    }

    /**
     * Returns the boolean value of the named property
     *
     * @param key the name of the attribute
     * @return the boolean representation of the attribute value, as interpreted by {@link DataTools#getBoolean}
     */
    public boolean getBoolean(String key) {
        return DataTools.getBoolean(this, key);
    }

    /**
     * Returns dft only when the key is absent or null; a present value is interpreted by
     * DataTools.getBoolean.
     */
    public boolean getBoolean(String key, boolean dft) {
        Object value = get(key);
        if (value == null) {
            return dft;
        }
        return getBoolean(key);
    }

    /**
     * Returns the name of the field
     *
     * @return the name of the field
     */
    private String name = null;

    /**
     * The name is cached on first read, so a later put of "name" does not change what this
     * returns.
     */
    public String getName() {
        if (name == null) {
            name = (String) get("name");
        }
        return name;
    }

    /**
     * Returns true if this field holds multiple values.
     *
     * @return true, if this is a field with multiple values
     */
    public boolean isMultiple() {
        return getBoolean("multiple");
    }

    protected boolean canFallbackToSingle() {
        return getBoolean("fallbackToSingle");
    }

    protected boolean isCommaSeparated() {
        return getBoolean("commaSeparated");
    }

    /**
     * Returns true if this field is "derived".
     *
     * @return true, if this field is derived
     */
    public boolean isDerived() {
        return getBoolean("derived");
    }

    /**
     * Returns true if this field is required.
     *
     * @return true, if this is a required field
     */
    public boolean isRequired() {
        return getBoolean("required");
    }
    
    /**
     * Returns true if this field is conditionally required and not included from another DataSource.
     *
     * @return true, if this field is conditionally required
     */
    public boolean isConditionallyRequired() {
        // A field included from another DataSource is never treated as conditionally required
        // here.
        return getBoolean("conditionallyRequired") && getIncludeFrom() == null;
    }

    /**
     * Returns the data type of the field, such as "text", "boolean", or "link"
     *
     * @return the data type of this field
     */
    private String type = null;

    /**
     * The type is cached on first read; setType changes only the cache and leaves the "type" entry
     * in the map as it was.
     */
    public String getType() {
        if (type == null) {
            type = (String) get("type");
        }
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    private Boolean isBuiltinType = null;

    /**
     * Set in the constructor when the declared type is built-in; otherwise it is computed lazily
     * from the current type.
     */
    public boolean isBuiltinType() throws Exception {
        if (isBuiltinType == null) {
            isBuiltinType = DataSource.getBuiltinType(getType()) != null;
        }
        return isBuiltinType;
    }

    private Boolean unknownType = null;

    public boolean isUnknownType() {
        if (unknownType == null) {
            unknownType = getBoolean("unknownType", false);
        }
        return unknownType;
    }

    public Long getLength() {
        return getDataSizeNumBytes("length");
    }

    @Override
    public Object get(Object key) {
        // "length" is normalized on every read through dataSizeNumBytes, so callers never see the
        // raw declared value; every other key is returned unchanged from the decorated map.
        Object value = decorated().get(key);

        if ("length".equals(key)) {
            return dataSizeNumBytes(value, null);
        }

        return value;
    }

    /**
     * Returns the title of the field, as displayed in the UI
     *
     * @return the title of the field
     */
    public String getTitle() {
        return getTitle(null);
    }

    public String getTitle(Locale locale) {
        Object title = get("title");
        if (title instanceof LocaleMessage) {
            return ((LocaleMessage) title).getMessage(locale);
        } else {
            // (title may be a String or null)
            return title == null ? null : title.toString();
        }
    }

    /**
     * Return the title i18n key.
     *
     * @return the i18n key for the title.
     */
    public String getTitleKey() {
        Object title = get("title");
        if (title instanceof LocaleMessage) {
            return ((LocaleMessage) title).getKey();
        } else {
            return null;
        }
    }

    /**
     * Returns true if this field is a primary key.
     *
     * @return true, if this field is the primary key
     */
    public boolean isPrimaryKey() {
        return getBoolean("primaryKey");
    }

    /**
     * Returns true if this field is autogenerated
     *
     * @return true if this field is autogenerated
     */
    public boolean isAutoGenerated() {
        if (Type.SEQUENCE.equals(getType())) { //sequence fields are always autogenerated
            return true;
        }
        return getBoolean("autoGenerated");
    }

    /**
     * Returns the foreign key name, if any.
     *
     * @return the foreign key for this field, or {@code null} if there is no foreign key.
     */
    public String getForeignKey() {
        return (String) get("foreignKey");
    }

    /**
     * Returns true if this field is a foreign key
     *
     * @return true, if this field is a foreign key
     */
    public boolean isForeignKey() {
        return get("foreignKey") != null;
    }

    /**
     * Sets the foreign key for this field.
     *
     * @param fk the foreign key name
     */
    public void setForeignKey(String fk) {
        put("foreignKey", fk);
    }

    /**
     * Return additional foreign keys for this field.
     *
     * @return a comma-separated list of additional foreign keys ("otherFKs" property)
     */
    public String getOtherFKs() {
        return (String) get("otherFKs");
    }

    /**
     * Set the additional foreign keys ("otherFKs" property) for this field.
     *
     * @param otherFKs a comma-separated list of foreign keys
     * @see DSField#getOtherFKs()
     */
    public void setOtherFKs(String otherFKs) {
        put("otherFKs", otherFKs);
    }

    /**
     * Returns all foreign keys for this field.
     *
     * @return a list of all foreign keys
     */
    protected List<String> getAllFKs() {
        // Other FKs are considered only when a non-blank primary foreignKey exists. Entries are
        // trimmed, and blank or duplicate entries are dropped; for example, foreignKey "a.id" with
        // otherFKs "b.id, ,a.id" gives [a.id, b.id].
        List<String> fks = new ArrayList<String>();
        String fk = getForeignKey();

        if (fk != null && !"".equals(fk.trim())) {
            fks.add(fk.trim());
            String otherFKs = getProperty("otherFKs");

            if (otherFKs != null) {
                for (String otherFK : otherFKs.split(",")) {
                    otherFK = otherFK.trim();
                    if (!"".equals(otherFK) && !fks.contains(otherFK)) {
                        fks.add(otherFK);
                    }
                }
            }
        }
        return fks;
    }

    public String getNativeName() {
        return (String) (get("nativeName") != null ?
                get("nativeName") :
                get("fieldName"));
    }

    public String getUniqueProperty() {
        return (String) get("uniqueProperty");
    }

    public boolean isPropertiesOnly() {
        return getBoolean("propertiesOnly");
    }

    /**
     * Cached valueXPath for this field, if any; kept in sync by {@link #put(Object, Object)}.
     */
    private String valueXPath = null;
    
    public String getValueXPath() {
        if (valueXPath == null) {
            valueXPath = (String) get("valueXPath");
        }
        return valueXPath;
    }

    public String getValueWriteXPath() {
        return (String) get("valueWriteXPath");
    }

    /**
     * Return whether the field is binary, i.e. whether its type inherits from the type 'binary'.
     *
     * @return {@code true}, if the field is binary; {@code false} otherwise.
     */
    public boolean isBinary() {
        return getBoolean("isBinary", false);
    }
    
    public boolean isJSON() {
        return getBoolean("isJSON", false);
    }

    public String getProperty(String property) {
        Object val = get(property);
        if (val != null) {
            return String.valueOf(val);
        } else {
            return null;
        }
    }

    public Object getObjectProperty(String property) {
        return get(property);
    }

    public List getListProperty(String property) {
        return (List) get(property);
    }

    public Map getMapProperty(String property) {
        return (Map) get(property);
    }

    public List getValidators() {
        return (List)get("validators");
    }

    public String getIncludeFrom() {
        return getProperty("includeFrom");
    }

    /**
     * The IncludeFromDefinition of this field for the request; null when it has none.
     */
    public IncludeFromDefinition getIncludeFrom(DSRequest dsRequest) {
        return getIncludeFromDefinition(dsRequest);
    }

    public IncludeFromDefinition getIncludeFromDefinition(DSRequest dsRequest) {
        IncludeFromDefinition work = null;
        // search for an appropriate includeFrom in the request
        List incFroms = dsRequest.getIncludeFrom();
        IncludeFromDefinition incFrom;
        for (int i = 0; i < incFroms.size(); i++) {
            incFrom = (IncludeFromDefinition) incFroms.get(i);
            // the definition of a field of this name in the request's DataSource, not this
            // field when it is the one included (a related field of the same name)
            if (getName().equals(incFrom.getThisFieldName()) && incFrom.getIncludedField() != this
                    && (incFrom.getThisField() == null || incFrom.getThisField() == this)) {
                work = incFrom;
                break;
            }
        }
        if (work == null) {
            String text = (String) get("includeFrom");
            if (text == null) {
                return null;
            }
            work = new IncludeFromDefinition(this, text, dsRequest);
            // A definition whose DataSource or included field cannot be resolved is treated as no
            // includeFrom at all.
            if (work.getDataSource() == null || work.getIncludedField() == null) {
                work = null;
            }
        }
        return work;
    }

    /**
     * Get the dot-separated property name for this field.
     *
     * @return the full property name, according to the value XPath
     */
    public String getBeanPropertyName() {
        String propertyName = getValueXPath();

        if (propertyName != null) {
            // Trim the valueXPath before doing the conversion
            for (propertyName = propertyName.trim(); propertyName.startsWith("/"); propertyName = propertyName.substring(1)) {
                // Chop leading slash(es)
            }

            propertyName = propertyName.replace('/', '.');
            return propertyName;
        } else {
            // No valueXPath specified, just return the field name.
            return getName();
        }
    }

    private Boolean shouldEncodeInResponse = null;
    
    public boolean shouldEncodeInResponse() {
        if (shouldEncodeInResponse == null) {
            // True only when the field is binary and encodeInResponse is set; the result is cached
            // until setIsBinary clears it.
            shouldEncodeInResponse = (isBinary() && getBoolean("encodeInResponse", false));
        }
        return shouldEncodeInResponse;
    }

    public boolean canView() {
        return DataTools.getBoolean(this, "canView", true);
    }

    public boolean isInapplicable() {
        return DataTools.getBoolean(this, "inapplicable", false);
    }

    /**
     * Returns the type of the join that should be used to get values for this field: 1 for an outer join,
     * 0 (the default) for an inner join.
     *
     * @return the type of join the field represents
     */
    public int getJoinType() {
        // Only the exact string "outer" gives 1; any other value, or none, gives 0.
        if ("outer".equals(get("joinType"))) {
            return 1;
        } else {
            return 0;
        }
    }

    private Boolean ignore = null;

    /**
     * Returns true if this field should be ignored.
     */
    public boolean ignore() {
        // Cached on first call, which happens in the constructor, so a later put of "ignore" is
        // not seen.
        if (ignore == null) {
            ignore = DataTools.getBoolean(this, "ignore", false);
        }

        return ignore;
    }
        
    public String getNativeFK() {
        return (String) get("nativeFK");
    }

    public String getMimeType() {
        return (String) get("mimeType");
    }
        
    public void setMimeType(String mimeType) {
        put("mimeType", mimeType);
    }

    public Boolean shouldIgnoreTextMatchStyle() {
        return DataTools.getBooleanObject(this, "ignoreTextMatchStyle");
    }
    
    public void setIgnoreTextMatchStyle(Boolean value) {
        put("ignoreTextMatchStyle", value);
    }
    
    public boolean isLenientXPath() {
        return DataTools.getBoolean(this, "lenientXPath", false);
    }

    /**
     * Get the valueMap, if any, declared for the field. The value map may be declared either as a {@code Map}
     * or as a {@code List} of values.
     *
     * @return the value-map, represented as a {@code Map}. In the case of the list-form, each key is the
     * string form of its value
     */
    public DataTypeMap<String, Object> getValueMap() {
        Object values = get("valueMap");
        if (values == null) {
            return null;
        }

        if (values instanceof Map) {
            //create a copy of the map so changes to it don't affect the field
            return new DataTypeMap<>((Map) values);
        } else {
            //Convert List to Map by having keys be the same as values
            List valueList = (List) values;
            DataTypeMap<String, Object> map = new DataTypeMap<String, Object>();
            for (Object value : valueList) {
                // In the list form each value is keyed by its toString, so values with the same
                // string form collapse to the last one, and a null element throws.
                map.put(value.toString(), value);
            }
            return map;
        }
    }
    
    public String getMultipleStorage() {
        return getProperty("multipleStorage");
    }

    public String getMultipleStorageSeparator() {
        return getProperty("multipleStorageSeparator");
    }
    
    public String getMultipleValueSeparator() {
        String separator = getProperty("multipleValueSeparator");
        // Defaults to ", " when no separator is declared.
        return separator != null ? separator : ", ";
    }

    /**
     * Whether the field's value comes from custom SQL rather than a column of the table.
     *
     * @return {@code true} if the field sets customSQL
     */
    public boolean isCustomSQL() {
        return getBoolean("customSQL");
    }

    /**
     * Determine whether milliseconds should be stored for this field.
     *
     * @return {@code true} if milliseconds should be stored for this field; false otherwise
     */
    public boolean shouldStoreMilliseconds() {
        return DataTools.getBoolean(this, "storeMilliseconds", false);
    }

    public boolean isRequiredForRecord(Map record, BasicDataSource ds, ValidationContext context) throws Exception {
        // Only check the validators if the field is conditionally required.
        if (!this.isConditionallyRequired()) {
            // When the field is not conditionally required, the static required flag decides.
            return this.isRequired();
        }
        
        List<Map> validators = getValidators();
        if (validators == null) {
            return this.isRequired();
        }

        // Only the first validator of type "required" is used; any later ones are not checked.
        for (Map validator : validators) {
            if ("required".equals(validator.get("type"))) {
                Map condition = (Map) validator.get("applyWhen");
                if (condition == null) {
                    // A required validator without a condition always applies.
                    return true;
                }
                
                Map storedRecord = context.getStoredRecord();
                // Values in the submitted record override the stored record, so the applyWhen
                // condition is evaluated against the record as it would look after the update.
                Map conditionRecord = new DataTypeMap(storedRecord);
                DataTools.mapMerge(record, conditionRecord);

                return ds.matchesCriteria(conditionRecord, condition);
            }
        }
        
        return this.isRequired();
    }
    
    /**
     * get the fieldValueScript for Derivations, if any.
     *
     * @return the script
     */
    public String getFieldValueScript() {
        Object obj =getObjectProperty("fieldValueScript");
        if (obj == null)
            return null;
        // The script may be given as a map, such as one parsed from XML, with the text under
        // "#text" and the language under "language".
        if (obj instanceof Map)
            return (String)((Map)obj).get("#text");
        return obj.toString();
    }
    
    public String getLanguage() {
        Object obj =getObjectProperty("fieldValueScript");
        if (obj != null && obj instanceof Map) {
            Map scriptMap = (Map)obj;
            return (String)scriptMap.get("language");
        }
        return null;
    }
    
    /**
     * Get the scriptImport List definition.
     */
    public Object getScriptImports() {
        return getObjectProperty("scriptImport");
    }

    /**
     * Get the data translator class name to use for this field.
     *
     * @return the data translator class name, or {@code null} if none was defined
     */
    public String getDataTranslatorClassName() {
        return getProperty("translatorClassName");
    }
}
