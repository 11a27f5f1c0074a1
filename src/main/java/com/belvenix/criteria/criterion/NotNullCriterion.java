/*
 * A field-only criterion whose constructor fixes the operator ID to ID; it holds no value, so
 * setValue throws IllegalArgumentException and getValue returns null. Unlike the isNull criterion,
 * it has no toString of its own.
 */
package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

public class NotNullCriterion implements Criterion {
	static public final String ID = "notNull";
	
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
	
	public NotNullCriterion(String fieldName) {
		setFieldName(fieldName);
		setOperatorId(ID);
	}
}
