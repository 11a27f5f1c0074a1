/*
 * Relates a field to a second named field instead of to a value. The operator ID and both field
 * names come from the constructor. setValue throws and getValue returns null, since there is no
 * value to hold.
 */
package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

public class OtherFieldCriterion implements Criterion {
	String mOperatorId;
	String mFieldName;
	String mOtherFieldName;
	
	public String getOperatorId() {
		return mOperatorId;
	}

	public void setOperatorId(String operatorId) {
		mOperatorId=operatorId;
	}
	
	public void setFieldName(String fieldName) {
		mFieldName = fieldName;
	}
	
	public String getFieldName() {
		return mFieldName;
	}
	
	public void setOtherFieldName(String otherFieldName) {
		mOtherFieldName=otherFieldName;
	}
	
	public String getOtherFieldName() {
		return mOtherFieldName;
	}
	
	public void setValue(Object value) {
		throw new IllegalArgumentException();
	}
	
	public Object getValue() {
		return null;
	}
	
	public OtherFieldCriterion(String fieldName, String operatorId, String otherFieldName) {
		setOperatorId(operatorId);
		setFieldName(fieldName);
		setOtherFieldName(otherFieldName);
	}
}
