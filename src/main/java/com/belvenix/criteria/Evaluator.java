/*
 * Decides whether a map of field values matches a parsed criteria tree, and builds such trees from
 * raw criteria maps. evaluateCriterion looks up the operator named by a criterion's ID and lets it
 * decide the match, passing this evaluator along. parseCriterion gives a raw map to a built-in
 * operator that can parse it, or wraps it as a CustomCriterion. getPathValue resolves dotted field
 * names through nested maps.
 */
package com.belvenix.criteria;

import com.belvenix.criteria.criterion.CustomCriterion;
import com.belvenix.log.Logger;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

public class Evaluator {
	public static Logger log = new Logger(Evaluator.class.getName());

	/**
	 * Operators added at runtime, keyed by ID; this stays null until the first addSearchOperator
	 * call.
	 */
	private Map<String, Operator> customOperators;

	//
	// RUNTIME METHODS
	// ---------------------------------------------------------------------------------------------------------------

	// compare a single value against Simple Criteria; valuesMatchCriteria method accepts a map of fieldName:value pairs

	public void addSearchOperator(Operator op) {
		if (customOperators == null)
			customOperators = new HashMap<String, Operator>();

		// Both branches only warn. The put below always replaces any operator already stored under
		// the same ID.
		if (customOperators.containsValue(op))
			log.warn("Attempted to add existing operator " + op.getID()
					+ " - replacing");
		else if (customOperators.containsKey(op.getID()))
			log.warn("Two different operators have the same ID " + op.getID()
					+ " - replacing.");

		customOperators.put(op.getID(), op);

	}

	Operator getSearchOperator(String id) {
		// Built-in operators are checked first, so a custom operator stored under a built-in ID is
		// never returned here.
		Object o = DefaultOperators.getDefaultOperatorMap().get(id);
		if (o == null && customOperators != null)
			o = customOperators.get(id);
		return (Operator) o;
	}
	
	@SuppressWarnings("rawtypes")
	public boolean valuesMatchCriteria(Map values, SimpleCriteria sc, String textMatchStyle) throws Exception {
		return sc.valuesMatchCriteria(values, textMatchStyle);
	}

	@SuppressWarnings("rawtypes")
	public boolean valuesMatchCriteria(Map values, AdvancedCriteria ac) throws Exception {
		return evaluateCriterion(values, ac.criteria);
	}
	
	@SuppressWarnings("rawtypes")
	public boolean evaluateCriterion(Map values, Criterion criterion) throws Exception {
		if (criterion == null) {
		    throw new Exception("Null criterion found (Invalid operator ID probably used)");
		} else {
			Operator operator = getSearchOperator(criterion.getOperatorId());
			if (operator == null) {
				throw new Exception("No operator for id="+criterion.getOperatorId());
			}
			// An exception from the operator's condition is swallowed and counts as no match. A
			// null criterion or an unknown operator ID still throws.
			try {
				return operator.condition(values, criterion, this);
			} catch (Exception e) {
				// a failing condition counts as no match
			}
			return false;
		}
	}

	// ---------------------------------------------------------------------------------------------------------------
	// INITIALIZATION METHODS
	// ---------------------------------------------------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	public static AdvancedCriteria parseAdvancedCriteria(Map rawCriteria) {
		return new AdvancedCriteria(parseCriterion(rawCriteria));
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Criterion parseCriterion(Map rawCriteria) {
		// Set operator to EQUALS if we don't have one for criterion without inner criterion 
		if(rawCriteria.containsKey("operator") == false && 
			rawCriteria.containsKey("fieldName") && rawCriteria.containsKey("value")) 
			rawCriteria.put("operator", "equals"); 

		Object objOperator = rawCriteria.get("operator");
		String operatorId = objOperator == null ? null : String.valueOf(objOperator);
		
		Map<String, Operator> operators = DefaultOperators.getDefaultOperatorMap();
		Operator operator = operators.get(operatorId);
		// A null ID, or any ID outside the built-in map, becomes a CustomCriterion. This includes
		// IDs registered through addSearchOperator, which this static method cannot see.
		if (operator != null && operator instanceof CanParseCriterion) {
			return ((CanParseCriterion) operator).parseCriterion(rawCriteria);
		} else {
			return new CustomCriterion(operatorId, rawCriteria);			
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Object getPathValue(Map values, String fieldPath) {
		if(!fieldPath.contains(".")) {
			return values.get(fieldPath);
		}
		// "address.city" reads values.get("address").get("city"); each part except the last must
		// resolve to a Map.
		String[] path = fieldPath.split("\\.");
		Object temp = values;
		for (String pathPart : path) {
			temp = ((Map)temp).get(pathPart);
		}
		return temp;
	}

	public static String getPathValueAsString(Map values, String fieldPath) {
		// ObjectUtils.toString turns a null result into an empty string.
		return ObjectUtils.toString(getPathValue(values, fieldPath));
	}

}
