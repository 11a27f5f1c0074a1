package com.belvenix.criteria;

/**
 * One node of a criteria tree: a field, an operator ID and a value. Leaf criteria name a field
 * and carry the operand(s); logical criteria (and/or/not) carry child criteria instead. A record
 * is matched against a criterion in memory by the Operator registered under its operator ID (see
 * Evaluator), and the same Operator converts the criterion to and from the client's criteria map
 * form ({fieldName, operator, value}).
 */
public interface Criterion {

    public String getOperatorId();

    public void setOperatorId(String operatorId);

    public String getFieldName();

    public void setFieldName(String fieldName);

    public Object getValue();

    public void setValue(Object value);
}
