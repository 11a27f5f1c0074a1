package com.belvenix.datasource;

import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * How one DataSource joins another: the fields of the "from" DataSource matched, pairwise, to
 * the fields of the "to" DataSource, the table aliases to use, the join type (INNER_JOIN or
 * OUTER_JOIN) and, for DataSources related through others, the next link of the chain.
 */
public class Relation {

    private static Logger log = new Logger(Relation.class.getName());

    public static final int INNER_JOIN = 0;
    /** A left outer join: records of the "from" DataSource are kept without a match. */
    public static final int OUTER_JOIN = 1;

    private DataSource fromDataSource;
    private DataSource toDataSource;
    private List<DSField> fromFields = new ArrayList<DSField>();
    private List<DSField> toFields = new ArrayList<DSField>();
    private String fromAlias;
    private String toAlias;
    private int joinType = INNER_JOIN;
    private Relation nextRelation;

    /**
     * The live Relation for stored RelationInfo, its DataSources taken from dsObjectsMap or
     * fetched for the request (and then added to the map); null for null info. DataSources or
     * fields that can't be found are logged and left out, which makes the Relation invalid.
     */
    public static Relation create(RelationInfo info, Map<String, DataSource> dsObjectsMap, DSRequest dsRequest) {
        if (info == null) return null;
        Relation relation = new Relation();
        relation.fromDataSource = lookup(info.getFromDataSourceName(), dsObjectsMap, dsRequest);
        relation.toDataSource = lookup(info.getToDataSourceName(), dsObjectsMap, dsRequest);
        relation.fromFields = fields(relation.fromDataSource, info.getFromFieldNames());
        relation.toFields = fields(relation.toDataSource, info.getToFieldNames());
        relation.fromAlias = info.getFromAlias();
        relation.toAlias = info.getToAlias();
        relation.joinType = info.getJoinType();
        relation.nextRelation = create(info.getNextRelation(), dsObjectsMap, dsRequest);
        return relation;
    }

    private static DataSource lookup(String name, Map<String, DataSource> dsObjectsMap, DSRequest dsRequest) {
        if (name == null) return null;
        DataSource ds = dsObjectsMap == null ? null : dsObjectsMap.get(name);
        if (ds != null) return ds;
        try {
            ds = DataSourceManager.get(name, dsRequest);
            if (ds != null && dsObjectsMap != null) dsObjectsMap.put(name, ds);
        } catch (Exception e) {
            log.warn("Failed to get DataSource '" + name + "' for a relation.", e);
        }
        return ds;
    }

    private static List<DSField> fields(DataSource ds, List<String> names) {
        List<DSField> result = new ArrayList<DSField>();
        if (ds == null || names == null) return result;
        for (String name : names) {
            DSField field = ds.getField(name);
            if (field == null) {
                log.warn("DataSource '" + ds.getName() + "' has no field '" + name + "' for a relation.");
                continue;
            }
            result.add(field);
        }
        return result;
    }

    /**
     * True when both DataSources are known and the from and to fields pair up.
     */
    public boolean isValid() {
        return fromDataSource != null && toDataSource != null && !fromFields.isEmpty()
               && fromFields.size() == toFields.size();
    }

    public DataSource getFromDataSource() {
        return fromDataSource;
    }

    public void setFromDataSource(DataSource fromDataSource) {
        this.fromDataSource = fromDataSource;
    }

    public DataSource getToDataSource() {
        return toDataSource;
    }

    public void setToDataSource(DataSource toDataSource) {
        this.toDataSource = toDataSource;
    }

    /**
     * The first "from" field (the only one of a single-field relation).
     */
    public DSField getFromField() {
        return fromFields.isEmpty() ? null : fromFields.get(0);
    }

    /**
     * Makes the relation a single-field one from this field.
     */
    public void setFromField(DSField field) {
        fromFields = new ArrayList<DSField>();
        if (field != null) fromFields.add(field);
    }

    public DSField getToField() {
        return toFields.isEmpty() ? null : toFields.get(0);
    }

    public void setToField(DSField field) {
        toFields = new ArrayList<DSField>();
        if (field != null) toFields.add(field);
    }

    public List<DSField> getFromFields() {
        return fromFields;
    }

    public List<DSField> getToFields() {
        return toFields;
    }

    public String getFromAlias() {
        return fromAlias;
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

    public Relation getNextRelation() {
        return nextRelation;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(fromDataSource == null ? "null" : fromDataSource.getName());
        if (fromAlias != null) result.append(' ').append(fromAlias);
        result.append(names(fromFields));
        result.append(joinType == OUTER_JOIN ? " LEFT OUTER JOIN " : " JOIN ");
        result.append(toDataSource == null ? "null" : toDataSource.getName());
        if (toAlias != null) result.append(' ').append(toAlias);
        result.append(names(toFields));
        if (nextRelation != null) result.append(" -> ").append(nextRelation);
        return result.toString();
    }

    private static List<String> names(List<DSField> fields) {
        List<String> result = new ArrayList<String>();
        for (DSField field : fields) result.add(field.getName());
        return result;
    }
}
