package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import org.apache.oro.text.perl.Perl5Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Presents several member dataSources as one. Each virtual field routes to exactly one member,
 * fetch and remove must resolve to a single member, and add inserts into every member that
 * receives values.
 */
public class VirtualDataSource extends DataSource {

    private static Logger log = new Logger(VirtualDataSource.class.getName());

    protected DataSource primaryDataSource;
    protected Map primaryConfig;

    protected Map dataSources;
    protected Map dsConfigs;
    protected Map joinDepends;
    protected Map fieldToDSMap;
    protected Map virtual2MemberMap;
    protected DataSource lastAccessedDS;
    /**
     * Virtual DataSource init
     */
    public void init(Map config, DSRequest dsRequest) throws Exception {
        super.init(config, dsRequest);
        dataSources = new HashMap();
        dsConfigs = new HashMap();
        fieldToDSMap = new HashMap();
        joinDepends = new HashMap();
        virtual2MemberMap = new HashMap();
        // The maps are created before initialize() because initialize() only adds to them.
        initialize();

    }
    
    /**
     * Reads the member dataSource configs from dsConfig and builds the
     * field, join and primary dataSource mappings.
     */
    protected void initialize() throws Exception {
        Map memberDSConfigs, memberDSConfig, joinOn, virtualFields;  // XML/Config objects
        DataSource memberDS, foreignDS;
        String key, memberFieldName, virtualFieldName, foreignDSName, foreignColName, depColName;
        Perl5Util regex;

        memberDSConfigs = (Map) dsConfig.get("sources");

        Iterator memberDSIter = memberDSConfigs.keySet().iterator();
        while (memberDSIter.hasNext()) {
            key = (String) memberDSIter.next();
            memberDSConfig = (Map) memberDSConfigs.get(key);
            // A member may already be registered because an earlier joinOn named it as a foreign
            // dataSource. Reusing that instance keeps the same object as the key in joinDepends
            // and fieldToDSMap.
            memberDS = (DataSource) dataSources.get(key);
            if (memberDS == null) {
                memberDS = DataSourceManager.getUnpooledDataSource(key);
            }
            dataSources.put(key, memberDS);
            dsConfigs.put(key, memberDSConfig);
            // isPrimary true (or the string "true") marks a primary. A second primary throws, and the
            // message names that second member's key.
            if ("true".equals(String.valueOf(memberDSConfig.get("isPrimary")))) {
                if (primaryConfig != null) {
                    throw new Exception("Multiple primary Datasources declared for virtual dataSource " + key);
                }
                primaryConfig = memberDSConfig;
                primaryDataSource = memberDS;
            }

            joinOn = (Map) memberDSConfig.get("joinOn");
            if (joinOn != null) { 

                regex = new Perl5Util();

                // Join keys are written as "dataSourceName.columnName",
                // e.g. "dataSOURCE1.foreignKey" = "thisDataSOURCE.primaryKey"

                Iterator joinOnIter = joinOn.keySet().iterator();
                while (joinOnIter.hasNext()) {
                    foreignColName = (String) joinOnIter.next();
                    depColName = (String) joinOn.get(foreignColName);

                    // Because \S+ is greedy, the split happens at the last dot, so "ds1.fk" gives
                    // ds1 and fk, and "a.b.c" gives a.b and c. The value is kept exactly as
                    // written and later used as the column name on this member.
                    regex.match("m/(\\S+)\\.(.+)/", foreignColName);
                    foreignDSName = regex.group(1);
                    foreignColName = regex.group(2);

                    foreignDS = (DataSource)dataSources.get(foreignDSName);
                    if (foreignDS == null) {
                        foreignDS = DataSourceManager.getUnpooledDataSource(foreignDSName);
                    }
                    dataSources.put(foreignDSName, foreignDS);
                    // The resulting shape is foreignDS -> foreign column -> dependent member ->
                    // {foreign column: dependent column}. For example, "ds1.fk" = "pk" on member
                    // ds2 gives ds1 -> fk -> ds2 -> {fk: pk}.
                    Map joinMap = (Map) joinDepends.get(foreignDS);
                    if (joinMap == null) {
                        joinMap = new HashMap();
                        joinDepends.put(foreignDS, joinMap);
                    }
                    Map joinCols = (Map) joinMap.get(foreignColName);
                    if (joinCols == null) {
                        joinCols = new HashMap();
                        joinMap.put(foreignColName, joinCols);
                    }
                    Map fieldMapping = new HashMap();
                    fieldMapping.put(foreignColName, depColName);
                    // A second joinOn entry from the same member for the same foreign column
                    // replaces the first.
                    joinCols.put(memberDS, fieldMapping);
                }
            }
            virtualFields = (Map) memberDSConfig.get("fields");
            if (virtualFields == null) {
                throw new Exception("In virtual DS config, no field list defined for member dataSource '" + key + "'");
            }

            Iterator virtualFieldIter = virtualFields.keySet().iterator();
            while (virtualFieldIter.hasNext()) {
                virtualFieldName = (String) virtualFieldIter.next();
                fieldList.add(virtualFieldName);
                // When two members declare the same virtual field, fieldToDSMap keeps the member
                // processed later, and fieldList holds the name twice.
                fieldToDSMap.put(virtualFieldName, memberDS);
                memberFieldName = (String) virtualFields.get(virtualFieldName);
                // "*" means the member field has the same name as the virtual field.
                if (memberFieldName.equals("*")) memberFieldName = virtualFieldName;
                // sanity check field exists, and was routed properly
                Object memberFieldDef = memberDS.getField(memberFieldName);
                if (memberFieldDef == null) {
                    throw new Exception("In virtual dataSource '" + getName() +
                            "', virtual field '" + virtualFieldName + "' maps to member field '" +
                            memberFieldName + "' from member dataSource '" + key +
                            "', but no such field exists in the member datasource");
                }
                virtual2MemberMap.put(virtualFieldName, memberFieldName);
            } // iterate over virtual fields for this mapping
        }
    }


    public BasicDataSource getDataSource(String name) {
        return (BasicDataSource)dataSources.get(name);
    }
    
    public BasicDataSource getPrimaryDataSource() {
        return (BasicDataSource)primaryDataSource;
    }
    /**
     * The definition, in its member, of the field the view takes from that member.
     */
    public DSField getField(String fieldName) {
        DataSource member = fieldToDSMap == null ? null : (DataSource) fieldToDSMap.get(fieldName);
        return member == null ? null : member.getField((String) virtual2MemberMap.get(fieldName));
    }

    /**
     * Nothing to validate here: each member validates its part of the values when it adds them.
     */
    public DSResponse validateDSRequest(DSRequest dsRequest) throws Exception {
        return null;
    }

    public List getPrimaryKeys() {
        // Always a new, empty list.
        return new ArrayList();
    }

    /**
     * Splitting of a query
     */

    // this will return a hash of hashes, where outer hash is keyed by dataSource,
    // and inner hash is a list of name/value pairs for each dataSource handled in this query
    protected Map splitQueryHash(Map toSplit) throws Exception {
        Map result = new HashMap();
        Map subsetFields = DataTools.mapIntersection(toSplit, virtual2MemberMap);
        Iterator fieldIter = subsetFields.keySet().iterator();
        String fieldName;
        DataSource targetDS;
        Map dsFields;
        while (fieldIter.hasNext()) {
            fieldName = (String) fieldIter.next();
            // Values are stored under the member field name that the virtual field maps to.
            targetDS = (DataSource) fieldToDSMap.get(fieldName);
            dsFields = (Map) result.get(targetDS);
            if (dsFields == null ) {
                dsFields = new HashMap();
                result.put(targetDS, dsFields);
            }
            String memberFieldName = (String) virtual2MemberMap.get(fieldName);
            dsFields.put(memberFieldName, subsetFields.get(fieldName));
            // joinMap is looked up by the member field name, the foreign column in joinOn. The
            // value is then copied to each dependent member under its column: {fk: 5} routed to
            // ds1 yields {ds1: {fk: 5}, ds2: {pk: 5}}.
            Map joinMap = (Map) joinDepends.get(targetDS);
            if (joinMap != null) {
                log.debug("datasource " + targetDS.getName() + " has join dependencies ");
                Map joinCols = (Map) joinMap.get(memberFieldName);
                if (joinCols != null) {
                    log.debug("processing joinCols for datasource: " + targetDS.getName());
                    Iterator depIter = joinCols.keySet().iterator();
                    while (depIter.hasNext()) {
                        DataSource depDataSource = (DataSource) depIter.next();
                        Map fieldMapping = (Map) joinCols.get(depDataSource);
                        String depColName = (String) fieldMapping.get(memberFieldName);
                        dsFields = (Map) result.get(depDataSource);
                        if (dsFields == null) {
                            dsFields = new HashMap();
                            result.put(depDataSource, dsFields);
                        }
                        dsFields.put(depColName, subsetFields.get(fieldName));
                    }
                }
            }
        }
        return result;
    }

    // merge a split object into an existing result object.
    // if the key isn't in the result yet, add it
    // if it is, and the corresponding value in the result is a list, append
    // else, make a list out of the current value and the new value
    protected void mergeQueryResult(Map result, Map split) {
        Iterator dsIter = split.keySet().iterator();
        while (dsIter.hasNext()) {
            DataSource ds = (DataSource) dsIter.next();
            Object dsValue = split.get(ds);
            // The first value for a member is stored as is. A second one turns it into a list, so
            // {A: m1} merged with {A: m2} gives {A: [m1, m2]}. A value that is already a List is
            // appended to in place.
            if (result.get(ds) == null) {
                result.put(ds, dsValue);
            } else {
                Object myValue = result.get(ds);
                if (myValue instanceof List) {
                    ((List) myValue).add(dsValue);
                } else {
                    List myNewValue = new ArrayList();
                    myNewValue.add(myValue);
                    myNewValue.add(dsValue);
                    result.put(ds, myNewValue);
                }
            }
        }
    }
             
    protected Map splitQuery(Object data) throws Exception {
        if (data == null) return null;
        Map result = new HashMap();
        // A string criterion cannot be split by field, so it goes whole to the primary dataSource.
        if (data instanceof String) {
            result.put(primaryDataSource, data);
        } else if (data instanceof Map) {
            Map filteredData = splitQueryHash((Map) data);
            Iterator keyIter = filteredData.keySet().iterator();
            while (keyIter.hasNext()) {
                Object key = keyIter.next();
                result.put(key, filteredData.get(key));
            }
        } else if (data instanceof List) {
            Iterator listIter = ((List) data).iterator();
            while (listIter.hasNext()) {
                // Each list element is split on its own, and the results are merged per member.
                Map mySplit = this.splitQuery(listIter.next());
                this.mergeQueryResult(result, mySplit);
            }
        } else {
            throw new Exception("type " + data.getClass().getName() + " not supported");
        }
        
        return result;
    }

    /**
     * Handle dataSource update operations
     */

    /**
     * The records of the primary member that match the criteria on its fields, each joined with
     * the record of every other member whose joinOn fields hold the same values; when the criteria
     * name fields of a member, records without a matching record of that member are left out.
     * The joined records are sorted and paged here.
     */
    public DSResponse executeFetch(DSRequest req) throws Exception {
        Map targets = splitQuery(req.getRawCriteria());
        if (targets == null) targets = new HashMap();
        // the members whose fields the criteria name: records they have no match for are left out
        java.util.Set named = new java.util.HashSet();
        Map criteria = req.getCriteria();
        for (Iterator i = criteria == null ? null : criteria.keySet().iterator(); i != null && i.hasNext();) {
            named.add(fieldToDSMap.get(i.next()));
        }
        List records = new ArrayList();
        Map memberIndexes = new HashMap();
        for (Iterator i = primaryDataSource.select(criteriaFor(targets, primaryDataSource)).iterator(); i.hasNext();) {
            Map row = (Map) i.next();
            Map joined = toVirtualRecord(primaryDataSource, row);
            for (Iterator m = new ArrayList(new java.util.LinkedHashSet(fieldToDSMap.values())).iterator(); m.hasNext() && joined != null;) {
                DataSource member = (DataSource) m.next();
                if (member == primaryDataSource) continue;
                Map joinFields = joinFields(member);
                Map index = (Map) memberIndexes.get(member);
                if (index == null) {
                    index = new HashMap();
                    for (Iterator r = member.select(criteriaFor(targets, member)).iterator(); r.hasNext();) {
                        Map memberRow = (Map) r.next();
                        index.put(joinKey(memberRow, joinFields.values()), memberRow);
                    }
                    memberIndexes.put(member, index);
                }
                Map match = (Map) index.get(joinKey(row, joinFields.keySet()));
                if (match != null) joined.putAll(toVirtualRecord(member, match));
                else if (named.contains(member)) joined = null;
            }
            if (joined != null) records.add(joined);
        }
        if (req.getSortByFields() != null && !req.getSortByFields().isEmpty()) {
            UnionDataSource.sortRecords(records, req.getSortByFields());
        }
        long total = records.size();
        int start = (int) Math.max(0, Math.min(req.getStartRow(), total));
        int end = req.getEndRow() < 0 ? (int) total : (int) Math.max(start, Math.min(req.getEndRow(), total));
        DSResponse result = new DSResponse(this);
        result.setData(new ArrayList(records.subList(start, end)));
        result.setStartRow(start);
        result.setEndRow(end);
        result.setTotalRows(total);
        return result;
    }

    private static Map criteriaFor(Map targets, DataSource member) {
        Object criteria = targets.get(member);
        return criteria instanceof Map ? (Map) criteria : new HashMap();
    }

    /**
     * The primary member's join fields mapped to the member's, from the joinOn of either.
     */
    protected Map joinFields(DataSource member) {
        Map result = new HashMap();
        Map primaryJoins = (Map) joinDepends.get(primaryDataSource);
        Map memberJoins = (Map) joinDepends.get(member);
        for (Iterator i = primaryJoins == null ? null : primaryJoins.entrySet().iterator(); i != null && i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            Map mapping = (Map) ((Map) entry.getValue()).get(member);
            if (mapping != null) result.put(entry.getKey(), mapping.get(entry.getKey()));
        }
        for (Iterator i = memberJoins == null ? null : memberJoins.entrySet().iterator(); i != null && i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            Map mapping = (Map) ((Map) entry.getValue()).get(primaryDataSource);
            if (mapping != null) result.put(mapping.get(entry.getKey()), entry.getKey());
        }
        return result;
    }

    private static String joinKey(Map row, java.util.Collection fields) {
        StringBuffer key = new StringBuffer();
        for (Iterator i = fields.iterator(); i.hasNext();) key.append(row.get(i.next())).append('\u0000');
        return key.toString();
    }

    /**
     * A member's record under the view's names of the fields that the view takes from it.
     */
    protected Map toVirtualRecord(DataSource member, Map row) {
        Map result = new java.util.LinkedHashMap();
        for (Iterator i = fieldList.iterator(); i.hasNext();) {
            String virtualName = (String) i.next();
            if (fieldToDSMap.get(virtualName) != member) continue;
            String memberName = (String) virtual2MemberMap.get(virtualName);
            if (row.containsKey(memberName)) result.put(virtualName, row.get(memberName));
        }
        return result;
    }

    public DSResponse executeRemove(DSRequest req) throws Exception {
        DSResponse result = new DSResponse(this);
        Map targets = splitQuery(req.getRawCriteria());
        if (targets == null) {
            throw new Exception("no constraints on virtual delete - ignoring");
        } else if (targets.size()==1) {
                DataSource target = (DataSource) DataTools.getSingle(targets);
                // Set before the delete, so getLastRow() and getLastPrimaryKeys() refer to this
                // member.
                lastAccessedDS = target;
                result.setAffectedRows(target.delete(targets.get(target)));
        } else {
            throw new Exception("virtual delete spans multiple dataSources - ignoring");
        }
        return result;
    }
    
    public DSResponse executeAdd(DSRequest req) throws Exception {
        DSResponse result = new DSResponse(this);
        long total = 0;
        Map targets = splitQuery(req.getRawValues());
        if (targets == null) {
            throw new Exception("No data passed in on virtual insert");
        } else {
            // Members are inserted in the map's iteration order. Afterwards lastAccessedDS is the
            // last member inserted.
            Iterator targetIter = targets.keySet().iterator();
            while (targetIter.hasNext()) {
                DataSource targetDS = (DataSource) targetIter.next();
                log.debug("calling insert on dataSource: " +
                              targetDS.getName() + " with args: " +
                              targets.get(targetDS).toString());
                // total is assigned, not added to, so the affected row count is the count from the
                // last member inserted.
                total = targetDS.insert(targets.get(targetDS));
                lastAccessedDS = targetDS;
            }
        }
        result.setAffectedRows(total);
        return result;
    }

    public DSResponse executeReplace(DSRequest req) throws Exception {
        throw new Exception("Operation 'replace' is not supported on virtual dataSources.");
    }
    
    public DSResponse executeUpdate(DSRequest req) throws Exception {
        throw new Exception("Operation 'update' is not supported on virtual dataSources.");
    }

    public void clearState() {
        lastAccessedDS = null;
    }

    public Map getLastRow() throws Exception {
        if (lastAccessedDS == null) {
            log.error("getLastRow() called before any update/replace/insert operations have been performed");
            return null;
        } else {
            return (Map) lastAccessedDS.getLastRow();
        }
    }

    public Map getLastPrimaryKeys() throws Exception {
        if (lastAccessedDS == null) {
            log.error("getLastPrimaryKeys() called before any update/replace/insert operations have been performed");
            return null;
        } else {
            return lastAccessedDS.getLastPrimaryKeys();
        }
    }

}
