/*
 * Presents the stored database copy of a record as a Map, looked up by the primary key values of a
 * given record. setCurrentRecord only works out the key, and the first Map call that needs data
 * fetches it through a DSRequest. Results are cached per data source name and key map, so going
 * back to an earlier key reuses its record. Fetch requests built here are kept until freeResources
 * releases them. EditedRecordHandler reads validationContext and clears warnOnNoRecord on a shared
 * instance.
 */
package com.belvenix.velocity;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.OperationNotSupportedException;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StoredRecordHandler implements Map {
    private final static String CLASS_NAME = StoredRecordHandler.class.getName();
    private final static Logger log = new Logger(CLASS_NAME);

    /**
     * Maps a data source name to an inner map from primary key map to record. It outlives
     * setCurrentRecord calls and is emptied only by freeResources.
     */
    private Map cache;
    /**
     * Standalone fetch requests made by this handler; they are not freed on execute, so they must
     * be freed here.
     */
    private final List<DSRequest> ownedFetches = new ArrayList<>();
    ValidationContext validationContext;
    private Map storedRecord;
    private DataSource ds;
    private Map pk;
    /**
     * When true, a fetch that finds no row logs a warning. It is only true when a full primary key
     * is known.
     */
    boolean warnOnNoRecord;

    public StoredRecordHandler(ValidationContext ctx) {
        cache = new HashMap();
        validationContext = ctx;
        setCurrentRecord();
    }

    public StoredRecordHandler(DataSource dataSource, Map record) {
        cache = new HashMap();
        validationContext = null;
        setCurrentRecord(dataSource, record);
    }

    public void setCurrentRecord() {
        if (validationContext != null) {
            setCurrentRecord(validationContext.getCurrentDataSource(), validationContext.getCurrentRecord());
        } else {
            setCurrentRecord(null, null);
        }
    }

    /**
     * Resets the state, then leaves storedRecord null only when every primary key field is in the
     * record, so that the first access fetches. Example: keys [id] with record {id:5, name:"x"}
     * give pk {id:5} and a later fetch. A record without id, a null record, a data source without
     * keys, or no data source all give an empty record that is never fetched.
     */
    public void setCurrentRecord(DataSource dataSource, Map record) {
        storedRecord = null;
        ds = null;
        pk = null;
        warnOnNoRecord = true;

        if (dataSource == null) {
            storedRecord = new HashMap();
            pk = new HashMap();
            warnOnNoRecord = false;
        } else {
            ds = dataSource;
            if (ds.getPrimaryKeys().size() < 1) {
                storedRecord = new HashMap();
                pk = new HashMap();
                warnOnNoRecord = false;
            } else if (record == null) {
                storedRecord = new HashMap();
                pk = new HashMap();
                warnOnNoRecord = false;
            } else {
                pk = new HashMap();
                List missingPKs = new ArrayList();

                for (Object key : dataSource.getPrimaryKeys()) {
                    if (record.containsKey(key)) {
                        pk.put(key, record.get(key));
                    } else {
                        missingPKs.add(key);
                    }
                }

                if (!missingPKs.isEmpty()) {
                    storedRecord = new HashMap();
                    pk = new HashMap();
                    warnOnNoRecord = false;
                }
            }
        }
    }

    /**
     * A hit replaces storedRecord. A known data source without this key leaves it unchanged, which
     * is null on both call paths.
     */
    private void findRecordInCache() {
        Map cacheRecord = (Map)cache.get(ds.getName());
        if (cacheRecord != null) {
            cacheRecord = (Map)cacheRecord.get(pk);
            if (cacheRecord != null) storedRecord = cacheRecord;
        } else {
            storedRecord = null;
        }
    }

    /**
     * Binds the fetch to the validation context when there is an RPCManager or a transaction on
     * the parent request. Otherwise it builds a standalone request with the tenant from the
     * context or the data source, and records it in ownedFetches.
     */
    private DSRequest createFetchRequest() {
        DSRequest dsRequest = null;
        DSRequest parentRequest = null;
        if (validationContext != null) {
            parentRequest = validationContext.getDSRequest();
            RPCManager rpcManager = (parentRequest == null) ?
                    validationContext.getRPCManager() : parentRequest.getRPCManager();
            if ((rpcManager != null) || ((parentRequest != null) && (parentRequest.getDsTransaction() != null))) {
                dsRequest = new DSRequest(ds.getName(), "fetch", validationContext);
            }
        }

        if (dsRequest == null) {
            //create request from scratch
            dsRequest = new DSRequest(null, "fetch", false);
            ownedFetches.add(dsRequest);
            dsRequest.setTenantId((validationContext == null) ? ds.getTenantId() : validationContext.getTenantId());
            dsRequest.setDataSourceName(ds.getName());
            dsRequest.setFreeOnExecute(false);
        }
        return dsRequest;
    }

    /**
     * Frees owned requests newest first and keeps going after a failure. The failures are joined
     * and rethrown only after the list is cleared, so a second call does not free them again.
     */
    public void freeResources() {
        cache.clear();
        setCurrentRecord(null, null);
        Throwable failure = null;
        for (int i = ownedFetches.size() - 1; i >= 0; i--) {
            try {
                final DSRequest fetch = ownedFetches.get(i);
                fetch.freeResources();
            } catch (Throwable t) {
                failure = ExceptionUtil.addFailure(failure, t);
            }
        }
        ownedFetches.clear();
        if (failure != null) {
            ExceptionUtil.rethrowUnchecked(failure);
        }
    }

    /**
     * Tries the cache first. Whatever happens next, storedRecord ends up non-null: a missing row,
     * an unsupported fetch or any other exception each give an empty map. Only a successful fetch
     * is cached, and that includes a missing row.
     */
    private void fetchStoredRecord() {
        DSRequest fetch;
        findRecordInCache();
        if(storedRecord == null) {
            try {
                fetch = createFetchRequest();
                fetch.setCriteria(new HashMap(pk));
                storedRecord = fetch.execute().getRecord();
                if (storedRecord == null) {
                    storedRecord = new HashMap();
                    if (warnOnNoRecord) {
                        log.warn("There is no record in data base with PK=" + pk + ".");
                    }
                }

                cacheCurrentRecord();
            } catch (OperationNotSupportedException one) {
                storedRecord = new HashMap();
            } catch (Exception e) {
                storedRecord = new HashMap();
                log.error("Failed to fetch stored record with primary key "+ pk +
                        " from data base. Treating as no reocrd.", e);
            }
        }
    }

    /**
     * Turns the warning off before fetching, since a caller checking for existence expects that a
     * row may be missing. An empty record counts as not existing.
     */
    public boolean recordExists() {
        if (storedRecord == null) {
            warnOnNoRecord = false;
            fetchStoredRecord();
        }
        return !storedRecord.isEmpty();
    }

    public int size() {
        if (storedRecord == null) fetchStoredRecord();
        return storedRecord.size();
    }

    public boolean isEmpty() {
        if (storedRecord == null) fetchStoredRecord();
        return storedRecord.isEmpty();
    }

    public boolean containsKey(Object k) {
        if (storedRecord == null) fetchStoredRecord();
        return storedRecord.containsKey(k);
    }

    public boolean containsValue(Object v) {
        if (storedRecord == null) fetchStoredRecord();
        return storedRecord.containsValue(v);
    }

    public Object get(Object k) {
        if (storedRecord == null) fetchStoredRecord();
        return storedRecord.get(k);
    }

    public Object put(Object k, Object v) {
        if (storedRecord == null) fetchStoredRecord();
        return storedRecord.put(k, v);
    }

    public Object remove(Object key) {
        if (storedRecord == null) fetchStoredRecord();
        return storedRecord.remove(key);
    }

    public void putAll(Map m) {
        if (storedRecord == null) fetchStoredRecord();
        storedRecord.putAll(m);
    }

    /**
     * Clearing needs no fetch: on a cache miss an empty record is cached under the current key
     * instead of asking the database.
     */
    public void clear() {
        if (storedRecord == null) {
            findRecordInCache();
            if (storedRecord == null) {
                storedRecord = new HashMap();
                cacheCurrentRecord();
                return;
            }
        }
        storedRecord.clear();
    }

    /**
     * Caches the same map instance, so later puts and removes through this handler also change the
     * cached copy.
     */
    private void cacheCurrentRecord() {
        Map cacheRecord = (Map)cache.get(ds.getName());
        if (cacheRecord == null) {
            cacheRecord = new HashMap();
            cache.put(ds.getName(), cacheRecord);
        }
        cacheRecord.put(pk, storedRecord);
    }

    public Set keySet() {
        if (storedRecord == null) fetchStoredRecord();
        return storedRecord.keySet();
    }

    public Collection values() {
        if (storedRecord == null) fetchStoredRecord();
        return storedRecord.values();
    }

    public Set entrySet() {
        if (storedRecord == null) fetchStoredRecord();
        return storedRecord.entrySet();
    }

}
