/*
 * Holds one DataSource request as a bean that Axis maps to the XMLRequest schema type: seven typed
 * fields plus the any content kept as MessageElements. The static block builds the type's TypeDesc
 * by calling addElement once per field. The two addElement overloads are also called by
 * XMLResponse and the transaction types, so the naming, occurrence and nillability rules set there
 * hold for every type of the service.
 */
package com.belvenix.xml.services.SmartClientOperations;

/**
 * A DataSource request of the DataOperations service (schema type XMLRequest): the DataSource,
 * the operation, paging and sorting, and, as the element's any content, one
 * <code>&lt;data&gt;</code> element holding the criteria or values as child elements
 * (<code>&lt;data&gt;&lt;fieldName&gt;value&lt;/fieldName&gt;...&lt;/data&gt;</code>).
 */
public class XMLRequest implements java.io.Serializable, org.apache.axis.encoding.AnyContentType {

    /** The target namespace of the service's WSDL and schema. */
    public static final java.lang.String NAMESPACE = "urn:DataOperations";

    /**
     * Only dataSource is registered as required; the other six fields get minOccurs 0 in the
     * static block.
     */
    private java.lang.String dataSource;
    private java.lang.String operationType;
    private java.lang.String operationId;
    private java.lang.Long startRow;
    private java.lang.Long endRow;
    private java.lang.String sortBy;
    private java.lang.String textMatchStyle;
    /**
     * The static block gives _any no ElementDesc; as an AnyContentType the bean exposes it through
     * get_any and set_any, which carry the element's any content, such as the data element.
     */
    private org.apache.axis.message.MessageElement [] _any;

    public XMLRequest() {
    }

    public java.lang.String getDataSource() {
        return dataSource;
    }

    public void setDataSource(java.lang.String dataSource) {
        this.dataSource = dataSource;
    }

    public java.lang.String getOperationType() {
        return operationType;
    }

    public void setOperationType(java.lang.String operationType) {
        this.operationType = operationType;
    }

    public java.lang.String getOperationId() {
        return operationId;
    }

    public void setOperationId(java.lang.String operationId) {
        this.operationId = operationId;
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

    public java.lang.String getSortBy() {
        return sortBy;
    }

    public void setSortBy(java.lang.String sortBy) {
        this.sortBy = sortBy;
    }

    public java.lang.String getTextMatchStyle() {
        return textMatchStyle;
    }

    public void setTextMatchStyle(java.lang.String textMatchStyle) {
        this.textMatchStyle = textMatchStyle;
    }

    public org.apache.axis.message.MessageElement [] get_any() {
        return _any;
    }

    public void set_any(org.apache.axis.message.MessageElement [] _any) {
        this._any = _any;
    }

    // Type metadata
    private static org.apache.axis.description.TypeDesc typeDesc =
        new org.apache.axis.description.TypeDesc(XMLRequest.class, true);

    static {
        typeDesc.setXmlType(new javax.xml.namespace.QName(NAMESPACE, "XMLRequest"));
        // Passing false makes dataSource the one required element of this type: minOccurs 1, while
        // every later call passes true for minOccurs 0.
        addElement(typeDesc, "dataSource", "string", false);
        addElement(typeDesc, "operationType", "string", true);
        addElement(typeDesc, "operationId", "string", true);
        addElement(typeDesc, "startRow", "long", true);
        addElement(typeDesc, "endRow", "long", true);
        addElement(typeDesc, "sortBy", "string", true);
        addElement(typeDesc, "textMatchStyle", "string", true);
    }

    /**
     * Describes the bean property fieldName as the element of the same name in the service's
     * namespace, of the XML Schema type xsdType; XMLResponse and the transaction types use it too.
     */
    static void addElement(org.apache.axis.description.TypeDesc typeDesc, java.lang.String fieldName,
                           java.lang.String xsdType, boolean optional) {
        // Qualifies the simple type name in the XML Schema namespace, so "long" becomes xsd:long,
        // and never marks the element unbounded; array fields need the five-argument form.
        addElement(typeDesc, fieldName, new javax.xml.namespace.QName("http://www.w3.org/2001/XMLSchema", xsdType), optional, false);
    }

    /**
     * Builds one ElementDesc and appends it to typeDesc: the Java property fieldName maps to an
     * element of the same local name in NAMESPACE.
     */
    static void addElement(org.apache.axis.description.TypeDesc typeDesc, java.lang.String fieldName,
                           javax.xml.namespace.QName xmlType, boolean optional, boolean unbounded) {
        org.apache.axis.description.ElementDesc elemField = new org.apache.axis.description.ElementDesc();
        elemField.setFieldName(fieldName);
        elemField.setXmlName(new javax.xml.namespace.QName(NAMESPACE, fieldName));
        elemField.setXmlType(xmlType);
        // Example: dataSource passes optional false and gets minOccurs 1; operationType passes
        // true and gets 0.
        elemField.setMinOccurs(optional ? 0 : 1);
        // Non-nillable for every element described here, so the schema offers no xsi:nil form for
        // them.
        elemField.setNillable(false);
        elemField.setMaxOccursUnbounded(unbounded);
        typeDesc.addFieldDesc(elemField);
    }

    /**
     * Return type metadata object
     */
    public static org.apache.axis.description.TypeDesc getTypeDesc() {
        // Axis looks up this static method on the bean class to get the metadata the static block
        // filled in.
        return typeDesc;
    }
}
