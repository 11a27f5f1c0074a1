package com.belvenix.sql;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.IncludeFromDefinition;
import com.belvenix.datasource.Relation;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents an SQL <code>table_reference</code><br>
 * All or some of a list of joined Datasources, for use in a query via
 * <code>SELECT (select_clause) FROM (table_reference_list) WHERE...</code>
 */
public class SQLTableClause extends Base {
    private static Logger log = new Logger(SQLTableClause.class.getName());
    private List dataSources;
    private boolean isSubSelect = false;
    private DSRequest dsRequest;

    /**
     * Construct an <code>SQLTableClause</code> with a single
     * <code>SQLDataSource</code>
     * @param ds The data source to use for generating the table clause
     */
    public SQLTableClause(DSRequest req, SQLDataSource ds){
        this(req, DataTools.makeList(ds));
    }

    /**
     * Construct an <code>SQLTableClause</code> with a single or multiple joined
     * <code>SQLDataSource</code>s
     * @param dataSources	A list of data sources to use
     */
    public SQLTableClause(DSRequest req, List dataSources){
        this.dataSources = dataSources;
        this.dsRequest = req;
    }

    /**
     * Generates the SQL clause <code>table_reference</code>
     * @return The clause
     */
    public String getSQLString() throws Exception
    {
        if (dataSources == null) {
            log.debug("No datasources, can't generate table clause");
            return "";
        }
        
        StringBuffer buf = new StringBuffer();
        // Keys are data source names, plus "*alias" for aliased includes, so the same table can
        // appear once per alias. Values are an SQLDataSource for primary sources or a map with
        // "ds" and "alias" keys.
        Map allDataSources = new HashMap();   // Map of ds name (plus "*alias") -> SQLDataSource or map of ds/alias
        
        for (Iterator i = dataSources.iterator(); i.hasNext();) {
            SQLDataSource ds = (SQLDataSource)i.next();
            // The first entry with a given name wins; later duplicates are skipped.
            if (!allDataSources.containsKey(ds.getName())) {
                allDataSources.put(ds.getName(), ds);
            }
            
            // for a modification operation only the primary data source is included
            if (DataSource.isModificationOperation(dsRequest.getOperationType())) break;
        }

        // for a modification operation, joined tables are left out of the FROM clause
        if(!DataSource.isModificationOperation(dsRequest.getOperationType())){

            
            // Search through join tables.
            Boolean useAnsiJoins = DataTools.asBooleanObject(dsRequest.getDataSource().getConfig().get("useAnsiJoins"));
            // if not specified on the DS, check the config setting
            if (useAnsiJoins == null) {
                useAnsiJoins = config.getBoolean("sql.useAnsiJoins", false);
            }

            // traditional join style lists every joined table here; subselects always use it
            if (isSubSelect || useAnsiJoins == null || !useAnsiJoins.booleanValue()) {
                for (Iterator i = dsRequest.getIncludeFrom().iterator(); i.hasNext();) {
                    IncludeFromDefinition incFrom = (IncludeFromDefinition)i.next();
                    if(incFrom.isInError() || !(incFrom.getDataSource() instanceof SQLDataSource)) {
                        continue;
                    }
                    // Summary-function includes are left out of a plain top-level select.
                    if(!dsRequest.isSummary() && !isSubSelect && incFrom.getThisField()!= null && incFrom.getThisField().getProperty("includeSummaryFunction") != null){
                        continue;
                    }
                    String alias = incFrom.getAlias(false);
                    String allDSKey = incFrom.getDataSourceName();
                    allDSKey += (alias != null ? "*" + alias : "");

                    if (!allDataSources.containsKey(allDSKey)) {
                        Map allDSMap = new HashMap();
                        allDSMap.put("ds", incFrom.getDataSource());
                        allDSMap.put("alias", alias);
                        allDataSources.put(allDSKey, allDSMap);
                    }

                    // if a relation on the includeFrom joins by way of a third DS, pull it in
                    addDataSourcesFromJoiningRelations(incFrom, allDataSources);
    
                    IncludeFromDefinition target = incFrom.getTargetIncludeFrom();
                    // when target includeFrom is used, we add that DS (and any relation DSes), then
                    // keep looking for a target until we don't find one
                    while(target != null && target.getDataSource() instanceof SQLDataSource){
                        alias = target.getAlias(false);
                        allDSKey = target.getDataSourceName();
                        allDSKey += (alias != null ? "*" + alias : "");
    
                        if (!allDataSources.containsKey(allDSKey)) {
                            Map allDSMap = new HashMap();
                            allDSMap.put("ds", target.getDataSource());
                            allDSMap.put("alias", alias);
                            allDataSources.put(allDSKey, allDSMap);
                        }
                        incFrom = target;
                        addDataSourcesFromJoiningRelations(incFrom, allDataSources);
                        target = incFrom.getTargetIncludeFrom();
                    }
                }
            }
        }

        //
        // Loop over all datasources
        //

        for (Iterator i = allDataSources.keySet().iterator(); i.hasNext();) {
            String key = (String)i.next();
            Object obj = allDataSources.get(key);
            SQLDataSource ds = null;
            String alias = null;
            if (obj instanceof SQLDataSource) {
                ds = (SQLDataSource)obj;
            } else {
                Map map = (Map)obj;
                ds = (SQLDataSource)map.get("ds");
                alias = (String)map.get("alias");
            }
            String schema = (String)ds.getConfig().get("schema");
            if (schema != null) {
                buf.append(schema);
                // The separator comes from each data source's own driver.
                buf.append(ds.getDriver().getQualifiedSchemaSeparator());
            }

            String tableName = ds.getTable().getNameQuotedIfNecessary(ds);
            buf.append(tableName);
            if (alias != null) {
                buf.append(" ");
                buf.append(alias);
            }
            if (i.hasNext()) buf.append(", ");
        }
        return buf.toString();
    }

    private void addDataSourcesFromJoiningRelations(IncludeFromDefinition incFrom, Map relatedDataSources){
        Relation r = incFrom.getRelation();
        // Follows the chain of relations; invalid links are skipped but the walk continues past
        // them.
        while (r != null){
            if (r.isValid()) {
                String alias = r.getToAlias();
                String allDSKey = r.getToDataSource().getName();
                allDSKey += (alias != null ? "*" + alias : "");

                if (!relatedDataSources.containsKey(allDSKey)) {
                    Map allDSMap = new HashMap();
                    allDSMap.put("ds", r.getToDataSource());
                    allDSMap.put("alias", alias);
                    relatedDataSources.put(allDSKey, allDSMap);
                }
            }
            r = r.getNextRelation();
        }
    }

    public void setIsSubSelect(boolean isSubSelect){
        this.isSubSelect = isSubSelect;
    }
}
