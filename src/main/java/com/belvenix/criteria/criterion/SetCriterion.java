/*
 * Holds a field, an operator ID and a list of values in place of a single value, so setValue
 * throws and getValue returns null. AdvancedCriteria.getFieldValue reads getValues for this type
 * instead.
 */
package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.OperatorBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SetCriterion implements Criterion {
	String mOperatorId;
	String mFieldName;
	List mValues;
	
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
	
	/**
	 * Both setters copy into a new ArrayList, so the criterion keeps its own list whatever the
	 * caller later does to the collection or array it passed; a null argument makes the copy
	 * throw.
	 */
	public void setValues(Collection values) {
		mValues = new ArrayList(values);
	}
	
	public void setValues(Object[] values) {
		mValues = new ArrayList(Arrays.asList(values));
	}
	
	public Collection getValues() {
		return mValues;
	}
	
	public SetCriterion(String fieldName, String operatorId, Collection values) {
		setFieldName(fieldName);
		setOperatorId(operatorId);
		setValues(values);
	}
	
	public SetCriterion(String fieldName, OperatorBase operator, Collection values) {
		this(fieldName, operator.getID(), values);
	}
	
	public SetCriterion(String fieldName, String operatorId, Object[] values) {
		setFieldName(fieldName);
		setOperatorId(operatorId);
		setValues(values);
	}
}
