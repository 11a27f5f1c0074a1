package com.belvenix.xml.services.SmartClientOperations;

/**
 * The response to an XMLRequest (schema type XMLResponse): the status, the paging of the
 * result, whether the client should drop its cached data, and, as any content, the unqualified
 * <code>&lt;data&gt;</code> element holding the records (or the error message) followed, after a
 * validation failure, by the unqualified <code>&lt;errors&gt;</code> element holding the errors
 * by field.
 */
public class XMLResponse implements java.io.Serializable, org.apache.axis.encoding.AnyContentType {
    private StatusCode status;
    private java.lang.Long startRow;
    private java.lang.Long endRow;
    private java.lang.Long totalRows;
    private java.lang.Boolean invalidateCache;
    private org.apache.axis.message.MessageElement [] _any;
    private org.apache.axis.message.MessageElement [] _any2;

    public XMLResponse() {
    }

    public StatusCode getStatus() {
        return status;
    }

    public void setStatus(StatusCode status) {
        this.status = status;
    }

    public java.lang.Long getStartRow() {
        return startRow;
    }

    public void setStartRow(java.lang.Long startRow) {
        this.startRow = startRow;
    }

    public java.lang.Long getEndRow() {
        return endRow;
    }

    public void setEndRow(java.lang.Long endRow) {
        this.endRow = endRow;
    }

    public java.lang.Long getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(java.lang.Long totalRows) {
        this.totalRows = totalRows;
    }

    public java.lang.Boolean getInvalidateCache() {
        return invalidateCache;
    }

    public void setInvalidateCache(java.lang.Boolean invalidateCache) {
        this.invalidateCache = invalidateCache;
    }

    /**
     * The any content, as written: the elements set by set_any (the <code>&lt;data&gt;</code>
     * element), then those set by set_any2 (the <code>&lt;errors&gt;</code> element).
     */
    public org.apache.axis.message.MessageElement [] get_any() {
        if (_any2 == null || _any2.length == 0) return _any;
        if (_any == null || _any.length == 0) return _any2;
        org.apache.axis.message.MessageElement [] all = new org.apache.axis.message.MessageElement[_any.length + _any2.length];
        System.arraycopy(_any, 0, all, 0, _any.length);
        System.arraycopy(_any2, 0, all, _any.length, _any2.length);
        return all;
    }

    public void set_any(org.apache.axis.message.MessageElement [] _any) {
        this._any = _any;
    }

    /**
     * Sets the any content that follows the data: the validation errors. It has no getter of its
     * own, so the serializer writes it only as part of get_any().
     */
    public void set_any2(org.apache.axis.message.MessageElement [] _any2) {
        this._any2 = _any2;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(XMLResponse.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName(XMLRequest.NAMESPACE, "XMLResponse"));
        XMLRequest.addElement(typeDesc, "status", new javax.xml.namespace.QName(XMLRequest.NAMESPACE, "StatusCode"), false, false);
        XMLRequest.addElement(typeDesc, "startRow", "long", true);
        XMLRequest.addElement(typeDesc, "endRow", "long", true);
        XMLRequest.addElement(typeDesc, "totalRows", "long", true);
        XMLRequest.addElement(typeDesc, "invalidateCache", "boolean", true);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        return typeDesc;
    }
}
