/*
 * Wraps child criteria, given as arguments or as a List, in a logical criterion tagged with the
 * And operator's ID.
 */
package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.DefaultOperators;

import java.util.List;

/**
 * Matches when every child criterion matches.
 */
public class AndCriterion extends LogicalCriterion {

    public AndCriterion(Criterion... criteria) {
        // Only the operator's ID is stored, not the operator object.
        super(DefaultOperators.And.getID(), criteria);
    }

    public AndCriterion(List<Criterion> criteria) {
        super(DefaultOperators.And.getID(), criteria);
    }
}
