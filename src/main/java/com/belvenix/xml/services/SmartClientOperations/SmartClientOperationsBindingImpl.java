/*
 * Exposes fetch, add, remove, update and transaction operations on a SOAP port. Each one converts
 * an incoming XMLRequest into a DSRequest, executes it, and converts the resulting DSResponse back
 * into an XMLResponse. All operations go through executeXMLRequest, which turns any exception into
 * a failure response carrying the exception text in a "data" element. Request conversion copies
 * paging, sorting, operation type and data source name, and decodes the first any-element into
 * records. Response conversion maps status codes, attaches validation errors and data as DOM
 * elements, and copies row counts when they are available.
 */
package com.belvenix.xml.services.SmartClientOperations;

import com.belvenix.base.Const;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis.message.MessageElement;

public class SmartClientOperationsBindingImpl 
    implements com.belvenix.xml.services.SmartClientOperations.SmartClientOperationsPort
{
    private static Logger log = new Logger(SmartClientOperationsBindingImpl.class.getName());

    public XMLResponse fetch(XMLRequest dsRequest) throws java.rmi.RemoteException {
        return executeXMLRequest(dsRequest, "fetch");
    }

    public XMLResponse add(XMLRequest dsRequest) throws java.rmi.RemoteException {
        return executeXMLRequest(dsRequest, "add");
    }

    public XMLResponse remove(XMLRequest dsRequest) throws java.rmi.RemoteException {
        return executeXMLRequest(dsRequest, "remove");
    }

    public XMLResponse update(XMLRequest dsRequest) throws java.rmi.RemoteException {
        return executeXMLRequest(dsRequest, "update");
    }

    public TransactionResponse executeTransaction(TransactionRequest transaction) 
        throws java.rmi.RemoteException {
		// The response echoes the caller's transaction number so replies can be matched to
		// requests.
		TransactionResponse transactionResponse = new TransactionResponse();
		transactionResponse.setTransactionNum(transaction.getTransactionNum());
        XMLRequest[] xmlRequests = transaction.getOperations();
        // A transaction with no operations yields a response with an empty responses array rather
        // than a null one.
        if (xmlRequests == null) xmlRequests = new XMLRequest[0];
        XMLResponse[] xmlResponses = new XMLResponse[xmlRequests.length];
        // Operations run one by one in array order. A failing operation becomes a failure response
        // at the same index, and the remaining operations still run.
        for (int i = 0; i < xmlRequests.length; i++) {
            // Passing null keeps whatever operation type each nested request carries itself.
            xmlResponses[i] = executeXMLRequest(xmlRequests[i], null);
        }
        transactionResponse.setResponses(xmlResponses);
        return transactionResponse;
    }

    private XMLResponse executeXMLRequest(XMLRequest xmlRequest, String operationType) {
        try {
            DSRequest dsRequest = xmlRequestToDSRequest(xmlRequest);
            // A non-null type from the public method replaces the operationType the XML carried,
            // which xmlRequestToDSRequest has already set.
            if (operationType != null) {
                dsRequest.setOperationType(operationType);
            } 
            DSResponse dsResponse = dsRequest.execute();
            return dsResponseToXMLResponse(dsResponse);
        } catch (Exception e) {
			XMLResponse xmlResponse = new XMLResponse();
			xmlResponse.setStatus(StatusCode.STATUS_FAILURE);
			// If serializing the exception text fails, slot 0 stays null, but the one-slot array
			// is still attached to the response.
			MessageElement[] anyList = new MessageElement[1];
            log.error("execution error", e);
            try {
                anyList[0] = new MessageElement(XML.collectionsToDOM(e.toString(), "data"));
            } catch (Exception ee) {
                log.error("Can't serialize error message", ee);
            }
			xmlResponse.set_any(anyList);
            return xmlResponse;
		}
    }

    private DSRequest xmlRequestToDSRequest(XMLRequest xmlRequest) throws Exception {
        DSRequest dsRequest = new DSRequest();
        // The config repeats operationType and dataSource from the request. textMatchStyle is
        // passed only through this map, not set on the request directly.
        Map operationConfig = new HashMap();

        dsRequest.setOperationId(xmlRequest.getOperationId());

        Long startRow = xmlRequest.getStartRow();
        if (startRow != null) {
            dsRequest.setStartRow(startRow.longValue());
        }
        Long endRow = xmlRequest.getEndRow();
        if (endRow != null) {
            dsRequest.setEndRow(endRow.longValue());
        }
        String sortBy = xmlRequest.getSortBy();
        if (sortBy != null) {
            dsRequest.setSortBy(sortBy);
        }
        
        String operationType = xmlRequest.getOperationType();
        dsRequest.setOperationType(operationType);
        operationConfig.put("operationType", operationType);

        String dsName = xmlRequest.getDataSource();
        dsRequest.setDataSourceName(dsName);
        operationConfig.put("dataSource", dsName);

        String textMatchStyle = xmlRequest.getTextMatchStyle();
        if (textMatchStyle != null) {
            operationConfig.put("textMatchStyle", textMatchStyle);
        }

        MessageElement[] anyList = xmlRequest.get_any();
        if (anyList != null) {
            // Only the first any-element is read and any further elements are ignored. An empty
            // array throws here, and executeXMLRequest turns that into a failure response.
            MessageElement any = anyList[0];
            if (any != null) {
                // unmarshall criteria to DSRecords and set them on the request
                Object data = XML.toDSRecords(any.getAsDOM());
                dsRequest.setValues(data);
                // The same decoded object serves as both values and criteria, so one element works
                // for fetch filters and for add or update payloads.
                dsRequest.setCriteria(data);
            }
        }

        dsRequest.setOperationConfig(operationConfig);

        return dsRequest;
    }

    private XMLResponse dsResponseToXMLResponse(DSResponse dsResponse) throws Exception {
        XMLResponse xmlResponse = new XMLResponse();
        // An UNSET status is reported as success. A status matching none of the three known
        // constants leaves xmlStatus null.
        if (dsResponse.getStatus() != Const.UNSET) {
            int status = dsResponse.getStatus();
            StatusCode xmlStatus = null;
            if (status == DSResponse.STATUS_SUCCESS) {
                xmlStatus = StatusCode.STATUS_SUCCESS;
            }
            if (status == DSResponse.STATUS_FAILURE) {
                xmlStatus = StatusCode.STATUS_FAILURE;
            }
            if (status == DSResponse.STATUS_VALIDATION_ERROR) {
                xmlStatus = StatusCode.STATUS_VALIDATION_ERROR;
            }
            xmlResponse.setStatus(xmlStatus);
        } else {
            xmlResponse.setStatus(StatusCode.STATUS_SUCCESS);
        }
        // Validation errors travel in the second any-slot (any2), separately from the data slot.
        if (dsResponse.getStatus() == DSResponse.STATUS_VALIDATION_ERROR) {
            MessageElement[] anyList = new MessageElement[1];
            List errors = dsResponse.getErrors();
            log.warn("Errors: " + DataTools.prettyPrint(errors));
            String xmlErrors = XML.collectionsToXMLString(errors, "errors");
            log.warn("Errors as XML: " + xmlErrors);
            anyList[0] = new MessageElement(XML.collectionsToDOM(errors, "errors"));
			xmlResponse.set_any2(anyList);
        }
        
        // Each copy is guarded on its own, so a getter that throws leaves only that field unset
        // and does not abort the others.
        try {
            xmlResponse.setStartRow(new Long(dsResponse.getStartRow()));
        } catch (Exception e) {
            // leave unset
        }
        try {
            xmlResponse.setEndRow(new Long(dsResponse.getEndRow()));
        } catch (Exception e) {
            // leave unset
        }
        try {
            xmlResponse.setTotalRows(new Long(dsResponse.getTotalRows()));
        } catch (Exception e) {
            // leave unset
        }
        try {
            xmlResponse.setInvalidateCache(new Boolean(dsResponse.getInvalidateCache()));
        } catch (Exception e) {
            // leave unset
        }
        
        Object data = dsResponse.getData();
        if (data != null) {
            MessageElement[] anyList = new MessageElement[1];
            // This string form is built only for the log line, and the DOM sent back is produced
            // separately below.
            String xmlData = XML.collectionsToXMLString(data, "data");
            log.warn("dataAsXML: " + xmlData);
            anyList[0] = new MessageElement(XML.collectionsToDOM(data, 
                "data"));
			xmlResponse.set_any(anyList);
        } else {
			// When there is no data, the response gets an empty any-array instead of null.
			xmlResponse.set_any(new MessageElement[0]);
        }

        return xmlResponse;
    }
}
