/*
 * Turns a Validator into one English sentence for API documentation. getDescription tries the
 * validator's own description first, then describe, then the errorMessage setting. describe
 * chooses a fixed or templated sentence by the exact type name and fills it from the validator's
 * properties. range supplies the shared wording for numeric limits and lengths. An unknown type,
 * or a known type missing the property its sentence needs, makes describe return null so that the
 * fallback applies.
 */
package com.belvenix.openapi;

import com.belvenix.datasource.Validator;

/**
 * Plain-English descriptions of field validators for the generated OpenAPI documents.
 */
public class ValidationDescriptions {

    /**
     * Describes what a validator checks: its own "description" setting when it has one, else a
     * sentence built from its type and settings, else its "errorMessage"; null when none of these
     * applies.
     */
    public static String getDescription(Validator v) {
        if (v == null) return null;
        String own = v.getProperty("description");
        // Any non-null description is returned as it is, without being checked against the type.
        if (own != null) return own;

        String type = v.getType();
        String described = type == null ? null : describe(v, type);
        // A type with no sentence, or one whose sentence needs a missing property (for example
        // regexp without expression), falls back to errorMessage, which may itself be null.
        return described != null ? described : v.getProperty("errorMessage");
    }

    private static String describe(Validator v, String type) {
        // Type names are matched exactly and case-sensitively, so "IsBoolean" gets no sentence.
        if ("isBoolean".equals(type)) return "Must be true or false.";
        if ("isInteger".equals(type)) return "Must be a whole number.";
        if ("isFloat".equals(type)) return "Must be a number.";
        if ("isString".equals(type)) return "Must be a string.";
        if ("isDate".equals(type)) return "Must be a date.";
        if ("isTime".equals(type)) return "Must be a time.";
        if ("isIdentifier".equals(type)) return "Must be an identifier: a letter, $ or _, followed by letters, digits, $ or _.";
        if ("isURL".equals(type)) return "Must be a URL.";
        if ("isRegexp".equals(type)) return "Must be a valid regular expression.";
        if ("isColor".equals(type)) return "Must be a CSS color.";
        if ("isMeasure".equals(type)) return "Must be a whole number, a percentage, \"*\" or \"auto\".";
        if ("integerOrAuto".equals(type)) return "Must be a whole number or \"auto\".";
        if ("inValueMap".equals(type)) return "Must be one of the field's valueMap values.";
        if ("required".equals(type)) return "A value is required.";
        if ("integerRange".equals(type) || "floatRange".equals(type) || "floatLimit".equals(type)) {
            // For integerRange with min 1 and max 10 this yields "Must be a number at least 1 and
            // at most 10."; with exclusive true it yields "Must be a number greater than 1 and
            // less than 10."
            return range("Must be a number", v.getProperty("min"), v.getProperty("max"),
                         "true".equalsIgnoreCase(v.getProperty("exclusive")));
        }
        if ("lengthRange".equals(type)) {
            // Length limits are always inclusive: min 2 alone gives "Length at least 2."
            return range("Length", v.getProperty("min"), v.getProperty("max"), false);
        }
        if ("floatPrecision".equals(type)) {
            String precision = v.getProperty("precision");
            return precision == null ? "Rounded to a fixed number of decimal places."
                                     : "Rounded to " + precision + " decimal places.";
        }
        if ("regexp".equals(type) || "regex".equals(type)) {
            String expression = v.getProperty("expression");
            return expression == null ? null : "Must match the regular expression " + expression + ".";
        }
        if ("mask".equals(type)) {
            String mask = v.getProperty("mask");
            return mask == null ? null : "Must match the pattern " + mask + ".";
        }
        if ("matchesField".equals(type)) {
            String other = v.getProperty("otherField");
            return other == null ? null : "Must match the value of field " + other + ".";
        }
        if ("contains".equals(type)) {
            String substring = v.getProperty("substring");
            return substring == null ? null : "Must contain '" + substring + "'.";
        }
        if ("doesntContain".equals(type)) {
            String substring = v.getProperty("substring");
            return substring == null ? null : "Must not contain '" + substring + "'.";
        }
        if ("substringCount".equals(type)) {
            String substring = v.getProperty("substring");
            if (substring == null) return null;
            String operator = v.getProperty("operator");
            String count = v.getProperty("count");
            // A missing operator or count is filled in only in the wording: substring "ab" alone
            // reads "Must contain 'ab' == 0 time(s)."
            return "Must contain '" + substring + "' " + (operator == null ? "==" : operator) + " " +
                   (count == null ? "0" : count) + " time(s).";
        }
        if ("isOneOf".equals(type) || "inSet".equals(type)) {
            String list = v.getProperty("list");
            return list == null ? "Must be one of a fixed set of values." : "Must be one of " + list + ".";
        }
        if ("isUnique".equals(type)) {
            String scope = v.getProperty("criteriaFields");
            return scope == null ? "Must be unique." : "Must be unique among records with the same " + scope + ".";
        }
        if ("hasRelatedRecord".equals(type)) {
            String ds = v.getProperty("relatedDataSource");
            String field = v.getProperty("relatedField");
            if (ds == null) return "Must refer to an existing related record.";
            // With relatedDataSource orders and relatedField id this reads "Must match the id of
            // an existing orders record."; with no field it says "the key".
            return "Must match " + (field == null ? "the key" : "the " + field) + " of an existing " + ds + " record.";
        }
        if ("serverCustom".equals(type) || "custom".equals(type)) {
            String message = v.getProperty("errorMessage");
            // Custom types already use errorMessage here, so getDescription's fallback adds
            // nothing for them; without an errorMessage a generic sentence is returned, never
            // null.
            return message != null ? message : "Checked by a custom server-side rule.";
        }
        return null;
    }

    private static String range(String subject, String min, String max, boolean exclusive) {
        // With neither limit there is nothing to state, so null is returned and getDescription
        // falls back to errorMessage.
        if (min == null && max == null) return null;
        String low = exclusive ? "greater than " : "at least ";
        String high = exclusive ? "less than " : "at most ";
        if (min != null && max != null) return subject + " " + low + min + " and " + high + max + ".";
        if (min != null) return subject + " " + low + min + ".";
        // Only max is set here: max 5 gives "<subject> at most 5."
        return subject + " " + high + max + ".";
    }
}
