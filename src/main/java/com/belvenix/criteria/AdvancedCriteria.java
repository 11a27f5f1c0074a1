package com.belvenix.criteria;

import com.belvenix.criteria.criterion.AndCriterion;
import com.belvenix.criteria.criterion.CustomCriterion;
import com.belvenix.criteria.criterion.LogicalCriterion;
import com.belvenix.criteria.criterion.NotCriterion;
import com.belvenix.criteria.criterion.OrCriterion;
import com.belvenix.criteria.criterion.RangeCriterion;
import com.belvenix.criteria.criterion.SetCriterion;
import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.LinkedMap;
import org.apache.commons.lang.ObjectUtils;

public class AdvancedCriteria {
    protected static Logger log = new Logger(AdvancedCriteria.class);
    public static final String CONSTRUCTOR_NAME = "AdvancedCriteria";
    
    
    
    /**
     * Root of the criterion tree; may be null until addCriteria is first called.
     */
    Criterion criteria;

	// whether strict or relaxed SQL filtering should be used; null when not specified
	Boolean strictSQLFiltering = null;
    
	public AdvancedCriteria(Criterion _criteria) {
	    this.criteria=_criteria;

		// strictSQLFiltering is only picked up when the criterion is itself a map; a non-Boolean
		// value there fails the cast.
		if (criteria instanceof Map) {
			Map crit = (Map) criteria;
			if (crit.get("strictSQLFiltering") != null) 
				strictSQLFiltering = (Boolean) crit.get("strictSQLFiltering");
		}
		
	}
    
	
	
    public AdvancedCriteria(Operator operator,Criterion[] criteria) {
        this(operator.getID(),criteria);
    }
    
    public AdvancedCriteria(String strOper,Criterion... criteria) {
        // A single child is used as-is except under Not, which must still wrap it to negate it.
        if (criteria.length == 1) {
            // if it is a NOT then wrap it
            if (strOper.equals(DefaultOperators.Not.getID())) this.criteria = new NotCriterion(criteria);
            else this.criteria = criteria[0];
        } else {
            // Any operator other than And, Or or Not becomes a generic logical criterion carrying
            // that operator ID.
            if (strOper.equals(DefaultOperators.And.getID())) this.criteria = new AndCriterion(criteria);
            else if (strOper.equals(DefaultOperators.Or.getID())) this.criteria = new OrCriterion(criteria);
            else if (strOper.equals(DefaultOperators.Not.getID())) this.criteria = new NotCriterion(criteria);
            else this.criteria = new LogicalCriterion(strOper,criteria);
        }        
    }
    
    public Object getFieldValue(String fieldName) {
        Criterion c = getFieldCriterion(fieldName);
        if (c != null) {
            try {
                // Set criteria hold several values, so the whole value collection is returned
                // instead of a single value.
                if (c instanceof SetCriterion) {
                	return ((SetCriterion)c).getValues();
                } else {
                	return c.getValue();
                }
            } catch (Exception e) {
                // A criterion whose value cannot be read is reported the same as no criterion for
                // the field.
                return null;
            }    
        }
        return null;
    }
    
    public Criterion getFieldCriterion(String fieldName) {
        return getFieldCriterion(fieldName,criteria);
    }
    
    /**
     * Depth-first search returning the first leaf whose field name matches; logical nodes never
     * match themselves.
     */
    public Criterion getFieldCriterion(String fieldName,Criterion criteria) {
        if (criteria instanceof LogicalCriterion) {
            LogicalCriterion lc = (LogicalCriterion) criteria;
            if (lc.getCriteria() != null) {
                for (Criterion c : lc.getCriteria()) {
                    Criterion res = getFieldCriterion(fieldName,c);
                    if (res != null) return res;
                }
            }
        } else if (criteria != null && criteria.getFieldName() != null && criteria.getFieldName().equals(fieldName)) return criteria;
        else return null;
        
        return null;
    }
    
   
	public void setStrictSQLFiltering(Boolean strictSQLFiltering) {
		this.strictSQLFiltering = strictSQLFiltering;
	}
	public Boolean getStrictSQLFiltering() {
		return strictSQLFiltering;
	}

	
    public Set<Criterion> getFieldCriterions(String fieldName) {
        return getFieldCriterions(fieldName,criteria,new HashSet<Criterion>());
    }
    
    public Set<Criterion> getFieldCriterions(String fieldName,Criterion criteria,Set<Criterion> resultAccumulator) {
        if (criteria instanceof LogicalCriterion) {
            LogicalCriterion lc = (LogicalCriterion) criteria;
            if (lc.getCriteria() != null) {
                for (Criterion c : lc.getCriteria()) {
                    getFieldCriterions(fieldName,c,resultAccumulator);
                }
            }
        } else {
            // A null criteria here adds nothing, like the single-result search, which checks for
            // null.
            if (criteria != null && criteria.getFieldName() != null && fieldName.equals(criteria.getFieldName())) resultAccumulator.add(criteria);
        }
        
        return resultAccumulator;
    }
    
    public Map<String,Object> getCriteriaAsMap() {
    	// Operators are looked up only among the defaults, so custom operators fall through to the
    	// CustomCriterion branch.
    	Operator o = (Operator) DefaultOperators.getDefaultOperatorMap().get(criteria.getOperatorId());
    	if (o instanceof OperatorBase) {
    		Map<String,Object> result = ((OperatorBase) o).convertToMap(criteria);
            result.put("_constructor",CONSTRUCTOR_NAME);
            if (getStrictSQLFiltering() != null)
                result.put("strictSQLFiltering",getStrictSQLFiltering());
    		return result;
    	} else if (criteria instanceof CustomCriterion) {
    		// Custom criteria are maps already; copying into a LinkedMap keeps their key order and
    		// leaves the original untouched.
    		@SuppressWarnings("unchecked") Map result = new LinkedMap((Map) criteria);
            result.put("_constructor",CONSTRUCTOR_NAME);
            if (getStrictSQLFiltering() != null)
                result.put("strictSQLFiltering",getStrictSQLFiltering());
    		return result;
    	}

        // Null when the operator is neither a default operator nor a custom map criterion.
        return null;
    }
    
	public static boolean isAdvancedCriteria(Map<String,Object> criteriaMap) {
		// The constructor marker is compared case-insensitively; a missing marker becomes the
		// string "null" and fails.
		return criteriaMap != null && CONSTRUCTOR_NAME.equalsIgnoreCase(String.valueOf(criteriaMap.get("_constructor")));
	}
	
	public static Map<String,Object> getFlattenedFieldValueMap(Map<String,Object> criteria) {
    	Map<String,Object> fieldValueMap = new HashMap<String,Object>();
    	
    	if (!isAdvancedCriteria(criteria))
    		return fieldValueMap;
    	
		// Only a list under "criteria" is walked; a single nested map there yields an empty
		// result.
		Object o = criteria.get("criteria");

		if (o instanceof List) {
			@SuppressWarnings("unchecked") List<Object> objects = (List<Object>) o;
			for (Object tempObj : objects) {
				if (tempObj instanceof Map) {
					@SuppressWarnings("unchecked") Map<String, Object> tempObjMap = (Map<String, Object>) tempObj;
					// if this object has a fieldName assume we've reached the
					// bottom of the criteria for this advanced criteria
					String fieldName = ObjectUtils.toString(tempObjMap
							.get("fieldName"), null);
					// First value wins: for "a = 1 or a = 2" the map holds a -> 1, and later or
					// nested entries never overwrite it.
					if (fieldName != null) {
						//don't update this map if we've already encountered
						//this same fieldName
						if (!fieldValueMap.containsKey(fieldName)) {
							fieldValueMap.put(ObjectUtils.toString(fieldName),
									tempObjMap.get("value"));
						}
					} else if (CONSTRUCTOR_NAME.equalsIgnoreCase(String
							.valueOf(tempObjMap.get("_constructor")))) {
						// recur into the new map
						Map<String, Object> subMap = getFlattenedFieldValueMap(tempObjMap);
						for (Map.Entry<String, Object> entry : subMap.entrySet()) {
							//don't allow any key/value pairs to overwrite
							//a fieldName/value pair found earlier in the
							//search
							if (!fieldValueMap.containsKey(entry.getKey())) {
								fieldValueMap.put(entry.getKey(), entry
									.getValue());
							}
						}
					}
				}
			}
		}
		
		
	

		return fieldValueMap;
	}
    
    
    public static Map<String,Object> getCriteriaAsMap(Criterion criterion) {
    	Operator o = (Operator) DefaultOperators.getDefaultOperatorMap().get(criterion.getOperatorId());
    	if (o instanceof OperatorBase) {
    		return ((OperatorBase) o).convertToMap(criterion);
    	} else if (criterion instanceof CustomCriterion) {
    		return new LinkedMap((Map)criterion);
    	}

        return null;
    }
    

/*
 * UTILITY METHODS
 * To build up an AdvancedCriteria object using other structural forms.
 */
    
    /**
     * Given a Collection, return an AdvancedCriteria built from it
     * <p/>
     * For example:
     * <pre><code>
     * // first, construct a list of maps to represent the criteria
     * Map filter1 = new HashMap();
     * filter1.put("fieldName", "field1");
     * filter1.put("operator", "iContains");
     * filter1.put("value", "player");
     * array.add(filter1);
     * Map filter2 = new HashMap();
     * filter2.put("fieldName", "field2");
     * filter2.put("operator", "iContains");
     * filter2.put("value", "player");
     * array.add(filter2);
     * 
     * // build the AdvancedCriteria object, with a single operator (AND) and the list of two criteria
     * AdvancedCriteria crit = AdvancedCriteria.fromCollections(array);
     * </code></pre>
     */
    public static AdvancedCriteria fromCollections(Object criteria) {
    	// With no operator given, Equals is passed down; for a list it is not And or Or, so the
    	// list is joined with And.
    	return fromCollections(criteria, DefaultOperators.Equals.getID());
    }

    /**
     * Given a Collection, return an AdvancedCriteria built from it, specifying the operator to apply
     * to the contents.
     */
    public static AdvancedCriteria fromCollections(Object criteria, String operator) {
    	return fromCollections(criteria, operator, null);
    }

    /**
     * Given a Collection, return an AdvancedCriteria built from it, specifying the operator to apply
     * to the contents.
     */
    public static AdvancedCriteria fromCollections(Object criteria, OperatorBase operator) {
    	return fromCollections(criteria, operator.getID(), null);
    }

    /**
     * Given a Collection, return an AdvancedCriteria built from it, specifying the operator to apply
     * to the contents. If using simple criteria, will use the field type as declared in req's dataSource
     * to determine the operator to apply (e.g. the passed operator or equals)
     */
    public static AdvancedCriteria fromCollections(Object criteria,OperatorBase operator,DSRequest req) {
    	return fromCollections(criteria,operator.getID(),req);
    }

    /**
     * Given a Collection, return an AdvancedCriteria built from it, specifying the operator to apply
     * to the contents. If using simple criteria, will use the field type as declared in req's dataSource
     * to determine the operator to apply (e.g. the passed operator or equals)
     */
    public static AdvancedCriteria fromCollections(Object criteria,String operator,DSRequest req) {
    	// it is either a List (or a Collection) or a Map.  We need to create nested maps from this Map

    	List l = null;

    	if (criteria instanceof List) {
    		l = (List) criteria;
    	} else if (criteria instanceof Collection) {
    		// Other collections are copied so they can be indexed like a list.
    		l = new ArrayList((Collection) criteria);
    	}

    	if (l != null) {
    		// An empty list means no criteria at all and gives null, not an empty
    		// AdvancedCriteria.
    		if (l.size() == 0) return null;
    		else
    			if (l.size() == 1) {
    				// just take the first item and parse it
    				return DataSource.parseAdvancedCriteria((Map) l.get(0));
    			} 
    			else {
    				// create an AdvancedCriteria map with specified operator
    				// with all items in the list
    				Map advCritMap = new HashMap();
    				advCritMap.put("_constructor",CONSTRUCTOR_NAME);
    				// Only And or Or can join the items; any other operator, including the default
    				// Equals, falls back to And.
    				if (operator != null && (DefaultOperators.Or.getID().equals(operator) || DefaultOperators.And.getID().equals(operator)))
    					advCritMap.put("operator",operator);
    				else
    					advCritMap.put("operator",DefaultOperators.And.getID());
    				advCritMap.put("criteria",l);
    				return DataSource.parseAdvancedCriteria(advCritMap);
    			}
    	}

    	if (criteria instanceof Map) {
    		// it is a simple map, so we'll have to walk over it and convert to advanced criteria form
    		Map criteriaMap = (Map) criteria;
    		
    		String contsructor = (String) criteriaMap.get("_constructor");
    		// A map already in advanced form is parsed directly; the match here is case-sensitive,
    		// unlike isAdvancedCriteria.
    		if (CONSTRUCTOR_NAME.equals(contsructor)){
    			return DataSource.parseAdvancedCriteria(criteriaMap);
    		}
    		List c = new ArrayList();

    		BasicDataSource ds = null;
    		if (req != null) {
    		    try {
    		        // A failed lookup leaves ds null, so every field then falls back to equality.
    		        ds = (BasicDataSource) req.getDataSource();
    		    } catch (Exception e) {
    		        log.warn("Exception converting criteria",e);    		    
    		    }
    		}

    		for (Object key:criteriaMap.keySet()) {
    			Map critMap = new HashMap();

    			String overriddenOperator = operator;
    			Object value = criteriaMap.get(key);
  
    			if (ds != null) {
    			    DSField field = ds.getField((String) key);
    				// A key that is not a field of the DataSource keeps the passed operator
    				// unchanged.
    				if (field != null) {
    				    try {
        					String type = ds.getSimpleBaseType(field.getType());

        					// text fields, and numeric fields given a string value, keep the passed operator;
        					// everything else uses an equals clause
        					if ("text".equals(type) || (("integer".equals(type) || "float".equals(type)) && value instanceof String)) {
        						// operator is of the correct type so pass it through 'as is'
        					} else {
        						// A numeric field with a numeric value, for example, is matched
        						// with equals even when iContains was passed.
        						overriddenOperator = DefaultOperators.Equals.getID();
        					}
    				    } catch (Exception e) {
    	                    log.warn("Exception converting criteria",e);    		    
    				    }
    				}
    			} else {
    				// without a DataSource match every field by equality
    				overriddenOperator = DefaultOperators.Equals.getID();
    			}
    			critMap.put("operator",overriddenOperator);
    			critMap.put("fieldName",key);
    			// Each key becomes one leaf, so {a:1, b:2} yields two leaves joined by And unless
    			// Or was passed.
    			critMap.put("value",criteriaMap.get(key));

    			c.add(critMap);
    		}
    		
    		Map advCritMap = new HashMap();
			advCritMap.put("_constructor",CONSTRUCTOR_NAME);
			if (operator != null && (DefaultOperators.Or.getID().equals(operator) || DefaultOperators.And.getID().equals(operator)))
				advCritMap.put("operator",operator);
			else
				advCritMap.put("operator",DefaultOperators.And.getID());
			advCritMap.put("criteria",c);
			return DataSource.parseAdvancedCriteria(advCritMap);
    	}

    	return null;
    }

 
	public void addCriteria(Criterion c) {
		if (criteria == null) {
			// The first criterion starts a fresh And group, so later additions always combine with
			// And.
			criteria = new AndCriterion(c);
		} else
			if (criteria instanceof AndCriterion) {
				// Appends into the existing And group's list in place instead of nesting a new
				// group.
				List<Criterion> list = ((AndCriterion)criteria).getCriteria();
				list.add(c);
			} else {
				// A non-And root becomes the second child of a new And group, after the added
				// criterion.
				Criterion andC = new AndCriterion(c);
				List<Criterion> list = ((AndCriterion)andC).getCriteria();
				list.add(criteria);
				criteria = andC;
			}
	}
	
	// add range criteria
	public void addCriteria(String fieldName,OperatorBase operator,Object start,Object end) {
		// Only the four between variants take a start and end; anything else is rejected before
		// building the range.
		if (!(operator.getID().equals(DefaultOperators.Between.getID()) || operator.getID().equals(DefaultOperators.BetweenInclusive.getID()) ||
				operator.getID().equals(DefaultOperators.IBetween.getID()) || operator.getID().equals(DefaultOperators.IBetweenInclusive.getID())))
			throw new IllegalArgumentException("The passed operator may only be of the type that takes a start and end value such as \"between\" etc.");
		RangeCriterion c = new RangeCriterion(fieldName,operator.getID(),(Comparable) start, (Comparable) end);
		addCriteria(c);
	}

	// add simple criteria
	public void addCriteria(String fieldName,OperatorBase operator,Object value) {
		// The mirror check: range operators need two values, so the single-value form refuses
		// them.
		if (operator.getID().equals(DefaultOperators.Between.getID()) || operator.getID().equals(DefaultOperators.BetweenInclusive.getID()) ||
		    operator.getID().equals(DefaultOperators.IBetween.getID()) || operator.getID().equals(DefaultOperators.IBetweenInclusive.getID()))
			throw new IllegalArgumentException("The passed operator may only be of the type that takes a singular value such as \"and\" etc. ");

		SimpleCriterion c = new SimpleCriterion(fieldName,operator,value);
		addCriteria(c);
	}

	public Criterion asCriterion() {
		return  criteria;
	}
	
	public String toString() {
		return "AdvancedCriteria:["+criteria+"]";
	}
}
