/*
 * Wraps child criteria, given as arguments or as a List, in a logical criterion tagged with the Or
 * operator's ID.
 */
package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.DefaultOperators;

import java.util.List;

/**
 * Matches when at least one child criterion matches.
 */
public class OrCriterion extends LogicalCriterion {

    public OrCriterion(Criterion... criteria) {
        // Only the operator's ID is stored, not the operator object.
        super(DefaultOperators.Or.getID(), criteria);
    }

    public OrCriterion(List<Criterion> criteria) {
        super(DefaultOperators.Or.getID(), criteria);
    }
}
