package com.belvenix.datasource.cachesync;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DeclarativeSecurity;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache sync strategy that builds the records a data-changing operation reports (its "cache sync
 * data") from the request itself instead of fetching them again: for an add the values sent, for
 * an update the old values overlaid with the new values and the criteria's keys, for a remove the
 * criteria. Set as a DataSource's or operation binding's cacheSyncStrategy ("requestValues");
 * subclasses complete the records (see SQLGetKeysStrategy).
 */
public class RequestValuesStrategy {

    private static Logger log = new Logger(RequestValuesStrategy.class.getName());

    public RequestValuesStrategy() {
    }

    /**
     * Whether a multi-record add can be completed by this strategy.
     */
    public boolean worksForBatchAdd(DSRequest request) {
        return true;
    }

    /**
     * One record per record the operation changed, built from the request; an empty list when the
     * caller may not see the records (see isCacheSyncFetchAllowed).
     */
    public List getCacheSyncData(DSRequest request, DSResponse response) throws Exception {
        List result = new ArrayList();
        if (!isCacheSyncFetchAllowed(request, response)) return result;
        DataSource ds = request.getDataSource();
        String operationType = request.getOperationType();

        if (DataSource.isRemove(operationType)) {
            for (Iterator i = request.getCriteriaSets().iterator(); i.hasNext();) {
                Object criteria = i.next();
                if (criteria instanceof Map) result.add(fieldValues(ds, (Map) criteria));
            }
        } else if (DataSource.isUpdate(operationType)) {
            List valueSets = request.getValueSets();
            List criteriaSets = request.getCriteriaSets();
            Map oldValues = request.getOldValues();
            for (int i = 0; valueSets != null && i < valueSets.size(); i++) {
                Map record = new LinkedHashMap();
                if (oldValues != null) record.putAll(oldValues);
                if (valueSets.get(i) instanceof Map) record.putAll((Map) valueSets.get(i));
                Object criteria = criteriaSets != null && i < criteriaSets.size() ? criteriaSets.get(i) : null;
                if (criteria instanceof Map && ds != null) {
                    record.putAll(DataTools.subsetMap((Map) criteria, ds.getPrimaryKeys()));
                }
                result.add(fieldValues(ds, record));
            }
        } else {
            List valueSets = request.getValueSets();
            for (Iterator i = valueSets == null ? new ArrayList().iterator() : valueSets.iterator(); i.hasNext();) {
                Object values = i.next();
                if (values instanceof Map) result.add(fieldValues(ds, (Map) values));
            }
        }
        return result;
    }

    /**
     * Whether the records may be reported: the operation succeeded, neither its operation binding
     * nor its DataSource sets canSyncCache="false", and the caller passes the security rules of
     * the DataSource's fetch.
     */
    protected boolean isCacheSyncFetchAllowed(DSRequest request, DSResponse response) throws Exception {
        if (response != null && response.getStatus() < 0) return false;
        DataSource ds = request.getDataSource();
        if (ds == null) return true;
        Map binding = ds.getOperationBinding(request.getOperationType(), request.getOperationId());
        if (binding != null && binding.get("canSyncCache") != null) {
            if (!DataTools.asBoolean(binding.get("canSyncCache"), true)) return false;
        } else if (ds.getConfig() != null && !DataTools.asBoolean(ds.getConfig().get("canSyncCache"), true)) {
            return false;
        }
        return DeclarativeSecurity.dsRequestPassesSecurityChecks(request, ds, null);
    }

    /**
     * When the DataSource has a bean class and the operation answered with beans rather than
     * Maps, the records are turned into beans of that class too, in place.
     */
    protected void convertToBeansIfRequired(DSRequest request, DSResponse response, List records) throws Exception {
        if (records == null || records.isEmpty()) return;
        DataSource ds = request.getDataSource();
        if (ds == null || ds.getConfig() == null) return;
        Object beanClassName = ds.getConfig().get("beanClassName");
        if (beanClassName == null || !answeredWithBeans(response)) return;
        Class beanClass = Class.forName(beanClassName.toString());
        for (int i = 0; i < records.size(); i++) {
            Object record = records.get(i);
            if (!(record instanceof Map)) continue;
            Object bean = beanClass.getDeclaredConstructor().newInstance();
            ds.setProperties((Map) record, bean);
            records.set(i, bean);
        }
        log.debug("Cache sync data of " + ds.getName() + " converted to " + beanClassName + " beans");
    }

    private static boolean answeredWithBeans(DSResponse response) {
        if (response == null) return false;
        Object data = response.getData();
        if (data instanceof List) {
            List list = (List) data;
            return !list.isEmpty() && list.get(0) != null && !(list.get(0) instanceof Map);
        }
        return data != null && !(data instanceof Map) && !(data instanceof String);
    }

    /**
     * The values of the DataSource's fields in the record (all of it without a DataSource).
     */
    private static Map fieldValues(DataSource ds, Map values) {
        Map record = new LinkedHashMap();
        List fieldNames = ds == null ? null : ds.getFieldNames();
        for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            if (fieldNames == null || fieldNames.contains(entry.getKey())) record.put(entry.getKey(), entry.getValue());
        }
        return record;
    }
}
