/*
 * Wraps child criteria, given as arguments or as a List, in a logical criterion tagged with the
 * Not operator's ID.
 */
package com.belvenix.criteria.criterion;

import com.belvenix.criteria.Criterion;
import com.belvenix.criteria.DefaultOperators;

import java.util.List;

/**
 * Matches when none of the child criteria matches.
 */
public class NotCriterion extends LogicalCriterion {

    public NotCriterion(Criterion... criteria) {
        // Only the operator's ID is stored, not the operator object.
        super(DefaultOperators.Not.getID(), criteria);
    }

    public NotCriterion(List<Criterion> criteria) {
        super(DefaultOperators.Not.getID(), criteria);
    }
}
