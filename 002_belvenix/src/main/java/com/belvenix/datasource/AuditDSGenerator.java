package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to generate DynamicDSs which will be used to access the Audit data of a BasicDataSource
 */
public class AuditDSGenerator implements DynamicDSGenerator{

    /**
     * Default name for the revision field
     */
    public static String DEFAULT_REVISION_FIELD_NAME = "revision";
    /**
     * Default name for the timestamp field
     */
    public static String DEFAULT_TIMESTAMP_FIELD_NAME = "timestamp";
    /**
     * Default name for the type field
     */
    public static String DEFAULT_TYPE_FIELD_NAME = "type";
    /**
     * Default name for the user field
     */
    public static String DEFAULT_USER_FIELD_NAME = "user";
    /**
     * Datasource configuration flag ('autoCreateAuditTable') that controls whether the
     * datasource auditing table should be automatically created if it doesn't exist.
     */
    public static String DATASOURCE_AUTO_CREATE_AUDIT_TABLE_KEY = "autoCreateAuditTable";
    /**
     * Global configuration flag ('audit.autoCreateTables') that controls whether the
     * datasource auditing table should be automatically created if it doesn't exist.
     */
    public static String GLOBAL_AUTO_CREATE_AUDIT_TABLE_KEY = "audit.autoCreateTables";
    
    /**
     * @see com.belvenix.datasource.DynamicDSGenerator
     */
    public DataSource getDataSource(String id, DSRequest dsRequest) {
        // Only IDs registered through addMapping are handled here; any other ID gets null, meaning
        // this generator does not supply that DataSource.
        if (ds2audit.containsKey(id)) {
            log.debug(id + " is an audit DataSource, processing");
        } else {
            return null;
        }
        try {
            // The source DataSource must be a BasicDataSource. On the normal paths it is handed
            // back through DataSourceManager.free before a result is returned.
            DataSource ds = DataSourceManager.getDataSource((String)ds2audit.get(id));
            DataSource ret = ((BasicDataSource)ds).getAuditDataSource();
            // An audit DataSource already supplied by the source DataSource is returned as is, and
            // nothing is generated.
            if (ret != null) {
                DataSourceManager.free(ds);
                return ret;
            }
            try {
                // Builds an XML definition that inherits every field of the source DataSource and
                // adds the audit fields. Each getAudit*FieldName returns null when auditing is off
                // or the configured name is empty, and that field is then left out. With
                // audit="true" and no overrides, the added fields are revision, type, timestamp
                // and user.
                StringWriter sw =new StringWriter();
                sw.write("<DataSource serverType=\"sql\" ID=\"");
                sw.write(id);
                sw.write("\" inheritsFrom=\"");
                sw.write(ds.getID());
                sw.write("\">\n");
                sw.write("<fields>\n");
                // The revision field is written as a sequence primary key, so each stored change
                // gets its own row.
                String tmp = getAuditRevisionFieldName(ds);
                if (tmp != null) {
                    sw.write("<field name=\""); 
                    sw.write(tmp);
                    sw.write("\"    type=\"sequence\" primaryKey=\"true\"/>\n");
                }
                tmp = getAuditTypeFieldName(ds);
                if (tmp != null) {
                    sw.write("<field name=\""); 
                    sw.write(tmp);
                    // The type field records which operation produced the audit row: add, remove
                    // or update.
                    sw.write("\"    type=\"enum\">\n"); 
                    sw.write("<valueMap>\n"); 
                    sw.write("\t<value>add</value>"); 
                    sw.write("\t<value>remove</value>");
                    sw.write("\t<value>update</value>");
                    sw.write("</valueMap>\n"); 
                    sw.write("</field>\n");
                }
                tmp = getAuditTimestampFieldName(ds);
                if (tmp != null) {
                    sw.write("<field name=\""); 
                    sw.write(tmp);
                    sw.write("\"    type=\"creatorTimestamp\"/>\n");                    
                }
                tmp = getAuditUserFieldName(ds);
                if (tmp != null) {
                    sw.write("<field name=\""); 
                    sw.write(tmp);
                    sw.write("\"    type=\"creator\"/>\n");                    
                }
                sw.write("</fields>\n");
                sw.write("</DataSource>");
                ret = DataSource.fromXML(sw.toString());
                log.debug("Generated DataSource " + id + " from xml:");
                log.debug(sw.toString());
                // Inherited fields are adjusted for an audit table, which holds many rows for one
                // source record.
                List<String> fields = ret.getFieldNames();
                for (String name : fields) {
                    DSField f = ret.getField(name);
                    // Only fields with audit explicitly false are marked inapplicable; fields with
                    // no audit setting are kept as they are.
                    if (f.containsKey("audit") && !f.getBoolean("audit")) {
                        f.put("inapplicable", true);
                    }
                    if (f.isPrimaryKey() && !f.getName().equals(getAuditRevisionFieldName(ds))) {
                        f.put("primaryKey", false);
                        if ("sequence".equals(f.getType())) {
                            f.put("type", "integer");
                        }
                    }
                    // Required is cleared on every field, so no inherited required rule applies to
                    // audit rows.
                    if (f.isRequired()){
                        f.put("required", false);
                    }
                }
                // ds2TableChecked is static, so this check runs once per audit DataSource ID
                // across all instances. The ID is recorded even when creation is not wanted or
                // fails, so creation is not retried.
                synchronized (ds2TableChecked) {
                if (!ds2TableChecked.containsKey(id)) {
                    boolean shouldCreateAuditTable = false;
                    
                    /*
                     * Check the global config flag to see if autocreate should be
                     * turned on or off.
                     */
                    String auditAutoCreate = (String)Config.getProperty(GLOBAL_AUTO_CREATE_AUDIT_TABLE_KEY);
                    // The global flag wins: when it is "true" the table is created whatever the
                    // DataSource says. Otherwise the DataSource config needs both audit and
                    // autoCreateAuditTable equal to the string "true". This is the same rule as
                    // isAutoCreateAuditTableActive, so the two must be changed together.
                    if (auditAutoCreate != null && "true".equals(auditAutoCreate)) {
                        shouldCreateAuditTable = true;
                    }
                    /*
                     * Otherwise, check the datasource configuration to see if autoCreate
                     * for auditing should be turned on or off.
                     */
                    else if (ds.getConfig().containsKey("audit") && "true".equals(ds.getConfig().get("audit")) 
                            && ds.getConfig().containsKey(DATASOURCE_AUTO_CREATE_AUDIT_TABLE_KEY) && "true".equals(ds.getConfig().get(DATASOURCE_AUTO_CREATE_AUDIT_TABLE_KEY))) {
                        shouldCreateAuditTable = true;
                    }
                    
                    if (shouldCreateAuditTable) {
                        log.debug("Audit table should be autocreated for DataSource " + ds.getID());
                        try {
                            log.debug("Creating audit table for DataSource " + ds.getName());
                            // A failure here is only logged as a warning, and the audit DataSource
                            // is still returned.
                            ret.createStorage(false);
                            log.debug("Audit table successfully created for DataSource " + ds.getName());
                        } catch (Exception e1) {
                            log.warn("Error creating audit table for DataSource " + ds.getName());
                        }
                    } else {
                        log.debug("Audit table should not be automatically created for DataSource " + ds.getID());
                    }
                    ds2TableChecked.put(id, id);
                } else {
                    log.debug("Audit table creation already checked for DataSource " + ds.getID());
                }
                }
            } catch (Exception e ) {
                // After this, ret is null if fromXML did not complete. If the failure came later,
                // ret is the DataSource as far as it had been adjusted.
                log.error("Couldn't create audit DataSource "+id +" for the DataSource '"+ds2audit.get(id) + " Problem was:\n" + DataTools.getStackTrace(e));
            }
            
            DataSourceManager.free(ds);
            
            return ret;
        }catch (Exception e ){
            // Failures in the lookup or the cast land here, and null is returned.
            log.error("Couldn't create audit DataSource "+id +" for the DataSource '"+ds2audit.get(id) + " Problem was:\n" + DataTools.getStackTrace(e));
        }
            
        return null;
    }

    /**
     * get the name of the Revision field for a DataSource
     * @param ds DataSource - for which we're writing audit info
     * @return name of the field or null if auditing is turned off
     */
    public static String getAuditRevisionFieldName(DataSource ds) {
        // Returns null unless the config value of audit is exactly the string "true". An
        // auditRevisionFieldName override replaces the default, and an empty override returns
        // null. For example, auditRevisionFieldName="" drops the revision field from the generated
        // audit DataSource.
        BasicDataSource bds = (BasicDataSource)ds;
        if (!bds.getConfig().containsKey("audit") || !"true".equals(bds.getConfig().get("audit")) ) {
            return null;
        }
        String result = DEFAULT_REVISION_FIELD_NAME;
        if (ds.getConfig().containsKey("auditRevisionFieldName")) {
            result = (String)ds.getConfig().get("auditRevisionFieldName");
        }
        if (result.length() < 1) {
            return null;
        }
        return result;            
    }

    /**
     * get the name of the timestamp field for a DataSource
     * @param ds DataSource - for which we're writing audit info
     * @return name of the field or null if auditing is turned off
     */
    public static String getAuditTimestampFieldName(DataSource ds) {
        // Same rule as the revision name, but the override key is auditTimeStampFieldName, with a
        // capital S.
        BasicDataSource bds = (BasicDataSource)ds;
        if (!bds.getConfig().containsKey("audit") || !"true".equals(bds.getConfig().get("audit")) ) {
            return null;
        }
        String result = DEFAULT_TIMESTAMP_FIELD_NAME;
        if (ds.getConfig().containsKey("auditTimeStampFieldName")) {
            result = (String)ds.getConfig().get("auditTimeStampFieldName");
        }
        if (result.length() < 1) {
            return null;
        }
        return result;            
    }

    /**
     * get the name of the user field for a DataSource
     * @param ds DataSource - for which we're writing audit info
     * @return name of the field or null if auditing is turned off
     */
    public static String getAuditUserFieldName(DataSource ds) {
        // Same rule as the revision name, using the auditUserFieldName override.
        BasicDataSource bds = (BasicDataSource)ds;
        if (!bds.getConfig().containsKey("audit") || !"true".equals(bds.getConfig().get("audit")) ) {
            return null;
        }
        String result = DEFAULT_USER_FIELD_NAME;
        if (ds.getConfig().containsKey("auditUserFieldName")) {
            result = (String)ds.getConfig().get("auditUserFieldName");
        }
        if (result.length() < 1) {
            return null;
        }
        return result;            
    }

    /**
     * get the name of the type field for a DataSource
     * @param ds DataSource - for which we're writing audit info
     * @return name of the field or null if auditing is turned off
     */
    public static String getAuditTypeFieldName(DataSource ds) {        
        // Same rule as the revision name, using the auditTypeFieldName override.
        BasicDataSource bds = (BasicDataSource)ds;
        if (!bds.getConfig().containsKey("audit") || !"true".equals(bds.getConfig().get("audit")) ) {
            return null;
        }
        String result = DEFAULT_TYPE_FIELD_NAME;
        if (ds.getConfig().containsKey("auditTypeFieldName")) {
            result = (String)ds.getConfig().get("auditTypeFieldName");
        }
        if (result.length() < 1) {
            return null;
        }
        return result;            
    }

    /**
     * Makes getDataSource answer for auditDSID by generating from dsID. Mapping the same auditDSID
     * again replaces the earlier dsID.
     */
    public void addMapping(String auditDSID, String dsID) {        
        ds2audit.put(auditDSID, dsID);
    }
    
    /**
     * Return <code>true<code> if the the Audit table should be automatically created if 
     * it doesn't exist. Otherwise, return <code>false<code>;
     * 
     * This method checks both the global datasource configuration to see if
     * autoCreate for auditing is globally turned on or off and the datasource configuration.
     * The global configuration flag ({@link #GLOBAL_AUTO_CREATE_AUDIT_TABLE_KEY}) takes priority;
     * if it's turned on, the datasource configuration flag ({@link #DATASOURCE_AUTO_CREATE_AUDIT_TABLE_KEY})
     * is ignored.
     * 
     * @param ds The DataSource for which Audit is being turned on or off.
     * @return <code>true<code> if the the Audit table should be automatically created if 
     * it doesn't exist. Otherwise, <code>false<code>;
     */
    public boolean isAutoCreateAuditTableActive(DataSource ds) {
        /*
         * Check the global config flag to see if autocreate should be
         * turned on or off.
         */
        String auditAutoCreate = (String)Config.getProperty(GLOBAL_AUTO_CREATE_AUDIT_TABLE_KEY);
        if (auditAutoCreate != null && "true".equals(auditAutoCreate)) {
            return true;
        }
        /*
         * Otherwise, check the datasource configuration to see if autoCreate
         * for auditing should be turned on or off.
         */
        else if (ds.getConfig().containsKey("audit") && "true".equals(ds.getConfig().get("audit")) 
                && ds.getConfig().containsKey(DATASOURCE_AUTO_CREATE_AUDIT_TABLE_KEY) && "true".equals(ds.getConfig().get(DATASOURCE_AUTO_CREATE_AUDIT_TABLE_KEY))) {
            return true;
        }
        return false;
    }

    /**
     * ds2audit belongs to each instance and is synchronized, while ds2TableChecked is static and
     * shared by all instances.
     */
    private Map ds2audit = Collections.synchronizedMap(new HashMap());
    private static Map ds2TableChecked = new HashMap();
    private static Logger log = new Logger(AuditDSGenerator.class.getName());
    private Config config = Config.getGlobal();
}
