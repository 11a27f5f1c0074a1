package com.belvenix.criteria;

import java.util.Map;

/**
 * A search operator, registered under its ID. It decides whether a record matches a criterion
 * that uses it; logical operators evaluate their child criteria through the passed Evaluator, so
 * that operators registered with that Evaluator apply to the children as well.
 */
public interface Operator {

    public String getID();

    public boolean condition(Map values, Criterion criterion, Evaluator evaluator) throws Exception;
}
