package com.belvenix.criteria;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the operators: holds the operator ID and converts a criterion that uses the operator
 * back to the client's criteria map form. This default form is {fieldName, operator, value};
 * operators whose criteria carry other operands (ranges, sets, child criteria) override
 * convertToMap.
 */
public abstract class OperatorBase implements Operator {

    protected String id;

    protected OperatorBase(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    public Map<String, Object> convertToMap(Criterion criterion) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if (criterion.getFieldName() != null) result.put("fieldName", criterion.getFieldName());
        result.put("operator", getID());
        result.put("value", criterion.getValue());
        return result;
    }

    public String toString() {
        return getID();
    }
}
