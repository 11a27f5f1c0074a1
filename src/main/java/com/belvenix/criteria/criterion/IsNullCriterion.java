/*
 * A field-only criterion: the constructor fixes the operator ID to ID, and it holds no value, so
 * setValue throws IllegalArgumentException and getValue returns null; toString prints field and
 * operator in braces.
 */
package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

public class IsNullCriterion implements Criterion {
	static public final String ID = "isNull";

	String mOperatorId;
	String mFieldName;
	
	public String getOperatorId() {
		return mOperatorId;
	}

	public void setOperatorId(String operatorId) {
		mOperatorId=operatorId;
	}
	
	public void setFieldName(String fieldName) {
		mFieldName=fieldName;
	}
	
	public String getFieldName() {
		return mFieldName;
	}
	
	public void setValue(Object value) {
		throw new IllegalArgumentException();
	}
	
	public Object getValue() {
		return null;
	}
	
	public IsNullCriterion(String fieldName) {
		setFieldName(fieldName);
		setOperatorId(ID);
	}
	
	public String toString() {
		return "{"+mFieldName+" "+mOperatorId+"}";
	}
}
