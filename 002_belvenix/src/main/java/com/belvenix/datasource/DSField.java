package com.belvenix.datasource;

import com.belvenix.util.DataTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class DSField extends HashMap {
    public DSField(Map fieldData) {
        this(fieldData, null);
    }
    
    @SuppressWarnings("unchecked")
    public DSField(Map fieldData, BasicDataSource ds) {
        // Merges the given properties into this map first, so every check below sees the supplied
        // values.
        DataTools.mapMerge(fieldData, this);  
        boolean ignore = getBoolean("ignore");
        // Hidden is only written when it is not already true, so an ignored field always ends up
        // hidden.
        if (ignore) {
            boolean hidden = getBoolean("hidden");
            if (!hidden) {
                put("hidden", Boolean.TRUE);
            }
        }
        // An explicit canEdit, true or false, is kept; only an absent one defaults to false.
        if (get("tableName") != null && get("canEdit") == null) {
            put("canEdit", Boolean.FALSE);
        }
        // Inheritance needs all three: no own type, a known data source, and a super data source.
        // It is skipped when the super field is marked unknownType.
        if (get("type") == null && ds != null && ds.getSuper() != null) {
            BasicDataSource superDS = ds.getSuper();
            DSField superField = superDS.getField(this.getName());
            if (superField != null && superField.getType() != null 
                    && !DataTools.getBoolean(superField, "unknownType")) {
                put("type", superField.getType());
                put("typeInherited", true);
            }           
        }
        // For example, a field with no type whose super field has type "text" gets type "text",
        // typeInherited true, and then this flag as well.
        if (get("type") != null) {
            put("typeExplicitlyDeclared", true);
        }
        
        //To make sure that properties from the builtin type gets copied over:
        if (ds != null) {
            try {
                // The builtin lookup uses the type from the original fieldData, not an inherited
                // one, so an inherited type brings in no builtin flags. Any exception here is
                // printed and the field keeps what was set so far.
                String typeName = (String)fieldData.get("type");
                Map typeDef = BasicDataSource.getBuiltinType(typeName);
                if (typeDef != null) {
                    // Each builtin flag fills only an absent value, so supplied values and those
                    // set above, such as hidden from ignore or canEdit from tableName, take
                    // precedence.
                    if ((get("hidden") == null) && (typeDef.get("hidden") != null)) {
                        put("hidden", typeDef.get("hidden"));
                    }
                    if ((get("canView") == null) && (typeDef.get("canView") != null)) {
                        put("canView", typeDef.get("canView"));
                    }
                    if ((get("canSave") == null) && (typeDef.get("canSave") != null)) {
                        put("canSave", typeDef.get("canSave"));
                    }
                    if ((get("canEdit") == null) && (typeDef.get("canEdit") != null)) {
                        put("canEdit", typeDef.get("canEdit"));
                    }
                    if ((get("sqlStorageStrategy") == null) && (typeDef.get("sqlStorageStrategy") != null)) {
                        put("sqlStorageStrategy", typeDef.get("sqlStorageStrategy"));
                    }
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
    }    
    
    /**
     * @return true if the type was neither declared explicitly nor inherited
     */
    public boolean typeIsDefaulted() {
        // Both flags must be exactly Boolean.TRUE to count; any other value leaves the type
        // treated as defaulted.
        return !Boolean.TRUE.equals(get("typeExplicitlyDeclared")) && !Boolean.TRUE.equals(get("typeInherited"));
    }
    
    public boolean getBoolean(String key) {
        return DataTools.getBoolean(this, key);
    }
    
    public boolean getBoolean(String key, boolean dft) {
        Object value = get(key);
        // The default applies only when the key is absent; a present value, even one that does not
        // convert, goes through DataTools.
        if (value == null) return dft;
        return getBoolean(key);
    }
        
    public String getName() {
        return (String)get("name");
    }
    
    public boolean isMultiple() {
        return getBoolean("multiple");
    }
    
    public boolean isDerived() {
        return getBoolean("derived");
    }
    
    public boolean isRequired() {
        return getBoolean("required");
    }
    
    public String getType() {
        return (String)get("type");        
    }
    
    public Long getLength() {
        // Returns null rather than zero when no length is set.
        if(get("length") == null) return null;
        return new Long(DataTools.getLong(this, "length"));
    }

    public String getTitle() {
        return get("title") == null ? null : get("title").toString();
    }
    
    public boolean isPrimaryKey() {
        return getBoolean("primaryKey");
    }
    
    public boolean isAutoGenerated() {
        if ("sequence".equals(getType())) return true;
        return getBoolean("autoGenerated");
    }
            
    public String getForeignKey() {
        return (String)get("foreignKey");
    }
    
    public void setForeignKey(String fk) {
        put("foreignKey", fk);
    }
    
    public String getNativeName() {
        // nativeName wins; fieldName is used only when nativeName is absent.
        return (String)(get("nativeName") != null ? get("nativeName") : get("fieldName"));
    }
    
    public String getUniqueProperty() {
        return (String) get("uniqueProperty");
    }

    /**
     * @return true if field.propertiesOnly is true
     */
    public boolean isPropertiesOnly() {
        return getBoolean("propertiesOnly");
    }
    
    public String getValueXPath() {
        return (String) get("valueXPath");
    }
    
    public String getValueWriteXPath() {
        return (String) get("valueWriteXPath");
    }
    
    public boolean isBinary() {
        String type = getType();
        return type != null && (type.equals("binary") ||
                type.equals("blob") ||
                type.equals("imageFile"));
    }
    
    public String getProperty(String property) {
        return (String)this.get(property);
    }

    public List getValidators() {
        return (List) this.get("validators");
    }
    
    public IncludeFromDefinition getIncludeFrom(DSRequest dsRequest) {
        String text = (String) this.get("includeFrom");
        if (text == null) return null;
        IncludeFromDefinition work = new IncludeFromDefinition(this, text, dsRequest);
        // Returns null when the include text does not resolve to both a data source and a field.
        if (work.getDataSource() == null || work.getIncludedField() == null) return null;
        return work;
    }
    
    public String getBeanPropertyName() {
        String propertyName = getValueXPath();
        // Example: a valueXPath of " /order/customer " is trimmed, loses its leading slash and
        // becomes "order.customer". Without a valueXPath the field name is used.
        if (propertyName != null) {
            propertyName = propertyName.trim();
            while (propertyName.startsWith("/")) {
                propertyName = propertyName.substring(1);
            }
            propertyName = propertyName.replace('/', '.');
        }
        else {
            propertyName = getName();
        }
        return propertyName;
    }
    
    public boolean shouldEncodeInResponse() {
        // Only binary, blob or imageFile fields can be encoded, and only when encodeInResponse is
        // set.
        return isBinary() && getBoolean("encodeInResponse", false);
    }    

    
    /**
     * 
     * @return true if canView is true or not set explicitly
     */
    public boolean canView() {
        return DataTools.getBoolean(this, "canView", true);
    }
    
    /**
     * 
     * @return true if inapplicable is explicitly set to true
     */
    public boolean isInapplicable() {
        return DataTools.getBoolean(this, "inapplicable", false);
    }
    
    // 1 for an outer join, 0 for an inner join
    public int getJoinType() {
        // Only the exact string "outer" gives 1; an absent or other value gives 0.
        if ("outer".equals(get("joinType"))) return 1;
        return 0;
    }
    
    public boolean ignore() {
        return DataTools.getBoolean(this, "ignore", false);        
    }
    
    public String getNativeFK() {
        return (String)get("nativeFK");
    }
    
    public String getMimeType() {
        return (String)get("mimeType");
    }
    public void  setMimeType(String mimeType) {
        put("mimeType", mimeType);
    }
    
    public Boolean shouldIgnoreTextMatchStyle() {
        return DataTools.getBooleanObject(this, "ignoreTextMatchStyle");
    }
    public void  setIgnoreTextMatchStyle(Boolean value) {
        put("ignoreTextMatchStyle", value);
    }

    public boolean isLenientXPath() {
        return DataTools.getBoolean(this, "lenientXPath", false);
    }
    
    public Map<String, Object> getValueMap() {
        Object valueMap = get("valueMap");
        
        if (valueMap == null) return null;
        if (valueMap instanceof Map) return (Map) valueMap;
        
        // A list is turned into a map keyed by each element's string form, so the list [1, 2]
        // becomes {"1": 1, "2": 2}; elements with equal strings collapse to the later one.
        List valueList = (List) valueMap;
        Map<String, Object> map = new HashMap<String, Object>();
        for (Object o : valueList) {
            map.put(o.toString(), o);
        }
        return map;
    }
}
