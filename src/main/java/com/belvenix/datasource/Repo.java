package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.log.Logger;

import java.util.List;
import java.util.Map;

/**
 * A repository of stored objects kept in a DataSource: each record holds one object, found by
 * criteria (usually its ID). The field holding the object is named by the DataSource's
 * <code>repoObjectField</code> property (default <code>object</code>).
 */
public class Repo extends Base {

    private static Logger log = new Logger(Repo.class.getName());

    protected DataSource ds;

    public Repo(DataSource ds) {
        this.ds = ds;
    }

    public DataSource getDataSource() {
        return ds;
    }

    protected String getObjectFieldName() {
        Object name = ds.getConfig().get("repoObjectField");
        return name == null ? "object" : name.toString();
    }

    /**
     * Returns the object stored in the single record matching the criteria, or null when no
     * record matches. More than one match is an error.
     */
    public Object loadObject(Map criteria) throws Exception {
        if (ds == null) throw new Exception("This repository has no DataSource to load objects from");
        DSRequest req = new DSRequest(ds.getName(), DataSource.OP_FETCH);
        req.setCriteria(criteria);
        List records = req.execute().getDataList();
        if (records == null || records.isEmpty()) {
            log.debug("No object in repository '" + ds.getName() + "' for " + criteria);
            return null;
        }
        if (records.size() > 1) {
            throw new Exception("Repository '" + ds.getName() + "' holds " + records.size() +
                                " objects for " + criteria + " - expected one");
        }
        return ((Map) records.get(0)).get(getObjectFieldName());
    }
}
