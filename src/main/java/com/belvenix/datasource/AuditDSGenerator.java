/*
 * Builds an audit DataSource on demand for each audit ID registered through addMapping.
 * getDataSource finds the audited DataSource and returns that DataSource's own audit DataSource if
 * it has one. Otherwise it writes an XML definition that inherits from the audited DataSource,
 * adds the special audit fields and overrides some inherited fields, then parses it with
 * DataSource.fromXML. The static name, schema and constructor getters return null unless the
 * audited DataSource's config has audit set to Boolean true. The static ds2TableChecked map
 * records audit IDs whose table was found or created, so later calls skip that check.
 */
package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance keeps its own audit-to-audited ID map, while the list of audited IDs, the
 * table-check map and the global config are static and shared by every instance.
 */
public class AuditDSGenerator implements FrameworkDynamicDSGenerator {

    public static final String DEFAULT_REVISION_FIELD_NAME = "audit_revision";
    public static final String DEFAULT_TIMESTAMP_FIELD_NAME = "audit_changeTime";
    public static final String DEFAULT_DIFF_FIELD_NAME = "audit_changedFields";
    public static final String DEFAULT_TYPE_FIELD_NAME = "audit_operationType";
    public static final String DEFAULT_USER_FIELD_NAME = "audit_modifier";

    /**
     * Maps each per-DataSource config property that renames a special audit field to its default
     * field name. These are the same pairs the getters below pass to getSpecialAuditFieldName.
     */
    static final Map<String, String> specialFields = new HashMap<String, String>() {
        {
            put("auditRevisionFieldName", DEFAULT_REVISION_FIELD_NAME);
            put("auditTimeStampFieldName", DEFAULT_TIMESTAMP_FIELD_NAME);
            put("auditChangedFieldsFieldName", DEFAULT_DIFF_FIELD_NAME);
            put("auditTypeFieldName", DEFAULT_TYPE_FIELD_NAME);
            put("auditUserFieldName", DEFAULT_USER_FIELD_NAME);
        }
    };

    /**
     * Per-DataSource property for the length of the changed-fields column; the global default is
     * read under the same name prefixed with "audit.".
     */
    static final String DIFF_FIELD_LENGTH_PROPERTY = "auditChangedFieldsFieldLength";

    static public String DEFAULT_SCHEMA_NAME = "auditSchema";

    private static Logger log = new Logger(AuditDSGenerator.class.getName());

    @Override
    public DataSource getDataSource(String id, DSRequest dsRequest) {
        // Null means this generator has no audit DataSource for the ID; nothing is loaded or
        // allocated in that case.
        if (!ds2audit.containsKey(id))
            return null;

        // A request made here is owned by this call and is released in the finally block; a
        // caller's request is left alone.
        boolean freeDSRequest = false;
        if (dsRequest == null) {
            dsRequest = new DSRequest();
            freeDSRequest = true;
        }

        log.debug(id + " is an audit DataSource, processing");

        boolean hasPrimaryKey = true;
        BasicDataSource ds = null;
        try {
            // The load flag stays pushed for the whole lookup and generation and is popped in the
            // finally block, so every path that gets past this call pops it once.
            DataSource.addLoadFlags(new DataTypeMap() {
                {
                    put("allowFileSourceLookup", true);
                }
            });

            // The request cache is tried first, then DataSourceManager. The instance is cached
            // under its name so later lookups in the same request reuse it.
            ds = (BasicDataSource) dsRequest.getCachedDataSourceInstance(
                    (String) ds2audit.get(id));
            if (ds == null) {
                ds = (BasicDataSource) DataSourceManager.getDataSource(
                        (String) ds2audit.get(id), dsRequest);
            }
            if (ds == null) {
                throw new Exception("Unable to create instance of audited DataSource " +
                        ds2audit.get(id));
            }
            dsRequest.cacheDataSourceInstance(ds.getName(), ds);

            // A ready audit DataSource from the audited DataSource short-circuits the XML
            // generation; the finally block still frees ds and pops the flag.
            DataSource ret = ds.getAuditDataSource();
            if (ret != null) {
                return ret;
            }

            StringWriter sw = null;
            try {
                sw = new StringWriter();
                // The root element names the audited ID as both inheritsFrom and
                // auditedDataSourceID. The audit DataSource therefore inherits every audited
                // field, and only fields needing overrides are written below.
                sw.write("<DataSource ");

                sw.write("serverType=\"");
                String serverType = (String) ds.getConfig().get("serverType");
                sw.write(serverType);
                sw.write("\"");

                sw.write(" ID=\"");
                sw.write(id);
                sw.write("\"");

                // The audit ID doubles as the table name only for the sql server type, matched
                // after trimming and lowercasing, so " SQL " also qualifies.
                if (serverType != null && serverType.trim().toLowerCase().equals("sql")) {
                    sw.write(" tableName=\"");
                    sw.write(id);
                    sw.write("\"");
                }

                sw.write(" inheritsFrom=\"");
                sw.write(ds.getID());
                sw.write("\"");

                sw.write(" auditedDataSourceID=\"");
                sw.write(ds.getID());
                sw.write("\"");

                sw.write(" xmlFromConfig=\"true\"");

                final String auditDbName = ds.getConfig().getString("auditDbName");

                if (auditDbName != null) {
                    sw.write(" dbName=\"");
                    sw.write(auditDbName);
                    sw.write("\"");
                } else {
                    // no auditDbName defined: fall back to the dbName of the audited DataSource
                    final String dbName = ds.getConfig().getString("dbName");
                    if (dbName != null) {
                        sw.write(" dbName=\"");
                        sw.write(dbName);
                        sw.write("\"");
                    }
                }

                String tmp = null;
                // Schema comes from auditSchema, or else from the audited schema when the global
                // sql.audit.inheritSchema is true (default true). It is omitted when audit is off
                // or neither key is set.
                tmp = AuditDSGenerator.getAuditSchemaName(ds);
                if (tmp != null) {
                    sw.write(" schema=\"");
                    sw.write(tmp);
                    sw.write("\"");
                }

                tmp = AuditDSGenerator.getAuditDSConstructor(ds);
                if (tmp != null) {
                    if ("sql".equals(tmp)) {
                        tmp = "com.belvenix.sql.SQLDataSource";
                    }
                    sw.write(" serverConstructor=\"");
                    sw.write(tmp);
                    sw.write("\"");
                }
                sw.write(">\n");
                sw.write("<fields>\n");

                // The revision field becomes the sequence primary key. If its name resolves to
                // null (audit off or the property set empty), hasPrimaryKey turns false and
                // inherited primary keys are kept further down.
                tmp = AuditDSGenerator.getAuditRevisionFieldName(ds);
                if (tmp != null) {
                    sw.write("<field name=\"");
                    sw.write(tmp);
                    sw.write("\"    type=\"sequence\" primaryKey=\"true\"/>\n");
                } else {
                    hasPrimaryKey = false;
                }

                // The operation type is an enum restricted to add, remove and update.
                tmp = AuditDSGenerator.getAuditTypeFieldName(ds);
                if (tmp != null) {
                    sw.write("<field name=\"");
                    sw.write(tmp);
                    sw.write("\"    type=\"enum\">\n");
                    sw.write("<valueMap>\n");
                    sw.write("\t<value>add</value>");
                    sw.write("\t<value>remove</value>");
                    sw.write("\t<value>update</value>");
                    sw.write("</valueMap>\n");
                    sw.write("</field>\n");
                }

                // The change time is a creatorTimestamp, so it is filled when the audit row is
                // created, with milliseconds stored.
                tmp = AuditDSGenerator.getAuditTimestampFieldName(ds);
                if (tmp != null) {
                    sw.write("<field name=\"");
                    sw.write(tmp);
                    sw.write("\"    type=\"creatorTimestamp\" storeMilliseconds=\"true\" hidden=\"false\"/>\n");
                }

                tmp = AuditDSGenerator.getAuditUserFieldName(ds);
                if (tmp != null) {
                    // The per-DataSource userDataSourceForeignKey wins over the global
                    // userDataSource.foreignKey. A null or blank result leaves the foreignKey
                    // attribute off the user field.
                    final String userFK =
                            getSpecialAuditFieldName("userDataSourceForeignKey", config.getString("userDataSource.foreignKey"), ds);

                    sw.write("<field name=\"");
                    sw.write(tmp);
                    sw.write("\"    type=\"creator\" hidden=\"false\"");
                    if ((userFK != null) && !"".equals(userFK.trim())) {
                        sw.write(" foreignKey=\"");
                        sw.write(userFK);
                        sw.write("\" ");
                    }
                    sw.write("/>\n");
                }

                tmp = AuditDSGenerator.getAuditChangedFieldsFieldName(ds);
                // The changed-fields column is skipped for hibernate-type audited DataSources.
                // Otherwise it is a hidden multi-value text field stored as a simple string, with
                // its length from getAuditChangedFieldsFieldLength.
                if (tmp != null && !"hibernate".equals(ds.getType())) {
                    sw.write("<field name=\"");
                    sw.write(tmp);
                    final int length = getAuditChangedFieldsFieldLength(ds);
                    sw.write("\"    length=\"" + length);
                    sw.write("\" type=\"text\" hidden=\"true\" multiple=\"true\" multipleStorage=\"simpleString\"/>\n");
                }

                // A new list is used so that appending dynamically added audit field names does
                // not touch what _getFieldNames returned.
                List<String> fields = new ArrayList<String>(ds._getFieldNames());
                log.debug("Found " + fields.size() + " fields in the inherited datasource!");
                /* Also include the dynamically added audit fields, which are not
                 * among the audited DataSource's own fields, and keep their
                 * definitions by name.
                 */
                Map<String, Map> addedFields = new HashMap<String, Map>();
                // Only entries that are Maps with a String name are used. With duplicate names the
                // later definition wins, but the name is appended only once.
                List addedAuditFieldsList = ds.getListProperty("addedAuditFields");

                if (addedAuditFieldsList != null) {
                    for (Object addedField : addedAuditFieldsList) {
                        if (addedField instanceof Map) {
                            Object name = ((Map) addedField).get("name");
                            if (name != null && name instanceof String) {
                                addedFields.put((String)name, (Map)addedField);
                                //need to add as well these fields to the list
                                //so they become part of the auditDS
                                if (!fields.contains(name)) {
                                    fields.add((String)name);
                                }
                            }
                        }
                    }
                }

                for (String name : fields) {
                    boolean needsChanges = false;
                    boolean isAddedField = false;
                    // A name the audited DataSource does not define must come from
                    // addedAuditFields. It is flagged so it is written even without other changes.
                    Map fieldMap = ds.getField(name);
                    if (fieldMap == null) {
                        fieldMap = addedFields.get(name);
                        isAddedField = true;
                    }

                    // Every key left in f is later written as an XML attribute, so these internal
                    // or structured keys are removed first.
                    DSField f = new DSField(fieldMap);
                    if (f.containsKey("validators")) {
                        f.remove("validators");
                    }

                    if (f.containsKey("__cachedType")) {
                        f.remove("__cachedType");
                    }

                    if (f.containsKey("typeExplicitlyDeclared")) {
                        f.remove("typeExplicitlyDeclared");
                    }

                    if (f.isPrimaryKey()) {
                        if (!f.getName().equals(AuditDSGenerator.getAuditRevisionFieldName(ds))) {
                            // remove the primaryKey property: the audit DataSource
                            // uses the revision field as its primary key
                            if (hasPrimaryKey) {
                                log.debug("Setting primaryKey to false on field " + name);

                                f.put("primaryKey", false);
                                f.remove("autoGenerated");
                                needsChanges = true;

                                // a former "sequence" key is stored as a plain integer
                                if ("sequence".equals(f.getType())) {
                                    log.debug("Changing field " + name +
                                            " type from sequence to integer.");
                                    f.put("type", "integer");
                                }
                            } else {
                                log.warn("Retaining primaryKey on field " + name +
                                        " as the Audit DataSource does not specify one!");
                            }
                        }
                    }


                    // Any field marked required in the audited DataSource is written with
                    // required=false.
                    if (f.isRequired()) {
                        needsChanges = true;
                        f.put("required", false);
                    }

                    // A field carrying an audit property that the audited DataSource reports as
                    // never audited is marked inapplicable in the audit DataSource.
                    if (f.containsKey("audit") && ds.isAuditNeverField(name)) {
                        needsChanges = true;
                        f.put("inapplicable", true);
                    }
                    
                    //only write this field in the auditDS if:
                    // * it needs changes because of properties set in the audited datasource
                    // or: 
                    // * it was added as dynamic audit field and therefore is not part
                    //   of the existing DS config.
                    if (!needsChanges && !isAddedField) continue;

                    if (needsChanges) log.info("Field " + name + " has overridden attributes." +
                            " Saving it to inheriting DataSource.");
                    sw.write("<field ");

                    // Each key except valueMap becomes an attribute through the value's toString;
                    // valueMap is written as a child element below.
                    for (Object key : f.keySet()) {
                        if (!"valueMap".equals(key)) {
                            String val = f.get(key).toString();
                            sw.write(key.toString());
                            sw.write("=\"");
                            sw.write(val);
                            sw.write("\" ");
                        }
                    }

                    if (f.containsKey("valueMap")) {
                        sw.write(">\n");
                        sw.write("<valueMap>\n");
                        // The valueMap is rebuilt from its string form: brackets are stripped and
                        // the rest is split on commas. For example, a list [a, b] yields the
                        // values "a" and " b", the leading space kept.
                        String mapValues = f.get("valueMap").toString();
                        mapValues = mapValues.replace("[", "").replace("]", "");
                        String[] values = mapValues.split(",");
                        for (String value : values) {
                            sw.write("<value>");
                            sw.write(value);
                            sw.write("</value>\n");
                        }
                        sw.write("</valueMap>\n");
                        sw.write("</field>\n");
                    } else {
                        // Fields without a valueMap are closed as self-closing elements.
                        sw.write(" />\n");
                    }
                }
                sw.write("</fields>\n");
                sw.write("</DataSource>");

                log.debug("Generating DataSource " + id + " from xml:");
                log.debug(sw.toString());

                ret = DataSource.fromXML(sw.toString(), dsRequest);
                ret._isAutoGeneratedAuditDS = true;
                // Holding the static map's lock means the table check and creation run one thread
                // at a time. IDs already recorded return at once.
                synchronized (ds2TableChecked) {
                if (ds2TableChecked.containsKey(id)) {
                    return ret;
                }
                BasicDataSource bds = ds;
                // With auto-create active, an existing queryable table or a successful
                // createStorage(false) records the ID. A failed creation returns the DataSource
                // unrecorded, so the next call tries again.
                if (bds.isAutoCreateAuditTableActive()) {
                    log.debug("Audit table should be autocreated for DataSource " + ds.getID());
                    if (ret.canQueryTable()) {
                        log.debug("Table for DataSource " + ds.getID() +
                                " already exists, skipping autocreate step");
                        ds2TableChecked.put(id, id);
                        return ret;
                    }
                    try {
                        log.debug("Creating audit table for DataSource " + ds.getName());
                        ret.createStorage(false);
                        ds2TableChecked.put(id, id);
                        log.debug("Audit table successfully created for DataSource " + ds.getName());
                        return ret;
                    } catch (Exception e1) {
                        log.debug("Error creating audit table for DataSource " + ds.getName());
                        return ret;
                    }
                } else {
                    // With auto-create off the ID is not recorded, and control falls through to
                    // return ret.
                    log.debug("Audit table should not be automatically created for DataSource " + ds.getID());
                }
                }
            } catch (Exception e) {
                // Failures while generating or parsing land here. ret is returned: null if fromXML
                // never completed, the parsed DataSource if the table step failed.
                log.error("Couldn't create audit DataSource " + id + " for the DataSource '" + ds2audit.get(id) + " Problem was:\n" + DataTools.getStackTrace(e));
            }
            return ret;
        } catch (Exception e) {
            // Failures while locating the audited DataSource, including a lookup result that is
            // not a BasicDataSource, end here with null.
            log.error("Couldn't create audit DataSource " + id + " for the DataSource '" + ds2audit.get(id) + " Problem was:\n" + DataTools.getStackTrace(e));
            return null;
        } finally {
            // Runs on every path, including the early returns. ds may still be null if the lookup
            // failed, and the temporary request is marked started before its resources are freed.
            DataSourceManager.free(ds);
            DataSource.popLoadFlags();
            if (freeDSRequest) {
                dsRequest.setRequestStarted(true);
                dsRequest.freeAllResources();
            }
        }
    }

    public static String getAuditRevisionFieldName(DataSource ds) {
        return getSpecialAuditFieldName("auditRevisionFieldName", DEFAULT_REVISION_FIELD_NAME, ds);
    }

    public static String getAuditChangedFieldsFieldName(DataSource ds) {
        return getSpecialAuditFieldName("auditChangedFieldsFieldName",
                DEFAULT_DIFF_FIELD_NAME, ds);
    }

    /**
     * Starts from the global audit.auditChangedFieldsFieldLength (default 255). The per-DataSource
     * value applies only when audit is true; for example, 1000 there gives 1000, and any Number is
     * truncated by intValue.
     */
    public static Integer getAuditChangedFieldsFieldLength(DataSource ds) {
        Integer result;
        BasicDataSource bds = (BasicDataSource)ds;
        result = config.getInteger("audit." + DIFF_FIELD_LENGTH_PROPERTY, 255);
        if (!Boolean.TRUE.equals(bds.getConfig().get("audit"))) {
            return result;
        }

        if (ds.getConfig().containsKey(DIFF_FIELD_LENGTH_PROPERTY)) {
            result = ((Number) ds.getConfig().get(DIFF_FIELD_LENGTH_PROPERTY)).intValue();
        }
        log.debug("getAuditChangedFieldsFieldLength() returns " + result);
        return result;
    }

    public static String getAuditTimestampFieldName(DataSource ds) {
        return getSpecialAuditFieldName("auditTimeStampFieldName",
                DEFAULT_TIMESTAMP_FIELD_NAME, ds);
    }

    public static String getAuditTypeFieldName(DataSource ds) {
        return getSpecialAuditFieldName("auditTypeFieldName", DEFAULT_TYPE_FIELD_NAME, ds);
    }

    public static String getAuditUserFieldName(DataSource ds) {
        return getSpecialAuditFieldName("auditUserFieldName", DEFAULT_USER_FIELD_NAME, ds);
    }

    /**
     * Shared by the field-name getters. The value is null when audit is not Boolean true. A
     * configured value replaces the default even when it is null or empty, and both give null; so
     * auditTypeFieldName set to "" drops the operation type field.
     */
    static String getSpecialAuditFieldName(String configName, String defaultValue, DataSource ds) {
        // The cast fails with ClassCastException for any DataSource that is not a BasicDataSource;
        // the other static getters cast the same way.
        BasicDataSource bds = (BasicDataSource)ds;
        if (!Boolean.TRUE.equals(bds.getConfig().get("audit"))) {
            return null;
        }

        String result = defaultValue;
        if (ds.getConfig().containsKey(configName)) {
            result = (String) ds.getConfig().get(configName);
        }

        if (result == null || result.length() < 1)
            return null;

        log.debug("getSpecialAuditFieldName() for " + configName + " returns " + result);
        return result;
    }

    public static String getAuditSchemaName(DataSource ds) {
        BasicDataSource bds = (BasicDataSource)ds;
        if (Boolean.TRUE.equals(bds.getConfig().get("audit"))) {
            String result = null;
            // An auditSchema key wins even with a null value; the audited schema is used only when
            // auditSchema is absent.
            if (ds.getConfig().containsKey("auditSchema")) {
                result = (String) ds.getConfig().get("auditSchema");
            } else if (ds.getConfig().containsKey("schema") &&
                    config.getBoolean("sql.audit.inheritSchema", true)) {
                result = (String) ds.getConfig().get("schema");
            }
            return result;
        } else {
            return null;
        }
    }

    public static String getAuditDSConstructor(DataSource ds) {
        BasicDataSource bds = (BasicDataSource)ds;
        if (Boolean.TRUE.equals(bds.getConfig().get("audit"))) {
            String result = null;
            // Without auditDSConstructor the result is null and no serverConstructor attribute is
            // written; "sql" is expanded to the SQL DataSource class name.
            if (ds.getConfig().containsKey("auditDSConstructor")) {
                result = (String) ds.getConfig().get("auditDSConstructor");
                if ("sql".equals(result)) {
                    result = "com.belvenix.sql.SQLDataSource";
                }
                log.debug("Using " + result + " for auditDSConstructor.");
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * The mapping is always stored, replacing any earlier one for this audit ID. The static
     * audited list only detects the same audited ID registered again, by this or any other
     * instance, and logs a warning.
     */
    public void addMapping(String auditDSID, String dsID) {
        ds2audit.put(auditDSID, dsID);
        if (!auditedDses.contains(dsID)) {
            auditedDses.add(dsID);
        } else {
            log.warn(dsID + " is already on the list of datasoruces for which we generate audit DataSources!");
        }
    }

    public boolean hasMappingFor(String auditDSID) {
        return ds2audit.containsKey(auditDSID);
    }

    /**
     * Returns the audited DataSource ID registered for the audit ID, or null when none was
     * registered.
     */
    public String getMappingFor(String auditDSID) {
        if (ds2audit.containsKey(auditDSID)) {
            return (String) ds2audit.get(auditDSID);
        }
        return null;
    }
    /**
     * Keys are audit DataSource IDs, values are audited DataSource IDs; it is wrapped as a
     * synchronized map.
     */
    private Map ds2audit = Collections.synchronizedMap(new HashMap());
    private static List<String> auditedDses = Collections.synchronizedList(new ArrayList());
    /**
     * Keys are audit IDs whose table was found or created; each value repeats its key.
     * getDataSource reads and writes it only while holding its lock.
     */
    public static Map ds2TableChecked = new HashMap();
    /**
     * Global config, read for the user foreign key default, the changed-fields length default and
     * the schema inheritance switch.
     */
    private static Config config = Config.getGlobal();
}
