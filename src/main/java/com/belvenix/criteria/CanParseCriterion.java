package com.belvenix.criteria;

import java.util.Map;

/**
 * An operator that can build its Criterion from the client's criteria map form, e.g.
 * {fieldName:"name", operator:"iContains", value:"smi"}.
 */
public interface CanParseCriterion {

    public Criterion parseCriterion(Map rawCriterion);
}
