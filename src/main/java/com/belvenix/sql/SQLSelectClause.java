/*
 * Builds the column list of a SQL SELECT for one or more data sources. It uses a sorted
 * field-to-column table, which the constructors narrow to the group-by fields or the output
 * columns. getSQLString walks that table and drops fields that come from another data source, use
 * custom SQL, name their own table on a plain fetch, or are inapplicable. It renders each
 * remaining field through the driver's output transform, or as a relatedCount sub-select or a
 * Velocity custom expression, then appends includeFrom joined columns. While doing so it records a
 * GROUP BY column list, so getGroupByString and isGroupBy only reflect an earlier getSQLString
 * call. A non-empty table also reads the request, so it needs a constructor that takes a
 * DSRequest.
 */
package com.belvenix.sql;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.IncludeFromDefinition;
import com.belvenix.velocity.Velocity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SQLSelectClause extends Base {

	private static com.belvenix.log.Logger log = new com.belvenix.log.Logger(SQLSelectClause.class.getName());
	
    /**
     * The first entry acts as the primary data source: its driver, table, operation bindings and
     * output columns supply the defaults.
     */
    private List dataSources;
    /**
     * Maps record field names to native column names; its key order is the order of the generated
     * select list.
     */
    private Map remapTable;
    /**
     * Filled only when there is more than one data source; with a single one it stays empty, so
     * every lookup falls back to the first data source's table.
     */
    private Map column2TableMap = new HashMap();
    private boolean qualifyColumnNames = true;
    /**
     * Field names listed here are exempt from the exclusion of fields flagged customSQL.
     */
    private List customValueFields = null;
    private DSRequest request;
    /**
     * Set only by getSQLString, and only when at least one rendered field appears in the request's
     * group-by list.
     */
    private String groupByString = null;

    /**
     * True when the first data source computed no output column list; the consolidated outputs
     * then no longer filter the columns.
     */
    private boolean ignoreOutputs = false;

	public SQLSelectClause(List dataSources) {
		this.dataSources = dataSources;
		this.remapTable = 
			com.belvenix.util.DataTools.getSortedMap(SQLDataSource.getField2ColumnMap(dataSources));
		
		// Only a join needs to find which table owns each column.
		if (dataSources.size() > 1)
			column2TableMap = SQLDataSource.getColumn2TableMap(dataSources);
	}

	public SQLSelectClause(SQLDataSource ds) { 
        this(com.belvenix.util.DataTools.makeList(ds));
    }

    public SQLSelectClause(DSRequest request, SQLDataSource ds,
						   boolean qualifyColumnNames) throws Exception {
		this(request, com.belvenix.util.DataTools.makeList(ds), qualifyColumnNames);
    }

    public SQLSelectClause(DSRequest request, List dataSources,
						   boolean qualifyColumnNames) throws Exception {
		this(dataSources);
		this.request = request;

        List groupByColumns = request.getGroupByFields();
        if (groupByColumns != null && !groupByColumns.isEmpty()) {
			// Group-by fields take precedence over output columns, and ignoreOutputs stays false
			// on this path.
			this.remapTable = com.belvenix.util.DataTools.subsetMap(remapTable, groupByColumns, true);
        } else {
			DataSource ds = (DataSource)dataSources.get(0);
	        List outputColumns = ds.computeOutputColumns(request);
			// A null list means no narrowing, and it also disables the consolidated-output filter
			// later.
			ignoreOutputs = (outputColumns == null);
	        if (outputColumns != null) {
				this.remapTable = com.belvenix.util.DataTools.subsetMap(remapTable, outputColumns, true);
			}
        }
		this.qualifyColumnNames = qualifyColumnNames;
	}
	
    /**
     * The caller supplies the output columns here, so ignoreOutputs is never set by this
     * constructor.
     */
    public SQLSelectClause(DSRequest request, List outputColumns, 
    					   List dataSources, boolean qualifyColumnNames) {
		this(dataSources);
		this.request = request;
        List groupByColumns = request.getGroupByFields();
        if (groupByColumns != null && !groupByColumns.isEmpty()) {
			this.remapTable = com.belvenix.util.DataTools.subsetMap(remapTable, groupByColumns, true);
        } else if (outputColumns != null){
			this.remapTable = com.belvenix.util.DataTools.subsetMap(remapTable, outputColumns, true);
        }
		this.qualifyColumnNames = qualifyColumnNames;
	}
	
    public SQLSelectClause(DSRequest request, List outputColumns, 
    					   SQLDataSource ds, boolean qualifyColumnNames) {
		this(request, outputColumns,  com.belvenix.util.DataTools.makeList(ds), qualifyColumnNames);
	}
	

	public List getCustomValueFields() {
		return customValueFields;
	}

	public void setCustomValueFields(List fields) {
		customValueFields = fields;
	}

	public String toString(SQLDriver driver) throws Exception {
		return getSQLString(driver);
	}

    public String getSQLString() throws Exception {
        return getSQLString(((SQLDataSource)dataSources.get(0)).getDriver());
    }

	/**
	 * Returns the comma-separated select list and, as a side effect, may set groupByString for the
	 * caller to read afterwards.
	 */
	public String getSQLString(SQLDriver driver) throws Exception {
		
		// Without a mapping the clause degrades to selecting every column, so field-to-column
		// remapping and output transforms are not applied.
		if (remapTable == null || remapTable.size() == 0) {
			log.warning("SQLSelectClause is null or zero size, remap and conversions won't work!");
				 return "*";
		} else {

            String opType = request.getOperationType();
            String opId = request.getOperationId();
            DataSource ds = (DataSource)dataSources.get(0);
            Map opBinding = ds.getOperationBinding(opType, opId);
            // A group-by request, or one with no operation binding, always counts as a vanilla
            // fetch. A bound operation counts only if it overrides none of the seven SQL clauses.
            boolean vanillaFetch = false;
            if (opBinding != null && !request.isGroupBy()) {
                if (opBinding.get("customSQL") == null &&
                    opBinding.get("selectClause") == null &&
                    opBinding.get("tableClause") == null &&
                    opBinding.get("whereClause") == null &&
                    opBinding.get("groupClause") == null &&
                    opBinding.get("orderClause") == null &&
                    opBinding.get("valueClause") == null)
                {
                    vanillaFetch = true;
                }
            } else {
                vanillaFetch = true;
            }


			StringBuffer result = new StringBuffer();
            StringBuffer groupByResult = new StringBuffer();
			for (Iterator e = remapTable.keySet().iterator(); e.hasNext(); ) {
				String rsName = (String)e.next();
                // Group-by requests keep every mapped field; otherwise a field must be in the
                // consolidated outputs (when those apply) and must not be among the dropped
                // fields.
                if (request.isGroupBy() || ((ignoreOutputs || request.getConsolidatedOutputs() == null ||
                                      request.getConsolidatedOutputs().contains(rsName)) &&
                    ((request.getDroppedFields() == null) || !request.getDroppedFields().contains(rsName)))) {

						   String columnName = (String)remapTable.get(rsName);
						   // Strips any qualifier so the table lookup uses the bare column:
						   // "orders.total" becomes "total".
						   if (columnName != null && columnName.contains(".")) {
								columnName = columnName.substring(
														 columnName.lastIndexOf(".") + 1);
							}
						   String tableName = qualifyColumnNames ?
											   (String)column2TableMap.get(columnName) :
											   null;
						   // When qualifying and no owning table was found, the first data
						   // source's table is used if it is a SQL data source.
						   if (tableName == null) {
							   if (qualifyColumnNames) {
								    DataSource firstDS = (DataSource) dataSources.get(0);
									if (firstDS instanceof SQLDataSource ) {
										tableName =	((SQLDataSource)firstDS).getTable().getName();
									}
							   }
						   }
						   // Set when rsName matches an entry in customValueFields, so that a
						   // customSQL flag does not exclude the field.
						   boolean skipCustomSQLCheck = false;
						   if (customValueFields != null) {
							   for (Iterator i = customValueFields.iterator();
									i.hasNext(); ) {
									if (i.next().equals(rsName)) {
										skipCustomSQLCheck = true;
										break;
									}
							   }
						   }
						   boolean exclude = false;
                           DSField field = null;

                           // The first data source that declares the field decides, and the loop
                           // breaks there. If none declares it, field stays null and nothing is
                           // excluded.
                           for (int i = 0; i < dataSources.size(); i++) {
								ds = (DataSource)dataSources.get(i);
								field = ds.getField(rsName);
								if (field == null) continue;
								if (field.getIncludeFrom(request) != null) {
								    exclude = true;
							   } else if (!skipCustomSQLCheck &&
									field.getBoolean("customSQL")) {
								    exclude = true;
							   } else if (field.get("tableName") != null && vanillaFetch) {
                                   exclude = true;
                               } else if(field.isInapplicable()) {
								   exclude = true;
							   } else if (qualifyColumnNames) {
									if (field.get("tableName") != null) {
										 tableName = field.get("tableName").toString();
									}
							   }
							   break;
                           }

						   if (!exclude) {
							String functionName = null;
							Map<String, String> fieldFunctionMap = request.getFieldFunctions();
    						if (fieldFunctionMap != null && fieldFunctionMap.containsKey(rsName)) {
								functionName = fieldFunctionMap.get(rsName);
							}
							
							if (result.length() != 0) result.append(", ");

                            // The three branches are exclusive; only the plain output-transform
                            // branch also feeds the GROUP BY list.
                            if (field != null && "relatedCount".equals(field.getProperty("type")))
                                result.append(aggregationSubSelect(driver, columnName, rsName, tableName, field));
                            else if (field != null && (field.getProperty("customSelectExpression") != null || field.getProperty("customSQLExpression") != null))
                                result.append(customSQLExpression(field));
                            else {
                                result.append(driver.sqlOutTransform(columnName, rsName, tableName, functionName, field));
							
								// If the field is in a "group by", append it to the SQLSelectClause's groupby results
								List<String> groupByList = request.getGroupBy();
								if (groupByList != null && groupByList.contains(rsName)) {
								    if (groupByResult.length() != 0) groupByResult.append(", ");
								    // no alias (second arg) and no function name (fourth arg) in the group by list
									groupByResult.append(driver.sqlOutTransform(columnName, null, tableName, null));
								}
                            }
                        }
                } 
			} 
			
			// Joined fields are appended after this data source's own fields, into the same two
			// buffers.
			addSQLForJoinedFields(driver, result, groupByResult);

            // When nothing was grouped, groupByString keeps its previous value, which is null
            // unless an earlier call set it.
            if (groupByResult!= null && groupByResult.length() > 0) {
				groupByString =  groupByResult.toString();
			} 

			return result.toString();
		}
	}


    /**
     * Appends a column for each usable includeFrom definition on the request, either as a plain
     * transformed column or as an aggregating sub-select.
     */
    private void addSQLForJoinedFields(SQLDriver driver,
									   StringBuffer sbSelect,
									   StringBuffer sbGroupBy) throws Exception {

        if (request.getIncludeFrom() == null || request.getIncludeFrom().size() == 0) return;

        for (Iterator i = request.getIncludeFrom().iterator(); i.hasNext();) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition) i.next();
            // Definitions in error, criteria-only definitions and sort-only definitions are
            // skipped unless the request asks to select those fields.
            if (incFrom.isInError()) continue;
            if (incFrom.isCriteria() && !request.selectCriteriaFields()) continue;
			if (incFrom.isSortBy() && !request.selectSortByFields()) continue;
			
            String thisFieldName = incFrom.getThisFieldName();
			IncludeFromDefinition target = incFrom.getTargetIncludeFrom();
			// Follows the chain of target definitions to its last link while each step's data
			// source is SQL. thisFieldName stays the name from the first definition.
			while (target != null && incFrom.getDataSource() instanceof SQLDataSource) {
				incFrom = target;
				target = incFrom.getTargetIncludeFrom();
			} 
			// Non-SQL data sources cannot contribute a column to this statement.
			if (!(incFrom.getDataSource() instanceof SQLDataSource)) continue;
			

            DSField thisField = incFrom.getThisField();
			// A groupFunction yields a correlated sub-select, but only outside group-by requests.
			if (!request.isGroupBy() && thisField != null && thisField.getProperty("groupFunction") != null) {
				// if this include from def specifies a groupFunction, generate
				// a sub select.
				addSubSelectForIncludeGroupField(incFrom, driver, sbSelect);
            } else {
                String fieldName = incFrom.getIncludedFieldName();
                String columnName = incFrom.getIncludedField().getNativeName();
                // Falls back to the field name when the included field has no native name.
                if (columnName == null) {
                    columnName = fieldName;
                }
                SQLDataSource relatedDS = (SQLDataSource) incFrom.getDataSource();
                String tableName = relatedDS.getTable().getName();

				// If this is a summary request, then only return the fields we aggregate over (e.g. group by fields)
				if (!request.isSummary() || request.getGroupByFields().contains(thisFieldName)) {
					
					// The function is looked up under the local field name, not the included
					// field's name.
					String functionName = null;
					Map<String, String> fieldFunctionsMap = request.getFieldFunctions();
					if (fieldFunctionsMap != null && fieldFunctionsMap.containsKey(thisFieldName)) {
						functionName = fieldFunctionsMap.get(thisFieldName);
					}
					if(sbSelect.length() > 0) {
						sbSelect.append(", ");
					}
                    // The column is aliased to thisFieldName, so it appears in the result under
                    // the local field's name.
                    if (thisField != null && (thisField.getProperty("customSelectExpression") != null || thisField.getProperty("customSQLExpression") != null))
                        sbSelect.append(customSQLExpression(thisField));
                    else
                        sbSelect.append(relatedDS.driver.sqlOutTransform(columnName, thisFieldName, tableName, functionName, incFrom.getThisField()));

                    // If the field is in a "group by", append it to the SQLSelectClause's groupby results
                    List<String> groupByList = request.getGroupBy();
                    if (groupByList != null && groupByList.contains(thisFieldName)) {
                        if (sbGroupBy.length() != 0) sbGroupBy.append(", ");
                        // GROUP BY entries carry no alias and no function, matching the ordinary
                        // fields above.
                        sbGroupBy.append(driver.sqlOutTransform(columnName, null, tableName, null));
                    }
				}
			}
        }
    }

	/**
	 * Emits "(SELECT fn(column) FROM tables WHERE join) AS name", where fn is the field's
	 * groupFunction.
	 */
	private void addSubSelectForIncludeGroupField(IncludeFromDefinition incFrom,
		                                          SQLDriver driver,
		                                          StringBuffer sbSelect) throws Exception {
		
		DSField thisField = incFrom.getThisField();
        String thisFieldName = thisField.getName();
		String fieldName = incFrom.getIncludedFieldName();
		String columnName = incFrom.getIncludedField().getNativeName();
		if (columnName == null) {
			columnName = fieldName;
		}
		SQLDataSource relatedDS = (SQLDataSource) incFrom.getDataSource();
		DataSource thisDS = (SQLDataSource)incFrom.getThisDataSource();
		String tableName = relatedDS.getTable().getName();


		String groupFunction = thisField.getProperty("groupFunction");
		// FIRST is rendered as MIN. The caller only reaches here when groupFunction is non-null,
		// so toUpperCase is safe to call.
		if ("FIRST".equals(groupFunction.toUpperCase())) 
			groupFunction = "MIN";

        // If the function is unsupported, a warning is logged and nothing is appended, including
        // no separator.
        if (!thisDS.supportsGroupFunction(groupFunction)) {
        	log.warn("Function name: '" + groupFunction + "' specified in groupFunction attribute for field '" + thisDS.getName() + "."
					+ thisFieldName + "' is not supported by this type of data source. Skipping.");
        	return;
        }
		
		StringBuffer subSelect = new StringBuffer();
		subSelect.append("SELECT ");
		subSelect.append(relatedDS.driver.sqlOutTransform(columnName, thisFieldName,
												tableName, groupFunction, incFrom.getThisField()));
												
		// Lists the include's data sources in the sub-select's FROM.
		SQLTableClause tableClause = new SQLTableClause(request, Arrays.asList(incFrom.getDataSources()));
		tableClause.setIsSubSelect(true);
		subSelect.append(" FROM ");
		subSelect.append(tableClause.getSQLString());

		// The join condition comes from this clause's own data sources and qualifying setting,
		// with the sub-select flag set.
		SQLJoinWhereClause whereClause = new SQLJoinWhereClause(request, dataSources,
		                                                        qualifyColumnNames);
		whereClause.setIsSubSelect(true);
		subSelect.append(" WHERE " + whereClause.getSQLString());
		
		if(sbSelect.length() > 0) {
			sbSelect.append(", ");
		}
		
		sbSelect.append("(" + subSelect.toString() + ")");
		// The alias is escaped by the driver, unlike the aliases written by aggregationSubSelect
		// and customSQLExpression.
		sbSelect.append(" AS " + driver.escapeColumnName(thisFieldName));
	}
	
	/**
	 * Stays null until getSQLString has produced at least one GROUP BY column.
	 */
	public String getGroupByString() {
		return groupByString;
	}
	
	public boolean isGroupBy() {
		return groupByString != null;
	}

	/**
	 * A join is any clause built over two or more data sources.
	 */
	public boolean isJoin() {
		return dataSources.size() > 1;
	}

    /**
     * Always counts rows: relatedTable "orders" with localField and relatedColumn yields " (SELECT
     * COUNT(*) FROM orders WHERE local = related) AS name", with each side run through the driver
     * transform.
     */
    protected String aggregationSubSelect(SQLDriver driver, String columnName, String rsName, String tableName, DSField field) throws Exception {
        String relatedTable = field.getProperty("relatedTable");
        String relatedColumn = field.getProperty("relatedColumn");
        String localField = field.getProperty("localField");

        String subselect = " (SELECT ";
        subselect += "COUNT";  //aggregationOp
        subselect += "(";
        subselect += "*";  //aggregationColumn
        subselect += ") FROM ";
        subselect += field.getProperty("relatedTable");
        subselect += " WHERE ";
        subselect += driver.sqlOutTransform(localField, localField, tableName);
        subselect += " = ";
        subselect += driver.sqlOutTransform(relatedColumn, relatedColumn, relatedTable);
        // close the subselect
        subselect += ") AS ";
        subselect += field.getName();
        return subselect;
    }
    
    /**
     * customSelectExpression wins over customSQLExpression. The template is evaluated with
     * Velocity against the request's standard context, with auto-quoting on unless the field sets
     * autoQuoteCustomExpressions to false, and is then aliased to the field name.
     */
    protected String customSQLExpression(DSField field) throws Exception {
        String expression = field.getProperty("customSelectExpression");
        if (expression == null)
        	expression = field.getProperty("customSQLExpression");
        
        Map context = Velocity.getStandardContextMap(request);
        expression = Velocity.evaluateAsString(expression, context, "customSelectExpression",
                                               request.getDataSource(), 
                                               field.getBoolean("autoQuoteCustomExpressions", true));
        
        expression += " AS ";
        expression += field.getName();
        return expression;
    }
}
