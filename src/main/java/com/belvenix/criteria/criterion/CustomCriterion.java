/*
 * A criterion held as a plain map: field name and value live under the fieldName and value keys,
 * beside any other entries copied from the constructor's data map, while the operator ID is a
 * separate field outside the map.
 */
package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;

import java.util.HashMap;
import java.util.Map;

public class CustomCriterion extends HashMap<String, Object> implements Criterion {
	private static final long serialVersionUID = 4138147010586837739L;

	private String operatorId;
	
	public String getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(String operator) {
		this.operatorId=operator;
	}
	
	public void setFieldName(String fieldName) {
		put("fieldName", fieldName);
	}
	
	public void setValue(Object value) {
		put("value", value);
	}
	
	public Object getValue() {
		return get("value");
	}
	
	public String getFieldName() {
		return (String)get("fieldName");
	}
	
	public CustomCriterion(String operatorId, Map<String, Object> data) {
		super(data);
		this.operatorId=operatorId;
	}
}
