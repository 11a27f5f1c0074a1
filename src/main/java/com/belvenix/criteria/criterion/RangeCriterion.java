/*
 * Holds a field and an operator ID with lower and upper bounds kept as Comparable. The bounds take
 * the place of a single value, so setValue throws and getValue returns null. Each bound is stored
 * exactly as passed, null included.
 */
package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

public class RangeCriterion implements Criterion {
	String mOperatorId;
	String mFieldName;

	Comparable minValue;
	Comparable maxValue;
	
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
	
	public void setMin(Comparable minValue) {
		this.minValue=minValue;
	}
	
	public Comparable getMin() {
		return minValue;
	}
	
	public void setMax(Comparable maxValue) {
		this.maxValue=maxValue;
	}
	
	public Comparable getMax() {
		return maxValue;
	}
	
	public RangeCriterion(String fieldName, String operatorId, Comparable minValue, Comparable maxValue) {
		setFieldName(fieldName);
		setOperatorId(operatorId);
		this.minValue=minValue;
		this.maxValue=maxValue;
	}
}
