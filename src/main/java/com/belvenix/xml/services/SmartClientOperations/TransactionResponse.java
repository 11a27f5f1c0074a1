package com.belvenix.xml.services.SmartClientOperations;

/**
 * The responses to a TransactionRequest (schema type TransactionResponse), one for each of its
 * operations and in their order, with the transaction's number.
 */
public class TransactionResponse implements java.io.Serializable {
    private java.lang.Long transactionNum;
    private XMLResponse[] responses;

    public TransactionResponse() {
    }

    public java.lang.Long getTransactionNum() {
        return transactionNum;
    }

    public void setTransactionNum(java.lang.Long transactionNum) {
        this.transactionNum = transactionNum;
    }

    public XMLResponse[] getResponses() {
        return responses;
    }

    public void setResponses(XMLResponse[] responses) {
        this.responses = responses;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(TransactionResponse.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName(XMLRequest.NAMESPACE, "TransactionResponse"));
        XMLRequest.addElement(typeDesc, "transactionNum", "long", true);
        XMLRequest.addElement(typeDesc, "responses", new javax.xml.namespace.QName(XMLRequest.NAMESPACE, "XMLResponse"), true, true);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
