package com.belvenix.xml.services.SmartClientOperations;

/**
 * The status of an XMLResponse: the enumeration StatusCode of the service's schema.
 */
public class StatusCode implements java.io.Serializable {
    private java.lang.String _value_;
    private static java.util.HashMap _table_ = new java.util.HashMap();

    // Constructor
    protected StatusCode(java.lang.String value) {
        _value_ = value;
        _table_.put(_value_,this);
    }

    public static final java.lang.String _STATUS_SUCCESS = "STATUS_SUCCESS";
    public static final java.lang.String _STATUS_FAILURE = "STATUS_FAILURE";
    public static final java.lang.String _STATUS_VALIDATION_ERROR = "STATUS_VALIDATION_ERROR";
    public static final StatusCode STATUS_SUCCESS = new StatusCode(_STATUS_SUCCESS);
    public static final StatusCode STATUS_FAILURE = new StatusCode(_STATUS_FAILURE);
    public static final StatusCode STATUS_VALIDATION_ERROR = new StatusCode(_STATUS_VALIDATION_ERROR);

    /**
     * The constant of an XML value; the enumeration's deserializer calls it.
     */
    public static StatusCode fromString(java.lang.String value)
          throws java.lang.IllegalArgumentException {
        StatusCode enumeration = (StatusCode)
            _table_.get(value == null ? null : value.trim());
        if (enumeration==null) throw new java.lang.IllegalArgumentException("Not a StatusCode: " + value);
        return enumeration;
    }

    /**
     * The XML value; the enumeration's serializer writes it.
     */
    public java.lang.String toString() { return _value_;}
}
