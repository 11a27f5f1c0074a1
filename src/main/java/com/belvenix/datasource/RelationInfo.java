/*
 * Plain, mutable holder filled field by field through its setters. Relation.create reads each
 * getter and rebuilds the chain by following nextRelation. toString renders the same chain as
 * text.
 */
package com.belvenix.datasource;

import java.util.List;

/**
 * The plain data of a Relation: DataSource and field names, aliases, join type and the next
 * link of the chain, but no DataSource instances. Relation.create turns it back into a live
 * Relation for a request.
 */
public class RelationInfo {

    private String fromDataSourceName;
    private String toDataSourceName;
    /**
     * Relation.create pairs these names by position with toFieldNames, so both lists must line up
     * entry for entry. A null list yields no fields, which leaves the Relation invalid.
     */
    private List<String> fromFieldNames;
    private List<String> toFieldNames;
    private String fromAlias;
    private String toAlias;
    /**
     * Defaults to 0, which is Relation.INNER_JOIN. toString prints any value other than OUTER_JOIN
     * as a plain JOIN.
     */
    private int joinType;
    /**
     * Null ends the chain. Both Relation.create and toString recurse through it, so the chain must
     * end.
     */
    private RelationInfo nextRelation;

    public String getFromDataSourceName() {
        return fromDataSourceName;
    }

    public void setFromDataSourceName(String fromDataSourceName) {
        this.fromDataSourceName = fromDataSourceName;
    }

    public String getToDataSourceName() {
        return toDataSourceName;
    }

    public void setToDataSourceName(String toDataSourceName) {
        this.toDataSourceName = toDataSourceName;
    }

    public List<String> getFromFieldNames() {
        return fromFieldNames;
    }

    /**
     * The list is kept as given, not copied, so later changes to it show here.
     */
    public void setFromFieldNames(List<String> fromFieldNames) {
        this.fromFieldNames = fromFieldNames;
    }

    public List<String> getToFieldNames() {
        return toFieldNames;
    }

    public void setToFieldNames(List<String> toFieldNames) {
        this.toFieldNames = toFieldNames;
    }

    public String getFromAlias() {
        return fromAlias;
    }

    public void setFromAlias(String fromAlias) {
        this.fromAlias = fromAlias;
    }

    public String getToAlias() {
        return toAlias;
    }

    public void setToAlias(String toAlias) {
        this.toAlias = toAlias;
    }

    public int getJoinType() {
        return joinType;
    }

    public void setJoinType(int joinType) {
        this.joinType = joinType;
    }

    public RelationInfo getNextRelation() {
        return nextRelation;
    }

    public void setNextRelation(RelationInfo nextRelation) {
        this.nextRelation = nextRelation;
    }

    @Override
    public String toString() {
        // For example, from "a" with alias "x" and fields [id], OUTER_JOIN to "b" with [aId],
        // gives "a x[id] LEFT OUTER JOIN b[aId]". Null names print as "null".
        return fromDataSourceName + (fromAlias == null ? "" : " " + fromAlias) + fromFieldNames
               + (joinType == Relation.OUTER_JOIN ? " LEFT OUTER JOIN " : " JOIN ")
               + toDataSourceName + (toAlias == null ? "" : " " + toAlias) + toFieldNames
               + (nextRelation == null ? "" : " -> " + nextRelation);
    }
}
