/*
 * Holds a field, an operator ID and one value. The operator may be given as an ID string or as an
 * OperatorBase, whose getID result is what gets stored. toString prints field, operator and value
 * in braces.
 */
package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.DefaultOperators;
import com.belvenix.criteria.OperatorBase;

public class SimpleCriterion implements Criterion {
	String mOperatorId;
	String mFieldName;
	Object mValue;

	public String getOperatorId() {
		return mOperatorId;
	}

	public void setOperatorId(String operatorId) {
		mOperatorId=operatorId;
	}
	
	public void setOperatorId(OperatorBase operatorId) {
		// Only the ID string is kept, not the operator object; a null operator throws here.
		mOperatorId=operatorId.getID();
	}
	
	public void setFieldName(String fieldName) {
		mFieldName=fieldName;
	}
	
	public String getFieldName() {
		return mFieldName;
	}
	
	public void setValue(Object value) {
		mValue=value;
	}
	
	public Object getValue() {
		return mValue;
	}
	
	public SimpleCriterion(String fieldName, String operatorId, Object value) {
		setFieldName(fieldName);
		setOperatorId(operatorId);
		setValue(value);
	}
	
	/**
	 * Without an operator the field must equal the value.
	 */
	public SimpleCriterion(String fieldName, Object value) {
		this(fieldName, DefaultOperators.Equals, value);
	}
	
	public SimpleCriterion(String fieldName, OperatorBase operatorId, Object value) {
		setFieldName(fieldName);
		setOperatorId(operatorId);
		setValue(value);
	}
	
	public String toString() {
		return "{"+mFieldName+" "+mOperatorId+" "+mValue+"}";
	}
}
