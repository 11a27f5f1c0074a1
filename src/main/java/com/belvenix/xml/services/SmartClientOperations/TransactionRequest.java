/*
 * Carries one transaction for Axis to serialize: the client's transaction number and the
 * XMLRequest operations to run. The accessors only store and return the fields, and the static
 * block fills a TypeDesc through the shared XMLRequest.addElement helpers, so both fields become
 * elements in the service namespace.
 */
package com.belvenix.xml.services.SmartClientOperations;

/**
 * Several DataSource requests run in order (schema type TransactionRequest), with the number
 * the client gave the transaction.
 */
public class TransactionRequest implements java.io.Serializable {
    private java.lang.Long transactionNum;
    private XMLRequest[] operations;

    public TransactionRequest() {
    }

    public java.lang.Long getTransactionNum() {
        return transactionNum;
    }

    public void setTransactionNum(java.lang.Long transactionNum) {
        this.transactionNum = transactionNum;
    }

    public XMLRequest[] getOperations() {
        return operations;
    }

    public void setOperations(XMLRequest[] operations) {
        this.operations = operations;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(TransactionRequest.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName(XMLRequest.NAMESPACE, "TransactionRequest"));
        XMLRequest.addElement(typeDesc, "transactionNum", "long", true);
        // Optional and unbounded: minOccurs 0 with no upper bound, so each array entry becomes one
        // repeated operations element of type XMLRequest, while transactionNum above is an
        // optional single xsd:long.
        XMLRequest.addElement(typeDesc, "operations", new javax.xml.namespace.QName(XMLRequest.NAMESPACE, "XMLRequest"), true, true);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
