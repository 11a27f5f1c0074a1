/*
 * Wraps one root criterion tree and answers questions about it. Field lookups descend through
 * logical nodes to reach leaf criteria. getCriteriaAsMap turns the root back into a map tagged
 * with the _constructor marker. The static fromCollections methods go the other way, building
 * criterion maps that DataSource.parseAdvancedCriteria turns into a new instance.
 */
package com.belvenix.criteria;

import com.belvenix.criteria.criterion.AndCriterion;
import com.belvenix.criteria.criterion.CustomCriterion;
import com.belvenix.criteria.criterion.LogicalCriterion;
import com.belvenix.criteria.criterion.NotCriterion;
import com.belvenix.criteria.criterion.OrCriterion;
import com.belvenix.criteria.criterion.SetCriterion;
import com.belvenix.datasource.DataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.LinkedMap;

public class AdvancedCriteria {
	/**
	 * Marker kept under the _constructor key; getCriteriaAsMap writes it, and fromCollections
	 * parses a map directly only when that key holds exactly this string.
	 */
	public static final String CONSTRUCTOR_NAME="AdvancedCriteria";
	
	Criterion criteria;
	
	public AdvancedCriteria(Criterion _criteria, String __constructor) {
		criteria=_criteria;
	}
	
	public AdvancedCriteria(Operator operator, Criterion[] criteria) {
		this(operator.getID(), criteria);
	}
	
	public AdvancedCriteria(String operator, Criterion[] criteria) {
		super();
		// A single criterion is kept as is unless the operator is Not, so And over one criterion
		// yields that criterion itself while Not wraps it; any other count, zero included, is
		// wrapped in the branch below.
		if(criteria.length==1) {
			if(operator.equals(DefaultOperators.Not.getID())) {
				this.criteria=new NotCriterion(criteria);
			} else {
				this.criteria=criteria[0];
			}
		} else {
			if(operator.equals(DefaultOperators.And.getID())) {
				this.criteria=new AndCriterion(criteria);
			} else if(operator.equals(DefaultOperators.Or.getID())) {
				this.criteria=new OrCriterion(criteria);
			}  else if(operator.equals(DefaultOperators.Not.getID())) {
				this.criteria=new NotCriterion(criteria);
			} else {
				this.criteria=new LogicalCriterion(operator, criteria);
			}
		}
	}
	
	public Object getFieldValue(String fieldName) {
		Criterion criterion=getFieldCriterion(fieldName);
		if(criterion!=null) {
			try {
				// A SetCriterion always answers null from getValue, so its value collection is
				// returned instead.
				if(criterion instanceof SetCriterion) {
					return ((SetCriterion)criterion).getValues();
				}
				return criterion.getValue();
			} catch(Exception e) {
				return null;
			}
		} else return null;
	}
	
	public Criterion getFieldCriterion(String fieldName) {
		return getFieldCriterion(fieldName, criteria);
	}
	
	/**
	 * Depth-first: logical nodes are never matched themselves, only searched in list order, and
	 * the first leaf whose field name equals fieldName wins; a null node or a null field name
	 * never matches.
	 */
	public Criterion getFieldCriterion(String fieldName, Criterion criteria) {
		if(criteria instanceof LogicalCriterion) {
			LogicalCriterion lc=(LogicalCriterion)criteria;
			if(lc.getCriteria() != null) {
				for(Criterion c : lc.getCriteria()) {
					Criterion res = getFieldCriterion(fieldName, c);
					if(res != null) return res;
				}
			}
		} else {
			if(criteria!=null && criteria.getFieldName()!=null) {
				if(criteria.getFieldName().equals(fieldName)) return criteria;
			}
		}
		
		return null;
	}
	
	public Set<Criterion> getFieldCriterions(String fieldName) {
		return getFieldCriterions(fieldName, criteria, new HashSet<Criterion>());
	}
	
	/**
	 * Collects every matching leaf into resultAccumulator and returns that same set, so leaves
	 * that are equal to each other are kept once.
	 */
	public Set<Criterion> getFieldCriterions(String fieldName, Criterion criteria, Set<Criterion> resultAccumulator) {
		if(criteria instanceof LogicalCriterion) {
			LogicalCriterion lc=(LogicalCriterion)criteria;
			if(lc.getCriteria() != null) {
				for(Criterion c : lc.getCriteria()) {
					getFieldCriterions(fieldName, c, resultAccumulator);
				}
			}
		} else {
			if(criteria.getFieldName()!=null) {
				if(fieldName.equals(criteria.getFieldName())) resultAccumulator.add(criteria);
			}
		}
		
		return resultAccumulator;
	}
	
	public Map getCriteriaAsMap() {
		// The operator object is looked up by the root's operator ID in the default operator map;
		// only an OperatorBase can convert the criterion to a map.
		Operator o = (Operator) DefaultOperators.getDefaultOperatorMap().get(criteria.getOperatorId());
		if(o instanceof OperatorBase) {
			Map result=((OperatorBase)o).convertToMap(criteria);
			result.put("_constructor", CONSTRUCTOR_NAME);
			return result;
		} else {
            if(criteria instanceof CustomCriterion) {
                    // A CustomCriterion is already a map, so its entries are copied into an
                    // insertion-ordered LinkedMap and the marker goes on the copy.
                    Map result=new LinkedMap((CustomCriterion) criteria);
                    result.put("_constructor", CONSTRUCTOR_NAME);
                    return result;
            }
        }
		return null;
	}
	
	/**
	 * Same conversion for any criterion, but the result carries no _constructor marker.
	 */
	static Map getCriteriaAsMap(Criterion criterion) {
		Operator o = (Operator) DefaultOperators.getDefaultOperatorMap().get(criterion.getOperatorId());
		if(o instanceof OperatorBase) {
			return ((OperatorBase)o).convertToMap(criterion);
		} else {
            if(criterion instanceof CustomCriterion) {
                    Map result=new LinkedMap((CustomCriterion) criterion);
                    return result;
            }
        }
		return null;
	}
	
	public static AdvancedCriteria fromCollections(Object criteria) {
		// Equals is passed, but the two-argument form keeps only Or or And as the joining
		// operator, so several criteria end up joined with And.
		return fromCollections(criteria, DefaultOperators.Equals.getID());
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static AdvancedCriteria fromCollections(Object criteria, String operator) {
		List l=null;
		if(criteria instanceof List) {
			l=(List)criteria;
		} else if(criteria instanceof Collection) {
			l=new ArrayList((Collection)criteria);
		} 
		if(l!=null) {
			// An empty list gives null; a single element, which must be a Map, is parsed alone and
			// the operator is ignored.
			if(l.size()==0) return null;
			else if(l.size()==1) {
				return DataSource.parseAdvancedCriteria((Map)l.get(0));
			} else {
				Map advCritMap=new HashMap();
				advCritMap.put("_constructor", AdvancedCriteria.CONSTRUCTOR_NAME);
				if(operator != null &&
						   (DefaultOperators.Or.getID().equals(operator) ||
						    DefaultOperators.And.getID().equals(operator))) {
					advCritMap.put("operator", operator);
				} else {
					advCritMap.put("operator", DefaultOperators.And.getID());
				}
				advCritMap.put("criteria", l);
				
				return DataSource.parseAdvancedCriteria(advCritMap);
			}
		} else if(criteria instanceof Map) {
			Map criteriaMap=(Map)criteria;
			String contsructor =(String)criteriaMap.get("_constructor");
			if(AdvancedCriteria.CONSTRUCTOR_NAME.equals(contsructor)) {
				return DataSource.parseAdvancedCriteria(criteriaMap);
			} else {
				List c=new ArrayList();
				// Each entry becomes an Equals criterion map, so {a=1, b=2} is sent to the parser
				// as And of a equals 1 and b equals 2; an empty map sends And with an empty
				// criteria list.
				for(Object key : criteriaMap.keySet()) {
					Map critMap=new HashMap();
					critMap.put("operator", DefaultOperators.Equals.getID());
					critMap.put("fieldName", key);
					critMap.put("value", criteriaMap.get(key));
					c.add(critMap);
				}
				Map advCritMap=new HashMap();
				advCritMap.put("_constructor", AdvancedCriteria.CONSTRUCTOR_NAME);
				if(operator != null &&
				   (DefaultOperators.Or.getID().equals(operator) ||
				    DefaultOperators.And.getID().equals(operator))) {
					advCritMap.put("operator", operator);
				} else {
					advCritMap.put("operator", DefaultOperators.And.getID());
				}
				advCritMap.put("criteria", c);
				return DataSource.parseAdvancedCriteria(advCritMap);
			}
		} else {
			return null;
		}
	}
	
	public Criterion asCriterion() {
		return criteria;
	}
	
	public String toString() {
		return CONSTRUCTOR_NAME+":["+criteria+"]";
	}
}
