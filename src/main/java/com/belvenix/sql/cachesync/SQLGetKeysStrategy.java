package com.belvenix.sql.cachesync;

import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.cachesync.RequestValuesStrategy;
import com.belvenix.log.Logger;
import com.belvenix.sql.SQLDataSource;
import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Cache sync strategy for SQLDataSources: builds cache sync data from the request values and adds
 * the primary key values, taken from the generated keys for adds and from the criteria otherwise.
 */
public class SQLGetKeysStrategy extends RequestValuesStrategy {

    private static Logger log = new Logger(SQLGetKeysStrategy.class);

    public SQLGetKeysStrategy() {
    }

    /**
     * Returns false if any primary key field has type "sequence". If the check fails, it logs and
     * falls back to true.
     */
    public boolean worksForBatchAdd(DSRequest request) {

        try {
            DataSource ds = request.getDataSource();
            List<String> keys = ds.getPrimaryKeys();
            for(int i=0; i<keys.size(); i++) {
                if ("sequence".equals(ds.getField(keys.get(i)).getType())) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            log.warn("Error in worksForBatchAdd", e); 
            return true;
        }
    }

    public List getCacheSyncData(DSRequest request, DSResponse response) throws Exception {


        BasicDataSource bds = (BasicDataSource)request.getDataSource();
        if (!bds.isSQLDataSource()) throw new Exception("SQLGetKeysStrategy only supports SQLDataSource right " +
                "now, but was invoked for DS '" + bds.getName() +
                "', which is an instance of " + bds.getClass().getName());
        SQLDataSource ds = (SQLDataSource)request.getDataSource();

        // Returns null rather than an empty list when nothing was changed.
        if ((SQLDataSource.isUpdate(request.getOperationType()) ||
             SQLDataSource.isRemove(request.getOperationType())) &&  response.getAffectedRows() == 0) {
            return null;  // the user's update operation didn't actually update anything, nothing to pass back
        }

        // log a message if they are using a different sequence mode - sequence mode is irrelevant to this
        // class for any datasource without sequences
        boolean hasSequences = ds.getSequences() != null && ds.getSequences().keySet().size() > 0;
        if (ds.getSequenceMode() != SQLDataSource.SequenceMode.JDBC_DRIVER && hasSequences) {
            log.info("SQLGetKeysStrategy has been invoked for DataSource '" + ds.getName() + "', which has a " +
                     "sequenceMode of '" + ds.getSequenceMode() + "'. Sequence mode 'jdbcDriver' may give better " +
                     "performance if you are using a JDBC 3.0 or greater driver");
        }
        
        boolean cacheSyncFetchAllowed = isCacheSyncFetchAllowed(request, response);
        List responseData = null;
        // Removes skip the superclass and report only the last primary keys. Without fetch
        // permission the result is an empty list, not null.
        if (SQLDataSource.isRemove(request.getOperationType())) {
            responseData = new ArrayList();
            if (cacheSyncFetchAllowed) {
                responseData.add(request.getLastPrimaryKeys(response));
            }
        } else {
	        // call the superclass method, not this one
	        request.setAttribute("_calledFromGetKeys", true);
	        responseData = super.getCacheSyncData(request, response);
            request.removeAttribute("_calledFromGetKeys");
        }
        
        // Without fetch permission no keys are merged and no bean conversion runs.
        if (cacheSyncFetchAllowed == false) return responseData;


        // for adds, only the last generated keys are available, so only one record can be completed
        if (SQLDataSource.isAdd(request.getOperationType())) {
            // A multi-record add with a "sequence" primary key gets no keys merged at all, not
            // even into the first record. Otherwise the last generated keys go into record 0 only,
            // so at least one record is assumed.
            if (responseData.size() > 1 && !worksForBatchAdd(request)) {
                log.warn("GetKeysStrategy has been invoked for a multi-record add operation, but " +
                    "worksForBatchAdd() returns false for this request. Cache sync data will be incomplete");

            } else {
                // add on the id
                Map keys = request.getLastPrimaryKeys(response);
                ((Map)responseData.get(0)).putAll(keys);
            }

        } else if (responseData != null && responseData.size() == request.getCriteriaSets().size()) {
            
            // for all data-changing operation types other than add, we need to find the primary key(s) in the original criteria

            List<String> pkFields = ds.getPrimaryKeys();
            // Criteria sets pair with records by index. This runs only when the two counts match;
            // otherwise no keys are merged.
            for (int i = 0; i < responseData.size(); i++) {
                Map criteria = (Map)request.getCriteriaSets().get(i);
                // A record without a criteria set keeps its values unchanged.
                if (criteria == null) continue; // no criteria for this record
                
                ((Map)responseData.get(i)).putAll(DataTools.subsetMap(criteria, pkFields));
            }

        }
        
        
        convertToBeansIfRequired(request, response, responseData);

        return responseData;
    }
}
