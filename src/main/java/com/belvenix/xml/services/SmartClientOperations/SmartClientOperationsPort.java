package com.belvenix.xml.services.SmartClientOperations;

/**
 * The port type of the DataOperations web service (WEB-INF/wsdl/DataOperations.wsdl): each
 * operation runs DataSource requests and answers in XML.
 */
public interface SmartClientOperationsPort extends java.rmi.Remote {

    /** Runs a fetch on the request's DataSource; the response holds the records. */
    public XMLResponse fetch(XMLRequest dsRequest) throws java.rmi.RemoteException;

    /** Adds the record the request carries. */
    public XMLResponse add(XMLRequest dsRequest) throws java.rmi.RemoteException;

    /** Removes the record whose primary key the request carries. */
    public XMLResponse remove(XMLRequest dsRequest) throws java.rmi.RemoteException;

    /** Updates the record whose primary key the request carries with the request's values. */
    public XMLResponse update(XMLRequest dsRequest) throws java.rmi.RemoteException;

    /** Runs several requests in order and returns one response for each. */
    public TransactionResponse executeTransaction(TransactionRequest transaction) throws java.rmi.RemoteException;
}
