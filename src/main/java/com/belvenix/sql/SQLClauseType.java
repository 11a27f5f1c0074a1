package com.belvenix.sql;

/**
 * The parts of a generated SQL statement that {@link SQLDataSource#getSQLClause(SQLClauseType, com.belvenix.datasource.DSRequest)}
 * and {@link SQLDataSource#getSQLClauseForThisDS(SQLClauseType, com.belvenix.datasource.DSRequest, boolean)}
 * can render on their own.  <code>All</code> is the complete SELECT statement; <code>Order</code> is the
 * sort list without the ORDER BY keyword.
 */
public enum SQLClauseType {
    All,
    Select,
    Table,
    Where,
    AnsiJoin,
    JoinWhere,
    Group,
    GroupWhere,
    Order
}
