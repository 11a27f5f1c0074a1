/*
 * Builds the ANSI JOIN text of a SQL statement from a request's include-from definitions.
 * getSQLString walks each include-from entry and its chain of target include-froms, finds a
 * Relation for each link and passes it to buildExpression. buildExpression emits " [LEFT OUTER]
 * JOIN table [alias] ON from = to AND ..." and then follows the relation's own next-relation
 * chain. The joinedDataSources list is reset at the start of each getSQLString call and shared by
 * every buildExpression call in it, so each target data source and alias pair is joined at most
 * once per call.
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

public class SQLAnsiJoinClause extends Base {

	private static Logger log = new Logger(SQLAnsiJoinClause.class.getName());

	/**
	 * Only the first element is read, to get the SQL driver, so it must be a non-empty list headed
	 * by a SQLDataSource whenever there are include-froms.
	 */
	List dataSources=null;
	boolean keepUndeclaredFields = false;
	private boolean qualifyColumnNames = true;

	/**
	 * Never null after construction: a request with no include-from list gets an empty one, so
	 * isEmpty and size report zero.
	 */
	private List includeFrom = null;
    private DSRequest dsRequest;

	public SQLAnsiJoinClause(DSRequest dsRequest, SQLDataSource ds) throws Exception {
		this (dsRequest, ds, false);
	}

	public SQLAnsiJoinClause(DSRequest dsRequest, SQLDataSource ds, boolean qualifyColumnNames) throws Exception {
		this (dsRequest, DataTools.makeList(ds), qualifyColumnNames);
	}

	public SQLAnsiJoinClause(DSRequest dsRequest, List dataSources) throws Exception {
		this (dsRequest, dataSources, false);
	}

	public SQLAnsiJoinClause(DSRequest dsRequest, List dataSources, 
								boolean qualifyColumnNames) throws Exception {
		this.qualifyColumnNames = qualifyColumnNames;
        this.dataSources = dataSources;
		includeFrom = dsRequest.getIncludeFrom();
        if (includeFrom == null) {
            includeFrom = new ArrayList();
        }
		this.dsRequest = dsRequest;
	}

	public boolean isEmpty() {
		return (includeFrom.size() == 0);
	}

	public int size() {
		return includeFrom.size();
	}

	/**
	 * Keys of tables already joined in the current getSQLString call, shaped "dsName" or
	 * "dsName*alias"; buildExpression depends on getSQLString having reset it first.
	 */
	List joinedDataSources;

	/**
	 * Returns "" when there are no include-froms; entries in error or backed by a non-SQL data
	 * source add nothing.
	 */
	public String getSQLString() throws Exception { 
		if (isEmpty()) return "";

		// reset for this string conversion
		joinedDataSources = new ArrayList();

		// used to get the driver from
		SQLDataSource ds = (SQLDataSource) dataSources.get(0);

		String clause = "";
        for (Iterator i = includeFrom.iterator(); i.hasNext();) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition) i.next();
            
            if (incFrom.isInError()) continue;
            if (!(incFrom.getDataSource() instanceof SQLDataSource)) continue;
           
            // In a non-summary request, an entry whose field carries includeSummaryFunction is
            // left out of the join; in a summary request every entry is joined.
            if (dsRequest.isSummary() || !(incFrom.getThisField() != null &&
                                         incFrom.getThisField().getProperty("includeSummaryFunction") != null)) {
                // non-summarized
                Relation r = incFrom.getRelation();
                if (r != null) {
                    String exp = buildExpression(incFrom, r, ds.getDriver());
                    if (exp != null && !"".equals(exp))
                        clause += exp; 
                }

                // related via other DataSource
                IncludeFromDefinition target = incFrom.getTargetIncludeFrom();
                // When a target link has no relation of its own, one is looked up from the current
                // link's data source to the target's, using the current field's includeVia when it
                // has one.
                while(target != null) {
                    DataSource rds = target.getDataSource();
                    r = target.getRelation();
                    if (r == null) {
                        String includeVia = null;
                        DSField thisField = incFrom.getThisField();
                        if (thisField != null) includeVia = thisField.getProperty("includeVia");
                        r = incFrom.getDataSource().getRelation(rds, includeVia);
                    }
                    if (r != null) {
                        String exp = buildExpression(target, r, ds.getDriver());
                        if (exp != null && !"".equals(exp))
                            clause += exp;
                    }
                    // Advancing here makes the next fallback lookup relative to this target rather
                    // than the first entry.
                    incFrom = target;
                    target = incFrom.getTargetIncludeFrom(); 
                } // while target
            } // included
        } // for includeFrom

		return clause;
	}

    /**
     * Returns "" when the table is already joined and no next relation adds anything.
     */
    private String buildExpression(IncludeFromDefinition incFrom, Relation r, SQLDriver driver) throws Exception{
        String toTable = null;
        String overrideTableName = null;
        StringBuffer joinClause = new StringBuffer();
        
        String aliasTo = r.getToAlias();
        String joinedDSKey = r.getToDataSource().getName();
        // For example, data source "orders" with alias "o" gives "orders*o", so the same table
        // joined under two aliases produces two joins.
        joinedDSKey += aliasTo != null ? "*"+aliasTo : "";
        if (!joinedDataSources.contains(joinedDSKey)) {
            SQLDataSource relatedDS = (SQLDataSource)r.getToDataSource();
            String joinTable = relatedDS.getTable().getNameQuotedIfNecessary(relatedDS);
            toTable = joinTable;
            
            // alias for the joined table
            if (aliasTo != null) {
                // With an alias, the ON operands use the alias, and the JOIN text becomes "table
                // alias".
                toTable = aliasTo;
                joinTable += " "+toTable;
            }

            // support external foreignKey
            relatedDS = (SQLDataSource)r.getFromDataSource();
            String fromTable = relatedDS.getTable().getNameQuotedIfNecessary(relatedDS);
            String aliasFrom = r.getFromAlias();
            // The from side is written with its alias when present, otherwise with its quoted
            // table name.
            if(aliasFrom != null) {
                fromTable = aliasFrom; 
            }
            // join type 1 is a left outer join
            if (r.getJoinType() == 1) {
                joinClause.append(" LEFT OUTER");
            }
            joinClause.append(" JOIN ");
            joinClause.append(joinTable);
            joinClause.append(" ON ");

            // e.g. " JOIN JoinTest ON User.ID = JoinTest.ID"

            List<DSField> fromFields = r.getFromFields();
            List<DSField> toFields = r.getToFields();
            // Fields are paired by index, so unequal counts would leave columns unmatched; this
            // throws instead.
            if (toFields.size() != fromFields.size())
                throw new Exception("Cannot join DataSources " +
                        r.getFromDataSource().getName() + " and " +
                        r.getToDataSource().getName() +
                        " - are your foreignKey definitions correct?");
            int joinedFields=0;
            for (int i = 0; i < fromFields.size(); i++) {
                String to = getColumnNameForField(toFields.get(i));
                String from = getColumnNameForField(fromFields.get(i));
                String escapedTo = driver.escapeColumnName(to);
                escapedTo = toTable+"."+escapedTo;
                String escapedFrom = driver.escapeColumnName(from);
                escapedFrom = fromTable+"."+escapedFrom;
                // A custom expression replaces the whole table-qualified operand, not only the
                // column name.
                if (fromFields.get(i).get("customSelectExpression") != null || fromFields.get(i).get("customSQLExpression") != null) {
                    escapedFrom = getCustomSelectExpression(fromFields.get(i));
                }
                if (toFields.get(i).get("customSelectExpression") != null || toFields.get(i).get("customSQLExpression") != null) {
                    escapedTo = getCustomSelectExpression(toFields.get(i));
                }
                
                // Two field pairs give "A.x = B.x AND A.y = B.y".
                if (joinedFields > 0) {
                    joinClause.append(" AND ");
                }
                joinClause.append(escapedFrom+" = "+escapedTo);
                ++joinedFields;
            }
            // Marking the key after the ON list is written makes later relations to the same key
            // add no second join.
            joinedDataSources.add(joinedDSKey);
        }

        // related via other DataSource
        while (r.getNextRelation() != null) {
            r = r.getNextRelation();
            if (r.isValid()) {
                String exp = buildExpression(incFrom, r, driver);
                if (exp != null && !"".equals(exp))
                    joinClause.append(exp);
            }                
        }
        
        return joinClause.toString();
    }

    private String getColumnNameForField(DSField field) {
	    // The native column name wins over the field name when set.
	    if (field.getNativeName() != null ) return field.getNativeName();
		return field.getName();
	}

	/**
	 * customSelectExpression wins over customSQLExpression; it is evaluated with the request's
	 * standard Velocity context, and autoQuoteCustomExpressions defaults to true.
	 */
	private String getCustomSelectExpression(DSField field) throws Exception
	{
		// evaluate the expression with Velocity.  'customSQLExpression' is a legacy
		// synonym for the same value.
		 Map context = Velocity.getStandardContextMap(dsRequest);

		String expr = (String) field.get("customSelectExpression");
		if (expr == null) expr = (String) field.get("customSQLExpression");
		return Velocity.evaluateAsString(expr,
										 context,
										 "customSelectExpression",
                                         dsRequest.getDataSource(),
										 field.getBoolean("autoQuoteCustomExpressions", true));
	}

}
