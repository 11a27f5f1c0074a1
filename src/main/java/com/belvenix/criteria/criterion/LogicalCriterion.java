/*
 * Groups child criteria under one operator ID; this is the node type whose children
 * AdvancedCriteria's field lookups descend into. It has no field or value of its own: setFieldName
 * and setValue throw, and both getters return null.
 */
package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LogicalCriterion implements Criterion {
	String mOperatorId;
	List<Criterion> mCriteria;

	public String getOperatorId() {
		return mOperatorId;
	}

	public void setOperatorId(String operatorId) {
		mOperatorId=operatorId;
	}
	
	/**
	 * The list is copied, so later changes to the caller's list, or to the array behind a varargs
	 * call, do not reach this node.
	 */
	public void setCriteria(List<Criterion> criteria) {
		mCriteria = new ArrayList<Criterion>(criteria);
	}
	
	public List<Criterion> getCriteria() {
		return mCriteria;
	}
	
	public void setFieldName(String fieldName) {
		throw new IllegalArgumentException();
	}
	
	public String getFieldName() {
		return null;
	}
	
	public void setValue(Object value) {
		throw new IllegalArgumentException();
	}
	
	public Object getValue() {
		return null;
	}
	
	public LogicalCriterion(String operatorId, List<Criterion> criteria) {
		setOperatorId(operatorId);
		setCriteria(criteria);
	}

	public LogicalCriterion(String operatorId, Criterion... criteria) {
		setOperatorId(operatorId);
		setCriteria(Arrays.asList(criteria));
	}
	
	public String toString() {
		return mOperatorId+":"+mCriteria;
	}
}
