package com.belvenix.criteria;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Simple criteria: a map of fieldName to value, every entry of which a record must match. How a
 * text value matches depends on the textMatchStyle: "exact" (the default) compares ignoring case,
 * "exactCase" compares exactly, "substring" and "startsWith" test for a case-insensitive
 * substring or prefix. Values that are not text (numbers, dates, booleans) always compare for
 * equality; a collection of values matches a record value equal to any of them, and a null value
 * matches anything except under exact styles, where it matches only null.
 */
public class SimpleCriteria extends LinkedHashMap {

    private static final long serialVersionUID = 1L;

    public SimpleCriteria(Map criteria) {
        super(criteria);
    }

    public boolean valuesMatchCriteria(Map values, String textMatchStyle) throws Exception {
        for (Iterator i = entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            Object recordValue = DefaultOperators.getFieldValue(values, String.valueOf(entry.getKey()));
            if (!valueMatches(recordValue, entry.getValue(), textMatchStyle)) return false;
        }
        return true;
    }

    private static boolean valueMatches(Object recordValue, Object criterionValue, String textMatchStyle) {
        boolean exact = textMatchStyle == null || "exact".equals(textMatchStyle) || "exactCase".equals(textMatchStyle);
        if (criterionValue == null) return !exact || recordValue == null;
        if (criterionValue instanceof Collection) {
            Collection alternatives = (Collection) criterionValue;
            if (alternatives.isEmpty()) return true;
            for (Object alternative : alternatives) {
                if (valueMatches(recordValue, alternative, textMatchStyle)) return true;
            }
            return false;
        }
        if (recordValue == null) return false;
        if (!(recordValue instanceof CharSequence)) return DefaultOperators.valuesEqual(recordValue, criterionValue);

        String value = recordValue.toString();
        String operand = String.valueOf(criterionValue);
        if ("exactCase".equals(textMatchStyle)) return value.equals(operand);
        if (exact) return value.equalsIgnoreCase(operand);
        value = value.toLowerCase();
        operand = operand.toLowerCase();
        if ("startsWith".equals(textMatchStyle)) return value.startsWith(operand);
        return value.contains(operand);
    }
}
