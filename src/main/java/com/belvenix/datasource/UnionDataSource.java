package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A DataSource whose records are the UNION of the records of other DataSources, named by
 * <code>unionOf</code> (a comma-separated list of DataSource IDs, or a list). Its fields are the
 * fields it declares itself, or, when it declares none, the fields that every member has (in the
 * first member's order and with its definitions). A fetch asks every member for the union fields
 * with the same criteria, drops duplicate records, then sorts and pages the result. Members that
 * are unions themselves are asked through their own processUnionDataSource, so that a subclass
 * (such as the SQL union) can serve them its own way.
 * <p>
 * The state of one union operation is an {@link UnionOperationContext}, kept on the request that
 * the operation serves; nested unions get child contexts.
 */
public class UnionDataSource extends BasicDataSource {

    protected static Logger log = new Logger(UnionDataSource.class.getName());

    /** Request attribute holding the UnionOperationContext of the operation a request belongs to. */
    public static final String UNION_CONTEXT_ATTRIBUTE = "_unionOperationContext";

    /** The member DataSources, in unionOf order; this instance owns them (they are not pooled). */
    protected List<BasicDataSource> unionOf;

    /** The fields every member is asked for, in output order. */
    protected List<DSField> unionFields;

    /**
     * Whether the whole operation, summaries included, is done by the data store. Subclasses that
     * run the union as one query set it; this class computes everything itself.
     */
    protected boolean allSql = false;

    @Override
    @SuppressWarnings("unchecked")
    public void init(Map theConfig, DSRequest dsRequest) throws Exception {
        super.init(theConfig, dsRequest);

        unionOf = new ArrayList<BasicDataSource>();
        for (Iterator i = getUnionOfNames(dsConfig.get("unionOf")).iterator(); i.hasNext();) {
            String memberName = (String) i.next();
            if (memberName.equals(dsName)) {
                throw new Exception("UnionDataSource '" + dsName + "' names itself in unionOf");
            }
            DataSource member = DataSourceManager.getUnpooledDataSource(memberName);
            if (member == null) {
                throw new Exception("UnionDataSource '" + dsName + "': unionOf member '" + memberName
                                    + "' could not be loaded");
            }
            if (!(member instanceof BasicDataSource)) {
                log.warn("UnionDataSource '" + dsName + "': unionOf member '" + memberName
                         + "' is a " + member.getClass().getName() + ", not a BasicDataSource - skipped");
                continue;
            }
            unionOf.add((BasicDataSource) member);
        }
        if (unionOf.isEmpty()) {
            log.warn("UnionDataSource '" + dsName + "' has no unionOf members");
        }

        unionFields = new ArrayList<DSField>();
        if (fields != null && !fields.isEmpty()) {
            unionFields.addAll(fields.values());
        } else if (!unionOf.isEmpty()) {
            // no declared fields: the fields all members share, which this DataSource then shows
            for (Iterator i = unionOf.get(0).getFieldNames().iterator(); i.hasNext();) {
                String name = (String) i.next();
                boolean shared = true;
                for (int m = 1; m < unionOf.size() && shared; m++) {
                    shared = unionOf.get(m).getField(name) != null;
                }
                if (!shared) continue;
                DSField field = unionOf.get(0).getField(name);
                unionFields.add(field);
                fields.put(name, field);
                fieldList.add(name);
            }
        }
    }

    /**
     * The member IDs of a unionOf value: a list of IDs, or one String of IDs separated by commas
     * or white space.
     */
    private static List getUnionOfNames(Object unionOfValue) {
        List names = new ArrayList();
        if (unionOfValue == null) return names;
        Collection items = unionOfValue instanceof Collection ? (Collection) unionOfValue
                : DataTools.makeList(unionOfValue);
        for (Iterator i = items.iterator(); i.hasNext();) {
            Object item = i.next();
            if (item == null) continue;
            String[] parts = item.toString().split("[,\\s]+");
            for (int p = 0; p < parts.length; p++) {
                if (parts[p].length() > 0) names.add(parts[p]);
            }
        }
        return names;
    }

    public List<BasicDataSource> getUnionOf() {
        return unionOf;
    }

    public List<DSField> getUnionFields() {
        return unionFields;
    }

    // pooling: the members belong to this instance and serve the same thread and request

    @Override
    public void activateOnThread(Thread activator, DSRequest dsRequest) throws Exception {
        super.activateOnThread(activator, dsRequest);
        if (unionOf == null) return;
        for (BasicDataSource member : unionOf) {
            member.activateOnThread(activator, dsRequest);
        }
    }

    @Override
    public void passivate() {
        try {
            if (unionOf != null) {
                for (BasicDataSource member : unionOf) {
                    member.passivate();
                }
            }
        } finally {
            super.passivate();
        }
    }

    /**
     * Runs the request; a resource capture scope opened for the operation (see
     * requireActiveUnionRequestRCS) is stopped when it ends, and the operation's context is
     * dropped from the request.
     */
    @Override
    public DSResponse execute(DSRequest req) throws Exception {
        try {
            return super.execute(req);
        } finally {
            Object context = req.getAttribute(UNION_CONTEXT_ATTRIBUTE);
            if (context instanceof UnionOperationContext
                    && ((UnionOperationContext) context).getDataSource() == this) {
                req.removeAttribute(UNION_CONTEXT_ATTRIBUTE);
                ((UnionOperationContext) context).stopResourceCapture();
            }
        }
    }

    /**
     * Fetches from every member, drops duplicate records, then sorts by the request's sortBy and
     * returns the requested rows.
     */
    @Override
    public DSResponse executeFetch(DSRequest req) throws Exception {
        UnionOperationContext context = getOrCreateUnionOperationContext(req);
        req.setAttribute("unionDataSource", this);
        DSResponse union = processUnionDataSource(this, req, context);

        List records = union.getDataList();
        List sortBy = req.getSortByFields();
        if (sortBy != null && !sortBy.isEmpty()) {
            sortRecords(records, sortBy);
        }

        long total = records.size();
        int start = (int) Math.max(0, Math.min(req.getStartRow(), total));
        // a negative endRow asks for every row
        int end = req.getEndRow() < 0 ? (int) total : (int) Math.max(start, Math.min(req.getEndRow(), total));
        DSResponse resp = new DSResponse(this);
        resp.setData(new ArrayList(records.subList(start, end)));
        resp.setStartRow(start);
        resp.setEndRow(end);
        resp.setTotalRows(total);
        resp.setStatus(DSResponse.STATUS_SUCCESS);
        return resp;
    }

    /**
     * The records of one union: every member is fetched with the parent request's criteria and
     * asked for the union fields of the context; members that are unions are handled by their own
     * processUnionDataSource with a child context. Duplicates are dropped, the first occurrence
     * keeping its place.
     */
    protected DSResponse processUnionDataSource(UnionDataSource thisUnionDs, DSRequest parentDsRequest,
                                                UnionOperationContext context) throws Exception {
        List outputs = getUnionFieldNamesForContext(context);
        Set records = new LinkedHashSet();
        for (BasicDataSource member : thisUnionDs.getUnionOf()) {
            List memberRecords;
            if (member instanceof UnionDataSource) {
                UnionDataSource memberUnion = (UnionDataSource) member;
                memberRecords = memberUnion.processUnionDataSource(memberUnion, parentDsRequest,
                        context.createChildContext(memberUnion)).getDataList();
            } else {
                requireActiveUnionRequestRCS(parentDsRequest);
                DSRequest workReq = createMemberDSRequest(member, parentDsRequest, context);
                try {
                    memberRecords = workReq.execute().getDataList();
                } finally {
                    clearUnionRequestContext(workReq);
                }
            }
            if (memberRecords == null) continue;
            for (Iterator i = memberRecords.iterator(); i.hasNext();) {
                Object record = i.next();
                if (record instanceof Map) records.add(projectRecord((Map) record, outputs));
            }
        }
        DSResponse resp = new DSResponse(thisUnionDs);
        resp.setData(new ArrayList(records));
        resp.setStartRow(0);
        resp.setEndRow(records.size());
        resp.setTotalRows(records.size());
        resp.setStatus(DSResponse.STATUS_SUCCESS);
        return resp;
    }

    /** The record reduced to the output fields, in their order; fields it lacks are left out. */
    private static Map projectRecord(Map record, List outputs) {
        Map result = new LinkedHashMap();
        for (Iterator i = outputs.iterator(); i.hasNext();) {
            Object name = i.next();
            if (record.containsKey(name)) result.put(name, record.get(name));
        }
        return result;
    }

    /** Sorts by each field in turn ("-name" descending); nulls first. */
    static void sortRecords(List records, final List sortBy) {
        records.sort((a, b) -> {
            for (Iterator i = sortBy.iterator(); i.hasNext();) {
                String sort = (String) i.next();
                boolean desc = sort.startsWith("-");
                String field = desc ? sort.substring(1) : sort;
                Object v1 = ((Map) a).get(field), v2 = ((Map) b).get(field);
                int cmp;
                if (v1 == null || v2 == null) cmp = v1 == v2 ? 0 : (v1 == null ? -1 : 1);
                else if (v1 instanceof Number && v2 instanceof Number) {
                    cmp = Double.compare(((Number) v1).doubleValue(), ((Number) v2).doubleValue());
                } else if (v1 instanceof Comparable && v1.getClass().isInstance(v2)) {
                    cmp = ((Comparable) v1).compareTo(v2);
                } else {
                    cmp = v1.toString().compareTo(v2.toString());
                }
                if (cmp != 0) return desc ? -cmp : cmp;
            }
            return 0;
        });
    }

    // operation context ////////////////////////////////////////////////////

    /**
     * The context of the union operation the request belongs to, created (as a root context for
     * this DataSource) and stored on the request when it has none.
     */
    protected UnionOperationContext getOrCreateUnionOperationContext(DSRequest req) {
        Object existing = req.getAttribute(UNION_CONTEXT_ATTRIBUTE);
        if (existing instanceof UnionOperationContext) return (UnionOperationContext) existing;
        UnionOperationContext context = new UnionOperationContext(this, null);
        req.setAttribute(UNION_CONTEXT_ATTRIBUTE, context);
        return context;
    }

    /**
     * The names of the fields that member requests of the context ask for: the root union's
     * fields that the context's own union also has, in the root's order, so that every part of
     * one operation yields the same columns.
     */
    protected List getUnionFieldNamesForContext(UnionOperationContext context) {
        UnionDataSource own = context.getDataSource();
        List names = new ArrayList();
        for (DSField field : context.getRoot().getDataSource().getUnionFields()) {
            String name = field.getName();
            if (own == context.getRoot().getDataSource() || own.getField(name) != null) names.add(name);
        }
        return names;
    }

    /**
     * The request a member is asked through: a fetch on the member instance with the parent's
     * criteria, text match style and RPCManager, for the union fields of the context.
     */
    protected DSRequest createMemberDSRequest(BasicDataSource memberDs, DSRequest parentDsRequest,
                                              UnionOperationContext context) throws Exception {
        DSRequest workReq = new DSRequest(memberDs, "fetch", parentDsRequest.getRPCManager());
        Map criteria = parentDsRequest.getCriteria();
        workReq.setCriteria(criteria == null ? new HashMap() : criteria);
        workReq.setTextMatchStyle(parentDsRequest.getTextMatchStyle());
        workReq.setOutputs(getUnionFieldNamesForContext(context));
        configureUnionRequestContext(workReq, parentDsRequest, context);
        return workReq;
    }

    /**
     * Ties a request made for the union operation to it: the request carries the operation's
     * context and union DataSource, and the parent's tenant.
     */
    protected void configureUnionRequestContext(DSRequest workReq, DSRequest parentDsRequest,
                                                UnionOperationContext context) {
        workReq.setAttribute(UNION_CONTEXT_ATTRIBUTE, context);
        workReq.setAttribute("unionDataSource", context.getDataSource());
        if (parentDsRequest != null && workReq.getTenantId() == null) {
            workReq.setTenantId(parentDsRequest.getTenantId());
        }
    }

    /** Undoes configureUnionRequestContext. */
    protected void clearUnionRequestContext(DSRequest workReq) {
        workReq.removeAttribute(UNION_CONTEXT_ATTRIBUTE);
        workReq.removeAttribute("unionDataSource");
    }

    /**
     * Makes sure that DataSources borrowed while the request's union operation runs are captured:
     * when no resource capture scope is open on this thread, one is opened for the operation and
     * stopped when the union request ends (see execute).
     */
    protected void requireActiveUnionRequestRCS(DSRequest req) {
        if (DataSourceManager.isActiveRCSOpen()) return;
        getOrCreateUnionOperationContext(req).getRoot().startResourceCapture();
    }

    /**
     * The lookup settings for this union's definition file (an exact name match when the file is
     * kept in a file-source DataSource).
     */
    protected Map getLoadDSFileConfig(String dsName, DSRequest dsRequest) {
        Map fileConfig = new HashMap();
        fileConfig.put("textMatchStyle", "exact");
        if (dsRequest != null && dsRequest.getTenantId() != null) {
            fileConfig.put("tenantId", dsRequest.getTenantId());
        }
        return fileConfig;
    }

    /**
     * The state of one union operation for one union DataSource: the DataSource, its parent context
     * (null at the root) and, at the root, the resource capture scope opened for the operation.
     */
    public static class UnionOperationContext {

        private final UnionDataSource dataSource;
        private final UnionOperationContext parent;
        private DataSourceResourceCaptureScope scope;

        public UnionOperationContext(UnionDataSource dataSource, UnionOperationContext parent) {
            this.dataSource = dataSource;
            this.parent = parent;
        }

        public UnionDataSource getDataSource() {
            return dataSource;
        }

        public UnionOperationContext getRoot() {
            UnionOperationContext root = this;
            while (root.parent != null) root = root.parent;
            return root;
        }

        /**
         * The context for a member union; a union that already encloses this one (a cycle in
         * unionOf) is refused.
         */
        public UnionOperationContext createChildContext(UnionDataSource member) {
            for (UnionOperationContext c = this; c != null; c = c.parent) {
                if (c.dataSource == member || (c.dataSource.getName() != null
                        && c.dataSource.getName().equals(member.getName()))) {
                    throw new IllegalStateException("UnionDataSource '" + member.getName()
                            + "' is a member of itself through unionOf");
                }
            }
            return new UnionOperationContext(member, this);
        }

        void startResourceCapture() {
            if (scope != null && !scope.isStopped()) return;
            scope = new DataSourceResourceCaptureScope();
            scope.startCapturingResources();
        }

        void stopResourceCapture() {
            if (scope == null) return;
            try {
                scope.stopCapturingResources();
            } finally {
                scope = null;
            }
        }
    }
}
