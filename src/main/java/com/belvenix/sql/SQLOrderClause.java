/*
 * Each sortBy entry is trimmed, stripped of one leading "-" (descending) or "+", and looked up in
 * the DataSources in list order, the first one that has the field owning it. The field then
 * becomes one of three things: its bare escaped output name, the column of the DataSource it is
 * included from, or its own column (optionally table-qualified). Entries that resolve to nothing
 * are dropped, and the rest are joined with ", ". setSortBy and setCustomValueFields only take
 * effect if called before getSQLString.
 */
package com.belvenix.sql;

import com.belvenix.base.Base;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.IncludeFromDefinition;
import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds the sort list of a SELECT (without the ORDER BY keyword) from a request's sortBy: field
 * names, each optionally prefixed with "-" for descending order.  Names that are no field of the
 * DataSources are left out.
 */
public class SQLOrderClause extends Base {

    private static Logger log = new Logger(SQLOrderClause.class.getName());

    private DSRequest request;
    private List dataSources;
    private boolean qualifyColumnNames;
    private boolean useOutputNames;
    private List sortBy;
    private List customValueFields;

    /**
     * @param qualifyColumnNames whether columns are prefixed with their table
     * @param useOutputNames whether to sort by the names the SELECT gives the fields (needed when
     *                       the sort applies to a derived table or a grouped result) instead of by
     *                       the table columns
     */
    public SQLOrderClause(DSRequest request, List dataSources, boolean qualifyColumnNames,
                          boolean useOutputNames) {
        this.request = request;
        this.dataSources = dataSources;
        this.qualifyColumnNames = qualifyColumnNames;
        this.useOutputNames = useOutputNames;
        // The request's sortBy is captured here, and a later setSortBy call replaces it.
        this.sortBy = request == null ? null : request.getSortByFields();
    }

    public void setSortBy(List sortBy) {
        this.sortBy = sortBy;
    }

    /**
     * Fields whose values come from custom SQL but may still be sorted on (by their output name).
     */
    public void setCustomValueFields(List customValueFields) {
        this.customValueFields = customValueFields;
    }

    public boolean isEmpty() {
        return sortBy == null || sortBy.isEmpty();
    }

    public String getSQLString() throws Exception {
        if (isEmpty()) return "";
        // When there is anything to sort, the first DataSource must be an SQLDataSource. Its
        // driver escapes every name except included columns, which use the related DataSource's
        // driver.
        SQLDataSource ds = (SQLDataSource) dataSources.get(0);
        SQLDriver driver = ds.getDriver();
        boolean grouped = request != null && request.isSummary();
        List parts = new ArrayList();
        for (Iterator i = sortBy.iterator(); i.hasNext();) {
            Object item = i.next();
            if (item == null) continue;
            String name = item.toString().trim();
            boolean desc = false;
            // For example, "-price" becomes price with desc set, and "+price" becomes price
            // ascending. Only one sign is removed.
            if (name.startsWith("-")) {
                desc = true;
                name = name.substring(1);
            } else if (name.startsWith("+")) {
                name = name.substring(1);
            }
            DSField field = null;
            DataSource owner = null;
            // The loop stops at the first DataSource that has the field, so owner is that
            // DataSource. If none matches, field stays null and the entry is skipped below.
            for (Iterator d = dataSources.iterator(); d.hasNext() && field == null;) {
                owner = (DataSource) d.next();
                field = owner.getField(name);
            }
            if (field == null) {
                log.debug("Ignoring sortBy '" + name + "', which is not a field of " + ds.getName());
                continue;
            }
            String expr = null;
            boolean custom = customValueFields != null && customValueFields.contains(name);
            // In these cases the bare field name is used, as the SELECT's alias, because custom
            // SQL, grouping or an outer query leaves no table column to refer to.
            if (useOutputNames || grouped || custom || field.getBoolean("customSQL", false)
                    || field.get("customSelectExpression") != null || field.get("customSQLExpression") != null) {
                expr = driver.escapeColumnName(name);
            } else {
                // Include-from resolution needs the request, so with a null request an included
                // field falls to the skip branch below.
                IncludeFromDefinition incFrom = request == null ? null : field.getIncludeFrom(request);
                if (incFrom != null) {
                    String alias = incFrom.getAlias(false);
                    IncludeFromDefinition target = incFrom.getTargetIncludeFrom();
                    // The chain of includes is followed through SQLDataSources, and each later
                    // non-null alias replaces the earlier one. The deepest alias found is
                    // therefore the one that qualifies the column.
                    while (target != null && incFrom.getDataSource() instanceof SQLDataSource) {
                        incFrom = target;
                        target = incFrom.getTargetIncludeFrom();
                        if (incFrom.getAlias(false) != null) alias = incFrom.getAlias(false);
                    }
                    // The entry is dropped silently when the include is in error or ends outside
                    // an SQLDataSource.
                    if (incFrom.isInError() || !(incFrom.getDataSource() instanceof SQLDataSource)) continue;
                    SQLDataSource related = (SQLDataSource) incFrom.getDataSource();
                    DSField included = incFrom.getIncludedField();
                    String column = included != null && included.getNativeName() != null
                                    ? included.getNativeName() : incFrom.getIncludedFieldName();
                    // An alias, when one exists, is preferred over the related table's own
                    // (possibly quoted) name.
                    String table = alias != null ? alias : related.getTable().getNameQuotedIfNecessary(related);
                    expr = table + "." + related.getDriver().escapeColumnName(column);
                } else if (field.getIncludeFrom() != null) {
                    // The field declares an include that could not be resolved for this request,
                    // so it is left out of the sort.
                    continue;
                } else {
                    // nativeName wins over the field name. For example, field "price" with
                    // nativeName "unit_price" sorts by the escaped unit_price, or by
                    // orders.unit_price if qualified with table orders.
                    String column = field.getNativeName() != null ? field.getNativeName() : field.getName();
                    expr = driver.escapeColumnName(column);
                    if (qualifyColumnNames) {
                        // An explicit tableName on the field takes precedence over the owning
                        // DataSource's table.
                        String table = (String) field.get("tableName");
                        if (table == null && owner instanceof SQLDataSource) {
                            table = ((SQLDataSource) owner).getTable().getNameQuotedIfNecessary((SQLDataSource) owner);
                        }
                        if (table != null) expr = table + "." + expr;
                    }
                }
            }
            parts.add(expr + (desc ? " DESC" : ""));
        }
        // For example, sortBy ["-price", "name"] yields "price DESC, name" (each name as the
        // driver escapes it). If every entry was dropped, the result is "".
        StringBuffer buf = new StringBuffer();
        for (Iterator i = parts.iterator(); i.hasNext();) {
            if (buf.length() > 0) buf.append(", ");
            buf.append(i.next());
        }
        return buf.toString();
    }
}
