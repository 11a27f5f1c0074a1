package com.belvenix.examples.server.validation;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.util.DataTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerDynCritTestDMI {
    Logger log;
    public ServerDynCritTestDMI() {
        log = new Logger(ServerDynCritTestDMI.class.getName());
    }

    public DSResponse fetch(DSRequest dsRequest, RPCManager rpcman) throws Exception {
        DSResponse response = dsRequest.execute();

        @SuppressWarnings("unchecked")
        List<Object> dataList =  response.getDataList();
        if (dataList == null || dataList.isEmpty())
            return response;

        // A request parameter takes precedence, and criteria is consulted only when the parameter
        // is absent. With neither, the records are returned unchanged.
        String refPath = (String) dsRequest.getParameter("relationalRef");
        if (refPath == null) {
            Map crit = dsRequest.getCriteria();
            if (crit != null)
                refPath = (String)crit.get("relationalRef");
        }
        if (refPath == null)
            return response;

        // Iterate dataList and capture the relatedFieldValue which is the value of the
        // refPath relative to the source record.  If there is path preceding the field name,
        // treat that as a path to a related datasource and capture the related record as well
        List<Object> newDataList = new ArrayList<Object>();
        for (Object obj : dataList) {
            // Each record is copied so the added keys go into new maps and the maps in dataList
            // are not modified.
            Map record = new HashMap((Map)obj);

            Object relatedFieldValue = dsRequest.getRelatedFieldValue(refPath, record);
            // The value is stored as a string, so 42 is sent as "42". Null stays null.
            record.put("_relatedFieldValue", relatedFieldValue == null ? null : relatedFieldValue.toString());

            Map relatedRecord = null;
            if (refPath.contains(".")) {
                // if it is a path, and not just a field name, capture the related record via dsRequest
                String relatedDsPath = refPath.substring(0, refPath.lastIndexOf('.'));
                relatedRecord = dsRequest.getRelatedRecord(relatedDsPath, record);
            }

            // render the related record as a pretty print string
            record.put("_relatedRecord", relatedRecord == null ? null : DataTools.prettyPrint(relatedRecord));

            newDataList.add(record);
        }
        // The augmented copies replace the original data in the response.
        response.setData(newDataList);

        return response;
    }
}
