/*
 * Builds the SQL condition that joins a request's data sources to the ones its includeFrom
 * definitions reach. Each SQL-backed definition contributes the join conditions of its Relation
 * and of every definition in its target chain, and all conditions are joined with AND. The
 * joinedDataSources list is rebuilt on each getSQLString call and lets each target table or alias
 * add its conditions only once. Columns are escaped by the first data source's SQLDriver and
 * qualified by table name or alias, unless a field carries a custom expression, which is evaluated
 * through Velocity.
 */
package com.belvenix.sql;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.IncludeFromDefinition;
import com.belvenix.datasource.Relation;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.velocity.Velocity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SQLJoinWhereClause extends Base {
    
    private static Logger log = new Logger(SQLJoinWhereClause.class.getName());
    
    List dataSources  = null;
    DSRequest dsRequest =null;
    boolean keepUndeclaredFields = false;
    private boolean qualifyColumnNames = true;
    private List includeFrom = null;
    private boolean isSubSelect = false;

    /**
     * A single data source is wrapped in a list, and column qualification defaults to false.
     */
    public SQLJoinWhereClause(DSRequest dsRequest,  SQLDataSource ds) throws Exception {
        this(dsRequest, ds, false);
    }
    public SQLJoinWhereClause(DSRequest dsRequest,  SQLDataSource ds, boolean qualifyColumnNames) throws Exception {
        this(dsRequest, DataTools.makeList(ds), qualifyColumnNames);
    }
    public SQLJoinWhereClause(DSRequest dsRequest,  List  dataSources) throws Exception {
        this(dsRequest, dataSources, false);
    }
    public SQLJoinWhereClause(DSRequest dsRequest,  List  dataSources, boolean qualifyColumnNames) throws Exception {
        this.qualifyColumnNames   = qualifyColumnNames;
        this.dataSources    = dataSources;
        this.dsRequest      = dsRequest;
        this.includeFrom    = dsRequest.getIncludeFrom();
        // An empty list is put in place of a null one, so isEmpty, size and getSQLString never see
        // null.
        if (this.includeFrom == null )
            includeFrom = new ArrayList();
    }

    public boolean isEmpty() {
        return includeFrom.size() == 0;
    }
    
    public int size() {
        return includeFrom.size();
    }
    
    /**
     * Keys are the target data source name, with "*" and the alias appended when there is one; the
     * list is created in getSQLString, and buildExpression relies on that.
     */
    List joinedDataSources;
    
    public String getSQLString() throws Exception {
        // With nothing to include, the result is "" and joinedDataSources is left untouched.
        if (isEmpty()) return "";

        joinedDataSources = new ArrayList();
        
        // The first data source must be an SQLDataSource, and its driver builds every condition,
        // including those for other tables.
        SQLDataSource firstDS = (SQLDataSource)dataSources.get(0);
        String clause = "";
        
        
        for (Iterator i = includeFrom.iterator(); i.hasNext();) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition)i.next();
            // Definitions in error and those whose data source is not SQL-backed add nothing.
            if (incFrom.isInError() || !(incFrom.getDataSource() instanceof SQLDataSource)) continue;

            // Outside summary requests and sub-selects, fields that carry includeSummaryFunction
            // are left out of the joins.
            if (!dsRequest.isSummary() && !isSubSelect) {
                if (incFrom.getThisField() != null && incFrom.getThisField().getProperty("includeSummaryFunction") != null) {
                    continue;
                }
            }

            Relation relation = incFrom.getRelation();
           
            if (relation != null) {
                String expression = buildExpression(incFrom, relation, firstDS.getDriver());
                if (expression != null && !"".equals(expression))  {
                    // Conditions are joined with AND, so "a" followed by "b" gives "a AND b";
                    // empty expressions add nothing.
                    if (clause.length() > 0) clause += " AND ";
                    clause += expression;
                }
            }

            IncludeFromDefinition target = incFrom.getTargetIncludeFrom();
            
            while (target != null) {
                
                DataSource rds = target.getDataSource();
                relation = target.getRelation();
                // A chain step without its own relation gets one derived from the current
                // definition's data source to the target's, steered by the current field's
                // includeVia property when present.
                if (relation == null) {
                    DSField thisField = incFrom.getThisField();
                    String includeVia = null;
                    if (thisField != null) {
                        includeVia = thisField.getProperty("includeVia");
                    }
                    relation = incFrom.getDataSource().getRelation(rds, includeVia);     
                }

                if (relation != null) {
                    String expression = buildExpression(target, relation, firstDS.getDriver());
                    if (expression != null && !"".equals(expression)) {
                        if (clause.length() > 0) clause += " AND ";
                        clause += expression;
                    }
                }
                // Moving along the chain makes the target the current definition, so the next
                // relation and includeVia are taken from it.
                incFrom = target;
                target = incFrom.getTargetIncludeFrom();
            }
        }

        return clause;
    }

    private String buildExpression(IncludeFromDefinition incFrom, Relation relation, SQLDriver driver) throws Exception {
        String overrideTableName = null;
        StringBuffer joinClause = new StringBuffer();
          
        List fromFields = relation.getFromFields();
        List toFields   = relation.getToFields();
  
        // From and to fields pair up by position, so the two lists must be the same length.
        if (toFields.size() != fromFields.size()) {
            throw new Exception("Cannot join DataSources " +
                                relation.getFromDataSource().getName() + " and " +
                                relation.getToDataSource().getName() +
                                " - are your foreignKey definitions correct?");  
        }
        
        String toAlias = relation.getToAlias();
        // For example, data source "employee" joined as alias "mgr" gives the key "employee*mgr",
        // and without an alias just "employee".
        String joinedDSKey = relation.getToDataSource().getName();
        joinedDSKey += (toAlias != null ? ("*" + toAlias) : "");

        // An already-joined key adds no conditions here, but its chained relations below are still
        // followed.
        if (!joinedDataSources.contains(joinedDSKey)) {
            SQLDataSource  relatedDS = (SQLDataSource)relation.getToDataSource();
            String toTable = relatedDS.getTable().getNameQuotedIfNecessary(relatedDS);
            // When an alias is set, it replaces the table name as the column qualifier, on either
            // side.
            if (toAlias != null) toTable = toAlias;

            relatedDS = (SQLDataSource)relation.getFromDataSource();
            String fromTable = relatedDS.getTable().getNameQuotedIfNecessary(relatedDS);
            
            String fromAlias = relation.getFromAlias();
            if (fromAlias != null) 
                fromTable = fromAlias;

            // For example, from field "deptId" on orders and to field "id" on dept give "dept.id"
            // and "orders.deptId" (escaped by the driver), which go to generateJoinClause with the
            // relation.
            for (int i = 0; i < fromFields.size(); i++) {
                String to = getColumnNameForField((DSField)toFields.get(i));
                String from = getColumnNameForField((DSField)fromFields.get(i));

                String escapedTo = driver.escapeColumnName(to);
                escapedTo = toTable + "." + escapedTo;
                String escapedFrom = driver.escapeColumnName(from);
                escapedFrom = fromTable + "." + escapedFrom;
                
                // A custom expression replaces the whole qualified column, with no table prefix
                // added.
                if ( ((DSField)fromFields.get(i)).get("customSelectExpression") != null ||
                     ((DSField)fromFields.get(i)).get("customSQLExpression") != null ) {
                    escapedFrom = getCustomSelectExpression((DSField)fromFields.get(i));
                }

                if ( ((DSField)toFields.get(i)).get("customSelectExpression") != null ||
                     ((DSField)toFields.get(i)).get("customSQLExpression") != null ) {
                    escapedTo = getCustomSelectExpression((DSField)toFields.get(i));
                }

                if (joinClause.length() > 0) joinClause.append(" AND ");
                joinClause.append(driver.generateJoinClause(escapedTo,
                                                            escapedFrom,
                                                            relation));
            }
            joinedDataSources.add(joinedDSKey);
        }
        
        // Each valid chained relation is built recursively with the same include definition, and
        // its conditions are appended with AND; invalid ones are skipped.
        while (relation.getNextRelation() != null) {
            relation = relation.getNextRelation();
            if (!relation.isValid()) continue;
            String expression = buildExpression(incFrom, relation, driver);
            if (expression != null && !"".equals(expression)) {
                if (joinClause.length() > 0) joinClause.append(" AND ");
                joinClause.append(expression);
            }
        }
        
        return joinClause.toString();
    }
    
    /**
     * The native column name wins over the field name when set.
     */
    private String getColumnNameForField(DSField field) {
        if (field.getNativeName() != null) {
            return field.getNativeName();
        } else {
            return field.getName();
        }
    }
    
    /**
     * Takes effect only if set before getSQLString, where it stops fields with summary functions
     * from being filtered out.
     */
    public void setIsSubSelect(boolean isSubSelect) {
        this.isSubSelect = isSubSelect;
    }

    /**
     * customSelectExpression takes priority over customSQLExpression, and it is evaluated with the
     * request's standard Velocity context; quoting is on unless autoQuoteCustomExpressions is
     * false.
     */
    private String getCustomSelectExpression(DSField field) throws Exception {
        Map context = Velocity.getStandardContextMap(this.dsRequest);

        String expr = (String) field.get("customSelectExpression");
        if (expr == null) expr = (String) field.get("customSQLExpression");
        
        return Velocity.evaluateAsString(expr,
                                         context,
                                         "customSelectExpression",
                                         this.dsRequest.getDataSource(),
                                            field.getBoolean("autoQuoteCustomExpressions", true));
    }
}
