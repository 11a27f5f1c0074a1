package com.belvenix.datasource;

import com.belvenix.base.Reflection;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.js.IToJSON;
import com.belvenix.js.JSTranslater;
import com.belvenix.js.UnconvertableException;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.ErrorMessage;
import com.belvenix.util.ErrorReport;
import com.belvenix.velocity.Velocity;
import com.belvenix.xml.XML;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections.map.LinkedMap;
import org.w3c.dom.Element;

/**
 * The DataSource configured from a definition (.ds.xml): it builds its fields (inheriting those of
 * the DataSource named by <code>inheritsFrom</code>), resolves simple types, validates and
 * converts records, and holds what every server-side DataSource type shares (server config with
 * template evaluation, transaction decisions, audit set-up). It is the base class of the concrete
 * DataSource types; a definition with no server type gets a plain BasicDataSource, which handles
 * no data operations itself.
 */
public class BasicDataSource extends DataSource {

    private static Logger log = new Logger(BasicDataSource.class.getName());

    /**
     * A parent DataSource derived automatically (for example from a table or a bean); sent to the
     * browser as this DataSource's inheritsFrom.
     */
    public DataSource autoDeriveDS;

    /** Field name to DSField, in field order. */
    protected Map fields;

    protected List primaryKeys;

    protected BasicDataSource superDS;

    /** The audit DataSource declared inline in this definition, built on first use. */
    protected DataSource auditDS;

    /** Server types and the classes that implement them; config "datasources.serverType.TYPE" overrides. */
    static final Map serverTypeClasses = new HashMap();
    static {
        serverTypeClasses.put("sql", "com.belvenix.sql.SQLDataSource");
        serverTypeClasses.put("rest", "com.belvenix.datasource.RESTDataSource");
        serverTypeClasses.put("sqlUnion", "com.belvenix.sql.SQLUnionDataSource");
        serverTypeClasses.put("parquet", "com.belvenix.datasource.ParquetDataFetch");
        serverTypeClasses.put("hibernate", "com.belvenix.hibernate.HibernateDataSource");
    }

    /**
     * Builds the DataSource for a definition: the class named by serverConstructor, otherwise the
     * class registered for its server type, otherwise a BasicDataSource.
     */
    public static DataSource fromConfig(Map theConfig, DSRequest dsRequest) throws Exception {
        String className = (String) theConfig.get("serverConstructor");
        if (className == null) {
            String type = getType(theConfig);
            if (type != null) {
                className = config.getString("datasources.serverType." + type);
                if (className == null) className = (String) serverTypeClasses.get(type);
            }
        }

        DataSource ds;
        if (className == null || "".equals(className.trim())) {
            ds = new BasicDataSource();
        } else {
            Class cls = Reflection.classForName(className.trim());
            if (!DataSource.class.isAssignableFrom(cls)) {
                throw new Exception("DataSource '" + theConfig.get("ID") + "': class " + className
                                    + " is not a DataSource");
            }
            ds = (DataSource) cls.getDeclaredConstructor().newInstance();
            if (!ds.isValidSubclass()) {
                throw new Exception("DataSource '" + theConfig.get("ID") + "': " + className
                                    + " does not declare itself a complete DataSource type");
            }
        }
        ds.initialize(theConfig, dsRequest);
        return ds;
    }

    public BasicDataSource() {
        super();
    }

    /**
     * Reads the definition: the parent DataSource, the fields (inherited ones first, in the
     * parent's order, replaced by local fields of the same name, then the new local fields), the
     * primary keys and the audit set-up.
     */
    @Override
    public void init(Map theConfig, DSRequest dsRequest) throws Exception {
        super.init(theConfig, dsRequest);
        if (dsRequest != null) tenantId = dsRequest.getTenantId();

        String inheritsFrom = (String) dsConfig.get("inheritsFrom");
        if (inheritsFrom != null && !inheritsFrom.equals(dsName)) {
            DataSource parent = dsRequest != null ? dsRequest.getCachedDataSourceInstance(inheritsFrom) : null;
            // the parent serves as a definition for the life of this instance, so it is not
            // borrowed from the pool
            if (parent == null) parent = DataSourceManager.getUnpooledDataSource(inheritsFrom);
            if (parent == null) {
                throw new Exception("DataSource '" + dsName + "' inherits from '" + inheritsFrom
                                    + "', which could not be loaded");
            }
            if (parent instanceof BasicDataSource) {
                superDS = (BasicDataSource) parent;
            } else {
                log.warn("DataSource '" + dsName + "' inherits from '" + inheritsFrom
                         + "', which is not a BasicDataSource - its fields are not inherited");
            }
        }

        Map localFields = normalizeFields(dsConfig.get("fields"));
        dsConfig.put("fields", localFields);

        fields = new LinkedMap();
        fieldList = new ArrayList();
        if (superDS != null && !DataTools.getBoolean(dsConfig, "showLocalFieldsOnly")) {
            for (Iterator i = superDS.getFieldNames().iterator(); i.hasNext();) {
                String name = (String) i.next();
                Map local = (Map) localFields.get(name);
                DSField field = local != null ? new DSField(local, this) : superDS.getField(name);
                if (field == null) continue;
                fields.put(name, field);
            }
        }
        for (Iterator i = localFields.keySet().iterator(); i.hasNext();) {
            String name = (String) i.next();
            if (fields.containsKey(name)) continue;
            fields.put(name, new DSField((Map) localFields.get(name), this));
        }
        fieldList.addAll(fields.keySet());

        primaryKeys = new ArrayList();
        for (Iterator i = fields.values().iterator(); i.hasNext();) {
            DSField field = (DSField) i.next();
            if (DataTools.getBoolean(field, "primaryKey")) primaryKeys.add(field.getName());
        }

        // includeFrom fields resolved through bean relations
        if (handlesRelations() && relationFields != null && dsName != null) {
            includeFromFields = new HashMap();
            // DataSources including from each other find this one here while it initializes
            inInitState.put(dsName, this);
            try {
                for (Iterator i = getFields().iterator(); i.hasNext();) {
                    DSField field = (DSField) i.next();
                    IncludeFromFieldInfo info = getIncludeFromFieldInfo(field);
                    if (info != null) {
                        info.prepareField();
                        includeFromFields.put(field.getName(), info);
                    }
                }
            } finally {
                inInitState.remove(dsName);
            }
        }

        if (Boolean.TRUE.equals(asBooleanObject(dsConfig.get("audit"))) && dsName != null) {
            registerAudit();
        }
    }

    /**
     * The field definitions of a config as a Map of name to definition, whether the config holds
     * them as such a Map or as a List of definitions carrying their names.
     */
    private static Map normalizeFields(Object rawFields) {
        Map result = new LinkedMap();
        if (rawFields instanceof Map) {
            for (Iterator i = ((Map) rawFields).entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                if (!(entry.getValue() instanceof Map)) continue;
                Map field = (Map) entry.getValue();
                if (field.get("name") == null) field.put("name", entry.getKey());
                result.put(entry.getKey(), field);
            }
        } else if (rawFields instanceof Collection) {
            for (Iterator i = ((Collection) rawFields).iterator(); i.hasNext();) {
                Object item = i.next();
                if (!(item instanceof Map)) continue;
                Object name = ((Map) item).get("name");
                if (name == null) {
                    log.warn("Ignoring a field definition without a name: " + item);
                    continue;
                }
                result.put(name.toString(), item);
            }
        } else if (rawFields != null) {
            log.warn("Unexpected fields definition of type " + rawFields.getClass().getName());
        }
        return result;
    }

    private static Boolean asBooleanObject(Object value) {
        if (value == null) return null;
        if (value instanceof Boolean) return (Boolean) value;
        return Boolean.valueOf(value.toString().trim());
    }

    // fields ////////////////////////////////////////////////////////////////

    @Override
    public DSField getField(String fieldName) {
        if (fields == null || fieldName == null) return null;
        return (DSField) fields.get(fieldName);
    }

    @Override
    public List getFieldNames() {
        return fieldList;
    }

    /**
     * A copy of the field names.
     */
    public List _getFieldNames() {
        return fieldList == null ? new ArrayList() : new ArrayList(fieldList);
    }

    @Override
    public List getPrimaryKeys() {
        return primaryKeys == null ? new ArrayList() : new ArrayList(primaryKeys);
    }

    /**
     * The DataSource this one inherits from, or null.
     */
    public BasicDataSource getSuper() {
        return superDS;
    }

    @Override
    public boolean inheritsFrom(String dsName) {
        for (BasicDataSource parent = superDS; parent != null; parent = parent.getSuper()) {
            if (dsName != null && dsName.equals(parent.getName())) return true;
        }
        return false;
    }

    @Override
    public boolean inheritsParent() {
        return superDS != null;
    }

    /**
     * A property of the definition as a List (a single value becomes a one-item list); null when
     * it is not set.
     */
    public List getListProperty(String propertyName) {
        return getConfig().getList(propertyName);
    }

    /**
     * Whether this DataSource has been written to run SQL (overridden by the SQL DataSource).
     */
    public boolean isSQLDataSource() {
        return false;
    }

    // simple types //////////////////////////////////////////////////////////

    /**
     * The definition of a simple type: a built-in type, a type declared in this definition's
     * <code>types</code> (or inherited ones), or null.
     */
    public Map getSimpleTypeDefinition(String typeName) {
        if (typeName == null) return null;
        for (BasicDataSource ds = this; ds != null; ds = ds.getSuper()) {
            if (ds.dsConfig == null) continue;
            Object types = ds.dsConfig.get("types");
            Map local = normalizeFields(types);
            if (local.get(typeName) instanceof Map) return (Map) local.get(typeName);
        }
        return builtinTypeDefinition(typeName);
    }

    /**
     * The simple type of that name as an IType, which converts and validates values of the type
     * and writes its definition to the browser; null when no such type exists.
     */
    public IType getSimpleType(String typeName, ValidationContext context) throws Exception {
        Map definition = getSimpleTypeDefinition(typeName);
        if (definition == null) return null;
        return new SimpleType(typeName, definition, this);
    }

    /**
     * The root of the type's inheritsFrom chain (for example "date" for "creatorTimestamp"); the
     * name itself when it inherits from nothing, null for a null name.
     */
    public String getSimpleBaseType(String typeName) {
        if (typeName == null) return null;
        String current = typeName;
        List seen = new ArrayList();
        while (current != null && !seen.contains(current)) {
            seen.add(current);
            Map definition = getSimpleTypeDefinition(current);
            if (definition == null) return current;
            String parent = (String) definition.get("inheritsFrom");
            if (parent == null || parent.equals(current)) return current;
            current = parent;
        }
        return current;
    }

    /**
     * The validators of a simple type and of the types it inherits from, parents first.
     */
    protected List getTypeValidators(String typeName) {
        List chain = new ArrayList();
        String current = typeName;
        while (current != null && !chain.contains(current)) {
            chain.add(0, current);
            Map definition = getSimpleTypeDefinition(current);
            if (definition == null) break;
            String parent = (String) definition.get("inheritsFrom");
            if (parent == null || parent.equals(current)) break;
            current = parent;
        }
        List validators = new ArrayList();
        for (Iterator i = chain.iterator(); i.hasNext();) {
            Map definition = getSimpleTypeDefinition((String) i.next());
            if (definition == null) continue;
            Object defined = definition.get("validators");
            if (defined == null) continue;
            for (Iterator v = DataTools.makeListIfSingle(defined).iterator(); v.hasNext();) {
                Object validator = v.next();
                if (validator instanceof Validator) validators.add(validator);
                else if (validator instanceof Map) validators.add(new Validator((Map) validator, this));
                else if (validator instanceof String) validators.add(new Validator(DataTools.buildMap("type", validator), this));
            }
        }
        return validators;
    }

    /** The base types used when builtinTypes.xml does not define a type: name to inheritsFrom and validator. */
    private static final Map defaultTypes = new HashMap();
    private static void defaultType(String name, String inheritsFrom, String validatorType) {
        Map definition = new LinkedHashMap();
        definition.put("name", name);
        if (inheritsFrom != null) definition.put("inheritsFrom", inheritsFrom);
        if (validatorType != null) {
            List validators = new ArrayList();
            validators.add(DataTools.buildMap("type", validatorType));
            definition.put("validators", validators);
        }
        defaultTypes.put(name, definition);
    }
    static {
        defaultType("any", null, null);
        defaultType("text", null, null);
        defaultType("boolean", null, "isBoolean");
        defaultType("integer", null, "isInteger");
        defaultType("float", null, "isFloat");
        defaultType("date", null, "isDate");
        defaultType("time", null, "isTime");
        defaultType("binary", null, null);
        defaultType("datetime", "date", null);
        defaultType("dateTime", "date", null);
        defaultType("decimal", "float", null);
        defaultType("localeFloat", "float", null);
        defaultType("localeCurrency", "float", null);
        defaultType("localeInt", "integer", null);
        defaultType("sequence", "integer", null);
        defaultType("intEnum", "integer", null);
        defaultType("enum", "text", null);
        defaultType("link", "text", null);
        defaultType("image", "text", null);
        defaultType("password", "text", null);
        defaultType("phoneNumber", "text", null);
        defaultType("ntext", "text", null);
        defaultType("json", "text", null);
        defaultType("creator", "text", null);
        defaultType("modifier", "text", null);
        defaultType("creatorTimestamp", "datetime", null);
        defaultType("modifierTimestamp", "datetime", null);
        defaultType("imageFile", "binary", null);
    }

    /**
     * A built-in type from builtinTypes.xml, or else one of the default base types.
     */
    static Map builtinTypeDefinition(String typeName) {
        Map definition = null;
        try {
            definition = getBuiltinType(typeName);
        } catch (Exception e) {
            definition = null;
        }
        if (definition == null) definition = (Map) defaultTypes.get(typeName);
        return definition;
    }

    /**
     * A simple type as an IType: create() converts and validates a value of the type, and it is
     * written to the browser as a SimpleType definition.
     */
    public static class SimpleType implements IType, IToJSON {
        private String name;
        private Map definition;
        private BasicDataSource ds;

        SimpleType(String name, Map definition, BasicDataSource ds) {
            this.name = name;
            this.definition = definition;
            this.ds = ds;
        }

        public String getName() {
            return name;
        }

        public Map getDefinition() {
            return definition;
        }

        /**
         * Runs the type's validators over the value; errors go to the context under the type's
         * name. Returns the converted value.
         */
        public Object create(Object data, ValidationContext context) throws Exception {
            Map record = new HashMap();
            record.put(name, data);
            for (Iterator i = ds.getTypeValidators(name).iterator(); i.hasNext();) {
                Validator validator = (Validator) i.next();
                ErrorMessage error = validator.validate(record.get(name), name, record, context);
                if (error != null) {
                    if (context != null) context.addError(name, error);
                    break;
                }
            }
            return record.get(name);
        }

        public void toJSON(Writer out, JSTranslater jsTrans) throws UnconvertableException, IOException {
            Map js = new LinkedHashMap();
            js.put(JSTranslater.AUTO_CONSTRUCT, "SimpleType");
            js.put("name", name);
            for (Iterator i = definition.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                if (JSTranslater.AUTO_CONSTRUCT.equals(entry.getKey())) continue;
                js.put(entry.getKey(), entry.getValue());
            }
            jsTrans.toJS(js, out);
        }
    }

    // validation ////////////////////////////////////////////////////////////

    /**
     * Converts and validates data for this DataSource: a record (Map), a List of records or an XML
     * element. Errors go to the context, keyed by record path.
     */
    @Override
    public Object toRecords(Object data, ValidationContext context) throws Exception {
        if (context == null) context = new ValidationContext();
        if (data instanceof Element) data = XML.toDSRecords((Element) data);
        if (data instanceof List) {
            List result = new ArrayList();
            List list = (List) data;
            for (int i = 0; i < list.size(); i++) {
                result.add(toRecord(list.get(i), context, "/" + i));
            }
            return result;
        }
        return toRecord(data, context, "/");
    }

    @Override
    public Object toRecord(Object data, ValidationContext context) throws Exception {
        if (context == null) context = new ValidationContext();
        if (data instanceof Element) data = XML.toDSRecords((Element) data);
        return toRecord(data, context, "/");
    }

    /**
     * Validates one record at the path: required fields (unless the context validates present
     * properties only), the type's validators, then the field's own validators (stopping at the
     * first failure of a field), and nested records of fields whose type is a DataSource.
     * Converted values are returned in a new record; keys that are no field are kept.
     */
    protected Object toRecord(Object data, ValidationContext context, String path) throws Exception {
        if (!(data instanceof Map)) return data;
        Map record = new LinkedMap();
        record.putAll((Map) data);

        context.pushRecord(path, this, record);
        try {
            List names = getFieldNames();
            if (names == null) return record;
            for (Iterator i = names.iterator(); i.hasNext();) {
                String fieldName = (String) i.next();
                DSField field = getField(fieldName);
                if (field == null) continue;
                validateField(field, record, context, path);
            }
        } finally {
            context.popRecord();
        }
        return record;
    }

    private void validateField(DSField field, Map record, ValidationContext context, String path) throws Exception {
        String fieldName = field.getName();
        Object value = record.get(fieldName);
        boolean empty = value == null || "".equals(value);
        String type = field.getType();

        if (empty) {
            if (!context.getPropertiesOnly() && !record.containsKey(fieldName + "_filename")
                && !"sequence".equals(type) && field.isRequiredForRecord(record, this, context))
            {
                Object message = field.get("requiredMessage");
                context.addError(fieldName, new ErrorMessage(message != null ? message.toString() : "Field is required"));
            }
            return;
        }

        // a field whose type is a DataSource holds nested records
        DataSource typeDS = null;
        if (type != null && getSimpleTypeDefinition(type) == null && !type.equals(getName())) {
            typeDS = context.getType(type);
        }
        if (typeDS != null) {
            String fieldPath = path.endsWith("/") ? path + fieldName : path + "/" + fieldName;
            if (value instanceof List) {
                List converted = new ArrayList();
                List list = (List) value;
                for (int i = 0; i < list.size(); i++) {
                    converted.add(typeDS instanceof BasicDataSource
                        ? ((BasicDataSource) typeDS).toRecord(list.get(i), context, fieldPath + "/" + i)
                        : typeDS.toRecord(list.get(i), context));
                }
                record.put(fieldName, converted);
            } else if (value instanceof Map) {
                record.put(fieldName, typeDS instanceof BasicDataSource
                    ? ((BasicDataSource) typeDS).toRecord(value, context, fieldPath)
                    : typeDS.toRecord(value, context));
            }
            return;
        }

        List validators = new ArrayList();
        if (type != null) validators.addAll(getTypeValidators(type));
        Object own = field.get("validators");
        if (own != null) {
            for (Iterator v = DataTools.makeListIfSingle(own).iterator(); v.hasNext();) {
                Object validator = v.next();
                if (validator instanceof Validator) validators.add(validator);
                else if (validator instanceof Map) validators.add(new Validator((Map) validator, this));
                else if (validator instanceof String) validators.add(new Validator(DataTools.buildMap("type", validator), this));
            }
        }

        boolean multiple = field.isMultiple() && value instanceof List;
        for (Iterator v = validators.iterator(); v.hasNext();) {
            Validator validator = (Validator) v.next();
            ErrorMessage error = null;
            if (multiple) {
                // each value of a multiple field is validated on its own
                List values = (List) record.get(fieldName);
                List converted = new ArrayList();
                for (Iterator e = values.iterator(); e.hasNext() && error == null;) {
                    Map single = new HashMap(record);
                    single.put(fieldName, e.next());
                    error = validator.validate(single.get(fieldName), fieldName, single, context);
                    converted.add(single.get(fieldName));
                }
                if (error == null) record.put(fieldName, converted);
            } else {
                error = validator.validate(record.get(fieldName), fieldName, record, context);
            }
            if (error != null) {
                context.addError(fieldName, error);
                // a value that fails one validator is not checked further
                break;
            }
        }
    }

    /**
     * Validates a record against this DataSource.
     *
     * @param reportMissingRequiredFields whether missing required fields are errors
     * @param convertInPlace whether the converted values are written back into the record
     * @return the record's errors, or null when there are none
     */
    public ErrorReport validate(Map data, boolean reportMissingRequiredFields, ValidationContext context,
                                boolean convertInPlace) throws Exception
    {
        if (context == null) context = new ValidationContext();
        boolean propertiesOnly = context.getPropertiesOnly();
        context.setPropertiesOnly(!reportMissingRequiredFields);
        Map savedErrors = context.getErrors();
        context.clearErrors();
        try {
            Object converted = toRecord(data, context, "/");
            if (convertInPlace && converted instanceof Map && converted != data) {
                data.putAll((Map) converted);
            }
            Map errors = context.getErrors();
            return errors == null ? null : ErrorReport.toImpliedForm(errors);
        } finally {
            context.setPropertiesOnly(propertiesOnly);
            if (savedErrors != null) {
                Map now = context.getErrors();
                context.clearErrors();
                for (Iterator i = savedErrors.entrySet().iterator(); i.hasNext();) {
                    Map.Entry entry = (Map.Entry) i.next();
                    ErrorReport report = (ErrorReport) entry.getValue();
                    for (Iterator f = report.keySet().iterator(); f.hasNext();) {
                        String fieldName = (String) f.next();
                        for (Iterator e = report.getErrors(fieldName).iterator(); e.hasNext();) {
                            context.addError((String) entry.getKey(), fieldName, (ErrorMessage) e.next());
                        }
                    }
                }
                if (now != null) {
                    for (Iterator i = now.entrySet().iterator(); i.hasNext();) {
                        Map.Entry entry = (Map.Entry) i.next();
                        ErrorReport report = (ErrorReport) entry.getValue();
                        for (Iterator f = report.keySet().iterator(); f.hasNext();) {
                            String fieldName = (String) f.next();
                            for (Iterator e = report.getErrors(fieldName).iterator(); e.hasNext();) {
                                context.addError((String) entry.getKey(), fieldName, (ErrorMessage) e.next());
                            }
                        }
                    }
                }
            }
        }
    }

    // server config and templates ///////////////////////////////////////////

    /**
     * The <code>serverConfig</code> block of the definition, with the request's operation
     * binding's own serverConfig laid over it, every text evaluated as a template against the
     * request's standard context. Null when neither defines one.
     */
    public DataTypeMap getServerConfig(DSRequest dsRequest) throws Exception {
        Map merged = new LinkedHashMap();
        Object dsLevel = dsConfig.get("serverConfig");
        if (dsLevel instanceof Map) merged.putAll((Map) dsLevel);
        Map binding = dsRequest == null ? null : getOperationBinding(dsRequest);
        if (binding != null && binding.get("serverConfig") instanceof Map) {
            merged.putAll((Map) binding.get("serverConfig"));
        }
        if (dsLevel == null && (binding == null || binding.get("serverConfig") == null)) return null;
        Map context = Velocity.getStandardContextMap(dsRequest);
        return (DataTypeMap) deepCloneWithVelocityEval(merged, "serverConfig", context);
    }

    /**
     * A deep copy of the value in which every Map is a DataTypeMap and every text containing a
     * template reference (<code>$name</code>, <code>${...}</code> or <code>{{name}}</code>) is
     * replaced by its evaluation against the context.
     */
    public Object deepCloneWithVelocityEval(Object value, String name, Map context) throws Exception {
        if (value instanceof Map) {
            DataTypeMap copy = new DataTypeMap();
            for (Iterator i = ((Map) value).entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                copy.put(entry.getKey(), deepCloneWithVelocityEval(entry.getValue(), name + "." + entry.getKey(), context));
            }
            return copy;
        }
        if (value instanceof Collection) {
            List copy = new ArrayList();
            int index = 0;
            for (Iterator i = ((Collection) value).iterator(); i.hasNext(); index++) {
                copy.add(deepCloneWithVelocityEval(i.next(), name + "[" + index + "]", context));
            }
            return copy;
        }
        if (value instanceof String) {
            String text = (String) value;
            if (text.indexOf('$') < 0 && text.indexOf("{{") < 0) return text;
            return doVelocityEval(text, name, context);
        }
        return value;
    }

    private static final Pattern MUSTACHE = Pattern.compile("\\{\\{\\s*([A-Za-z_][A-Za-z0-9_.]*)\\s*\\}\\}");

    /**
     * Evaluates a template (Velocity, with <code>{{name}}</code> read as <code>${name}</code>)
     * against the context and returns the text.
     */
    public Object doVelocityEval(String template, String name, Map context) throws Exception {
        if (template == null) return null;
        String velocityTemplate = MUSTACHE.matcher(template).replaceAll("\\$!{$1}");
        return Velocity.evaluateAsString(velocityTemplate, context == null ? new HashMap() : context,
                                         name, this, false);
    }

    // transactions //////////////////////////////////////////////////////////

    /**
     * The transaction setting that applies to the request: the request's own, the operation
     * binding's, the definition's, then the <code>TYPE.autoJoinTransactions</code> and
     * <code>autoJoinTransactions</code> settings. Null when none is set.
     */
    protected Object getAutoJoinSetting(DSRequest req) throws Exception {
        if (req != null && req.shouldJoinTransaction() != null) return req.shouldJoinTransaction();
        Map binding = req == null ? null : getOperationBinding(req);
        if (binding != null && binding.get("autoJoinTransactions") != null) return binding.get("autoJoinTransactions");
        if (dsConfig.get("autoJoinTransactions") != null) return dsConfig.get("autoJoinTransactions");
        String type = getType();
        if (type != null && config.get(type + ".autoJoinTransactions") != null) return config.get(type + ".autoJoinTransactions");
        return config.get("autoJoinTransactions");
    }

    /**
     * Whether the request takes part in its queue's transaction. Requests without an RPCManager
     * (no queue) never do; otherwise anything but false or "NONE" joins.
     */
    public boolean shouldAutoJoinTransaction(DSRequest req) throws Exception {
        if (req == null || req.getRPCManager() == null) return false;
        Object setting = getAutoJoinSetting(req);
        if (setting == null) return true;
        String value = setting.toString().trim();
        return !("false".equalsIgnoreCase(value) || "NONE".equalsIgnoreCase(value));
    }

    /**
     * Whether the request starts a transaction: with policy "ALL" every request does, otherwise
     * ("ANY_CHANGE", "FROM_FIRST_CHANGE", true) only modifications do. Unless ignoreExisting, a
     * request whose queue already holds a transaction also counts.
     */
    public boolean shouldAutoStartTransaction(DSRequest req, boolean ignoreExisting) throws Exception {
        if (!shouldAutoJoinTransaction(req)) return false;
        if (!ignoreExisting && getTransactionObject(req) != null) return true;
        Object setting = getAutoJoinSetting(req);
        if (setting != null && "ALL".equalsIgnoreCase(setting.toString().trim())) return true;
        return isModificationRequest(req);
    }

    // pooling ///////////////////////////////////////////////////////////////

    /** The thread and request that currently use this instance. */
    protected Thread activeThread;
    protected DSRequest activeRequest;

    /**
     * Called when the instance is handed out: it now serves this thread and request.
     */
    public void activateOnThread(Thread activator, DSRequest dsRequest) throws Exception {
        activeThread = activator;
        activeRequest = dsRequest;
        passive = false;
    }

    /**
     * Called when the instance goes back to the pool: request state is dropped and the instance
     * is passive until activated again.
     */
    public void passivate() {
        clearState();
        activeThread = null;
        activeRequest = null;
        passive = true;
    }

    // audit /////////////////////////////////////////////////////////////////

    private static AuditDSGenerator auditGenerator;

    /**
     * The ID of this DataSource's audit DataSource: <code>auditDataSourceID</code>, else
     * "audit_" plus this ID.
     */
    public String getAuditDataSourceID() {
        String id = (String) dsConfig.get("auditDataSourceID");
        return id != null ? id : "audit_" + getName();
    }

    /**
     * Makes the audit DataSource of this DataSource available by ID through the framework's
     * audit generator.
     */
    protected void registerAudit() {
        synchronized (BasicDataSource.class) {
            if (auditGenerator == null) auditGenerator = new AuditDSGenerator();
            String auditId = getAuditDataSourceID();
            if (!auditGenerator.hasMappingFor(auditId)) {
                auditGenerator.addMapping(auditId, getName());
                addDynamicDSGenerator(auditGenerator, Pattern.compile("^" + Pattern.quote(auditId) + "$"));
            }
        }
    }

    /**
     * The audit DataSource declared inline in this definition (an <code>auditDataSource</code>
     * block), built once; null when none is declared, in which case it is generated on demand.
     */
    public DataSource getAuditDataSource() throws Exception {
        if (auditDS != null) return auditDS;
        Object inline = dsConfig.get("auditDataSource");
        if (inline instanceof Map) {
            Map auditConfig = (Map) DataTools.deepClone(inline);
            if (auditConfig.get("ID") == null) auditConfig.put("ID", getAuditDataSourceID());
            auditDS = DataSource.fromConfig(auditConfig, null);
        }
        return auditDS;
    }

    /**
     * Whether the audit DataSource's storage is created when it does not exist: the definition's
     * <code>autoCreateAuditTable</code>, else the <code>audit.autoCreateTables</code> setting.
     */
    public boolean isAutoCreateAuditTableActive() {
        Object own = dsConfig.get("autoCreateAuditTable");
        if (own != null) return DataTools.asBoolean(own);
        return config.getBoolean("audit.autoCreateTables", true);
    }

    /**
     * Whether the field is excluded from auditing (<code>audit="never"</code> or false).
     */
    public boolean isAuditNeverField(String fieldName) {
        DSField field = getField(fieldName);
        if (field == null) return false;
        Object audit = field.get("audit");
        if (audit == null) return false;
        String value = audit.toString().trim();
        return "never".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
    }

    /**
     * Whether operations on this DataSource leave audit records: it has <code>audit</code> true
     * and is not itself an audit DataSource.
     */
    public boolean isAudited() {
        return Boolean.TRUE.equals(asBooleanObject(dsConfig.get("audit"))) && !_isAutoGeneratedAuditDS;
    }

    /**
     * The stored record with the primary key that an update or remove names, when this DataSource
     * is audited and exactly one record has it.
     */
    @Override
    protected Map recordBeforeAudit(DSRequest req) throws Exception {
        if (!isAudited() || getPrimaryKeys().isEmpty()) return null;
        Map criteria = new HashMap();
        Map given = req.getCriteria(false);
        Map values = req.getValues();
        for (Iterator i = getPrimaryKeys().iterator(); i.hasNext();) {
            String pk = (String) i.next();
            Object value = given != null && given.get(pk) != null ? given.get(pk) : (values == null ? null : values.get(pk));
            if (value == null) return null;
            criteria.put(pk, value);
        }
        // read in the request's own transaction, whose lock the operation holds
        DSRequest fetch = new DSRequest(this, OP_FETCH, req.getRPCManager());
        fetch.setCriteria(criteria);
        List records = fetch.execute().getDataList();
        return records != null && records.size() == 1 ? (Map) records.get(0) : null;
    }

    /**
     * After a successful add, update or remove on an audited DataSource, adds one record per
     * affected record to the audit DataSource: the record (for a remove, as it was stored), the
     * operation type and the names of the fields it set (for an update, those whose values
     * changed). The audit DataSource's field types fill in its revision, time and modifier.
     */
    @Override
    protected DSResponse audit(DSRequest req, Map before, DSResponse response) throws Exception {
        if (!isAudited() || response == null || response.getStatus() < 0) return response;
        String type = isAdd(req.getOperationType()) ? "add" : isRemove(req.getOperationType()) ? "remove" : "update";
        List records = "remove".equals(type) && before != null ? DataTools.makeList(before) : response.getDataList();
        DataSource audit = DataSourceManager.getDataSource(getAuditDataSourceID());
        if (audit == null) throw new Exception("No audit DataSource '" + getAuditDataSourceID() + "' for " + getName());
        try {
            for (Iterator i = records.iterator(); i.hasNext();) {
                Map record = (Map) i.next();
                List changed = new ArrayList();
                for (Iterator f = getFieldNames().iterator(); f.hasNext();) {
                    String name = (String) f.next();
                    boolean differs = before == null || "remove".equals(type)
                            ? record.get(name) != null : !java.util.Objects.equals(before.get(name), record.get(name));
                    if (differs && !isAuditNeverField(name)) changed.add(name);
                }
                Map values = new HashMap(record);
                String typeField = AuditDSGenerator.getAuditTypeFieldName(this);
                String changedField = AuditDSGenerator.getAuditChangedFieldsFieldName(this);
                if (typeField != null) values.put(typeField, type);
                if (changedField != null) values.put(changedField, changed);
                DSRequest add = new DSRequest(audit, OP_ADD, req.getRPCManager());
                add.setUserId(req.getUserId());
                add.setValues(values);
                DSResponse added = add.execute();
                if (added.getStatus() < 0) {
                    throw new Exception("Audit record for " + getName() + " not added: " + added.getData());
                }
            }
        } finally {
            DataSourceManager.free(audit);
        }
        return response;
    }
}
