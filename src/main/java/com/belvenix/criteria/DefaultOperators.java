/*
 * Defines the built-in search operators as static instances of six operator kinds and registers
 * them in a read-only map keyed by operator ID. Each kind implements condition, which reads the
 * record's field through getFieldValue and tests it, mostly via compare or valuesEqual. Each kind
 * also implements parseCriterion, which builds the matching Criterion from the criteria map, and
 * five of the six provide convertToMap for the way back. Logical operators recurse through the
 * Evaluator passed in, and through Evaluator.parseCriterion and AdvancedCriteria.getCriteriaAsMap
 * for nested criteria. The helpers at the end decide how mixed types compare: numbers, dates and
 * booleans are coerced to a common form before text order is the fallback.
 */
package com.belvenix.criteria;

import com.belvenix.criteria.criterion.AndCriterion;
import com.belvenix.criteria.criterion.IsNullCriterion;
import com.belvenix.criteria.criterion.LogicalCriterion;
import com.belvenix.criteria.criterion.NotCriterion;
import com.belvenix.criteria.criterion.NotNullCriterion;
import com.belvenix.criteria.criterion.OrCriterion;
import com.belvenix.criteria.criterion.OtherFieldCriterion;
import com.belvenix.criteria.criterion.RangeCriterion;
import com.belvenix.criteria.criterion.SetCriterion;
import com.belvenix.criteria.criterion.SimpleCriterion;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The registry of built-in search operators, keyed by operator ID, as used in the client's
 * criteria: value comparisons (equals, iEquals, notEqual, greaterThan, lessOrEqual, ...), text
 * matching (contains, startsWith, endsWith, their case-insensitive "i" forms and "not"
 * negations, regexp, the *-wildcard pattern forms), ranges (between, betweenInclusive and the
 * case-insensitive forms), sets (inSet, notInSet), null and blank tests, field-to-field
 * comparisons (equalsField, greaterThanField, containsField, ...) and the logical operators and,
 * or and not. Each operator matches a record in memory, parses its criterion from the criteria
 * map form and converts it back.
 */
public class DefaultOperators {

    // --- logical ---------------------------------------------------------------------------
    public static final OperatorBase And = new LogicalOperator("and");
    public static final OperatorBase Or = new LogicalOperator("or");
    public static final OperatorBase Not = new LogicalOperator("not");

    // --- value comparisons -----------------------------------------------------------------
    public static final OperatorBase Equals = new ValueOperator("equals",
            (v, c) -> valuesEqual(v, c));
    /**
     * This is the exact negation of equals: a null field matches any non-null operand, and null
     * against null does not match.
     */
    public static final OperatorBase NotEqual = new ValueOperator("notEqual",
            (v, c) -> !valuesEqual(v, c));
    /**
     * Case is ignored only when either side is text; otherwise this behaves as equals. "ABC"
     * matches "abc", and 5 matches "5" through the text comparison.
     */
    public static final OperatorBase IEquals = new ValueOperator("iEquals",
            (v, c) -> valuesEqualIgnoreCase(v, c));
    public static final OperatorBase INotEqual = new ValueOperator("iNotEqual",
            (v, c) -> !valuesEqualIgnoreCase(v, c));
    /**
     * A null on either side never matches, here and in the three ordering operators below, so
     * missing values fall outside every ordering test.
     */
    public static final OperatorBase GreaterThan = new ValueOperator("greaterThan",
            (v, c) -> v != null && c != null && compare(v, c) > 0);
    public static final OperatorBase LessThan = new ValueOperator("lessThan",
            (v, c) -> v != null && c != null && compare(v, c) < 0);
    public static final OperatorBase GreaterOrEqual = new ValueOperator("greaterOrEqual",
            (v, c) -> v != null && c != null && compare(v, c) >= 0);
    public static final OperatorBase LessOrEqual = new ValueOperator("lessOrEqual",
            (v, c) -> v != null && c != null && compare(v, c) <= 0);

    // --- text matching ---------------------------------------------------------------------
    public static final OperatorBase Contains = textOperator("contains", false, false, TextTest.CONTAINS);
    /**
     * In all twelve text operators, a null field value is a non-match before negation, so the not
     * forms match records whose field is null. A null operand counts as empty text, which every
     * string contains, starts with and ends with.
     */
    public static final OperatorBase StartsWith = textOperator("startsWith", false, false, TextTest.STARTS);
    public static final OperatorBase EndsWith = textOperator("endsWith", false, false, TextTest.ENDS);
    public static final OperatorBase IContains = textOperator("iContains", true, false, TextTest.CONTAINS);
    public static final OperatorBase IStartsWith = textOperator("iStartsWith", true, false, TextTest.STARTS);
    public static final OperatorBase IEndsWith = textOperator("iEndsWith", true, false, TextTest.ENDS);
    public static final OperatorBase NotContains = textOperator("notContains", false, true, TextTest.CONTAINS);
    public static final OperatorBase NotStartsWith = textOperator("notStartsWith", false, true, TextTest.STARTS);
    public static final OperatorBase NotEndsWith = textOperator("notEndsWith", false, true, TextTest.ENDS);
    public static final OperatorBase INotContains = textOperator("iNotContains", true, true, TextTest.CONTAINS);
    public static final OperatorBase INotStartsWith = textOperator("iNotStartsWith", true, true, TextTest.STARTS);
    public static final OperatorBase INotEndsWith = textOperator("iNotEndsWith", true, true, TextTest.ENDS);

    /**
     * find() searches anywhere in the value, so the pattern is unanchored unless it carries ^ or $
     * itself. The pattern is compiled on every test, and bad syntax throws PatternSyntaxException
     * out of condition.
     */
    public static final OperatorBase Regexp = new ValueOperator("regexp",
            (v, c) -> v != null && c != null
                    && Pattern.compile(String.valueOf(c)).matcher(String.valueOf(v)).find());
    public static final OperatorBase IRegexp = new ValueOperator("iregexp",
            (v, c) -> v != null && c != null
                    && Pattern.compile(String.valueOf(c), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                            .matcher(String.valueOf(v)).find());

    // "*" stands for any run of characters and "?" for any single character
    public static final OperatorBase MatchesPattern = patternOperator("matchesPattern", false, true, true);
    /**
     * The anchors differ by form: matchesPattern anchors both ends, startsWith only the start,
     * endsWith only the end, and contains neither. So containsPattern "a?c" matches "xabcx".
     */
    public static final OperatorBase IMatchesPattern = patternOperator("iMatchesPattern", true, true, true);
    public static final OperatorBase ContainsPattern = patternOperator("containsPattern", false, false, false);
    public static final OperatorBase IContainsPattern = patternOperator("iContainsPattern", true, false, false);
    public static final OperatorBase StartsWithPattern = patternOperator("startsWithPattern", false, true, false);
    public static final OperatorBase IStartsWithPattern = patternOperator("iStartsWithPattern", true, true, false);
    public static final OperatorBase EndsWithPattern = patternOperator("endsWithPattern", false, false, true);
    public static final OperatorBase IEndsWithPattern = patternOperator("iEndsWithPattern", true, false, true);

    // --- ranges ----------------------------------------------------------------------------
    public static final OperatorBase Between = new RangeOperator("between", false, false);
    /**
     * between excludes both bounds: for 1 and 5 it matches 2, 3 and 4, and betweenInclusive also
     * matches 1 and 5. The i forms lowercase text before comparing.
     */
    public static final OperatorBase BetweenInclusive = new RangeOperator("betweenInclusive", true, false);
    public static final OperatorBase IBetween = new RangeOperator("iBetween", false, true);
    public static final OperatorBase IBetweenInclusive = new RangeOperator("iBetweenInclusive", true, true);

    // --- sets ------------------------------------------------------------------------------
    public static final OperatorBase InSet = new SetOperator("inSet", false);
    /**
     * Membership uses valuesEqual, so a null field is in the set only when the set itself holds
     * null.
     */
    public static final OperatorBase NotInSet = new SetOperator("notInSet", true);

    // --- null and blank tests --------------------------------------------------------------
    public static final OperatorBase IsNull = new NullOperator(IsNullCriterion.ID);
    public static final OperatorBase NotNull = new NullOperator(NotNullCriterion.ID);
    /**
     * Blank means null or a zero-length string; whitespace such as " " is not blank.
     */
    public static final OperatorBase IsBlank = new NullOperator("isBlank");
    public static final OperatorBase NotBlank = new NullOperator("notBlank");

    // --- field-to-field comparisons --------------------------------------------------------
    public static final OperatorBase EqualsField = new FieldOperator("equalsField", Equals);
    /**
     * Each field operator reuses the test of the value operator it wraps and takes the other
     * field's value as the operand. The wrapped operator must be a ValueOperator, or the cast in
     * the constructor fails.
     */
    public static final OperatorBase NotEqualField = new FieldOperator("notEqualField", NotEqual);
    public static final OperatorBase IEqualsField = new FieldOperator("iEqualsField", IEquals);
    public static final OperatorBase INotEqualField = new FieldOperator("iNotEqualField", INotEqual);
    public static final OperatorBase GreaterThanField = new FieldOperator("greaterThanField", GreaterThan);
    public static final OperatorBase LessThanField = new FieldOperator("lessThanField", LessThan);
    public static final OperatorBase GreaterOrEqualField = new FieldOperator("greaterOrEqualField", GreaterOrEqual);
    public static final OperatorBase LessOrEqualField = new FieldOperator("lessOrEqualField", LessOrEqual);
    public static final OperatorBase ContainsField = new FieldOperator("containsField", Contains);
    public static final OperatorBase StartsWithField = new FieldOperator("startsWithField", StartsWith);
    public static final OperatorBase EndsWithField = new FieldOperator("endsWithField", EndsWith);
    public static final OperatorBase IContainsField = new FieldOperator("iContainsField", IContains);
    public static final OperatorBase IStartsWithField = new FieldOperator("iStartsWithField", IStartsWith);
    public static final OperatorBase IEndsWithField = new FieldOperator("iEndsWithField", IEndsWith);
    public static final OperatorBase NotContainsField = new FieldOperator("notContainsField", NotContains);
    public static final OperatorBase NotStartsWithField = new FieldOperator("notStartsWithField", NotStartsWith);
    public static final OperatorBase NotEndsWithField = new FieldOperator("notEndsWithField", NotEndsWith);
    public static final OperatorBase INotContainsField = new FieldOperator("iNotContainsField", INotContains);
    public static final OperatorBase INotStartsWithField = new FieldOperator("iNotStartsWithField", INotStartsWith);
    public static final OperatorBase INotEndsWithField = new FieldOperator("iNotEndsWithField", INotEndsWith);

    private static final Map<String, Operator> defaultOperators;

    static {
        // Insertion order follows the array, so iterating the registry lists the operators in
        // declaration order.
        Map<String, Operator> map = new LinkedHashMap<String, Operator>();
        OperatorBase[] all = new OperatorBase[] {
            And, Or, Not,
            Equals, NotEqual, IEquals, INotEqual, GreaterThan, LessThan, GreaterOrEqual, LessOrEqual,
            Contains, StartsWith, EndsWith, IContains, IStartsWith, IEndsWith,
            NotContains, NotStartsWith, NotEndsWith, INotContains, INotStartsWith, INotEndsWith,
            Regexp, IRegexp,
            MatchesPattern, IMatchesPattern, ContainsPattern, IContainsPattern,
            StartsWithPattern, IStartsWithPattern, EndsWithPattern, IEndsWithPattern,
            Between, BetweenInclusive, IBetween, IBetweenInclusive,
            InSet, NotInSet,
            IsNull, NotNull, IsBlank, NotBlank,
            EqualsField, NotEqualField, IEqualsField, INotEqualField,
            GreaterThanField, LessThanField, GreaterOrEqualField, LessOrEqualField,
            ContainsField, StartsWithField, EndsWithField,
            IContainsField, IStartsWithField, IEndsWithField,
            NotContainsField, NotStartsWithField, NotEndsWithField,
            INotContainsField, INotStartsWithField, INotEndsWithField
        };
        // Each operator is keyed by its own ID; if two shared an ID, the later one would replace
        // the earlier.
        for (OperatorBase op : all) map.put(op.getID(), op);
        // Callers get a read-only view, so put or remove on it throws
        // UnsupportedOperationException.
        defaultOperators = Collections.unmodifiableMap(map);
    }

    /**
     * The built-in operators by ID (read-only).
     */
    public static Map<String, Operator> getDefaultOperatorMap() {
        return defaultOperators;
    }

    // =======================================================================================
    // operator kinds
    // =======================================================================================

    /**
     * Compares a record's field value with the criterion's operand.
     */
    private interface ValueTest {
        /**
         * The test is declared to throw Exception so that a failing test propagates through
         * condition to the caller instead of counting as a non-match.
         */
        boolean test(Object fieldValue, Object operand) throws Exception;
    }

    private enum TextTest { CONTAINS, STARTS, ENDS }

    private static OperatorBase textOperator(String id, final boolean ignoreCase, final boolean negate,
                                             final TextTest test) {
        return new ValueOperator(id, (v, c) -> {
            boolean result;
            if (v == null) {
                result = false;
            } else {
                String value = String.valueOf(v);
                String operand = c == null ? "" : String.valueOf(c);
                if (ignoreCase) {
                    // Locale.ROOT keeps case folding independent of the JVM's default locale.
                    value = value.toLowerCase(Locale.ROOT);
                    operand = operand.toLowerCase(Locale.ROOT);
                }
                if (test == TextTest.CONTAINS) result = value.contains(operand);
                else if (test == TextTest.STARTS) result = value.startsWith(operand);
                else result = value.endsWith(operand);
            }
            return negate ? !result : result;
        });
    }

    private static OperatorBase patternOperator(String id, final boolean ignoreCase,
                                                final boolean anchorStart, final boolean anchorEnd) {
        return new ValueOperator(id, (v, c) -> {
            // A null value or a null pattern never matches any of the pattern forms.
            if (v == null || c == null) return false;
            StringBuilder regex = new StringBuilder();
            if (anchorStart) regex.append('^');
            String pattern = String.valueOf(c);
            StringBuilder literal = new StringBuilder();
            // Runs of ordinary characters are collected and quoted, so regex metacharacters in
            // them match literally. Each * becomes .* and each ? becomes one dot. For
            // startsWithPattern "a.b*", the regex is ^, then the quoted "a.b", then .*, which
            // matches "a.bXYZ" but not "aXb".
            for (int i = 0; i < pattern.length(); i++) {
                char ch = pattern.charAt(i);
                if (ch == '*' || ch == '?') {
                    if (literal.length() > 0) regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                    regex.append(ch == '*' ? ".*" : ".");
                } else {
                    literal.append(ch);
                }
            }
            if (literal.length() > 0) regex.append(Pattern.quote(literal.toString()));
            if (anchorEnd) regex.append('$');
            // DOTALL lets * and ? also match line breaks.
            int flags = Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
            return Pattern.compile(regex.toString(), flags).matcher(String.valueOf(v)).find();
        });
    }

    /**
     * fieldName / operator / value criteria (SimpleCriterion).
     */
    private static class ValueOperator extends OperatorBase implements CanParseCriterion {
        private final ValueTest test;

        ValueOperator(String id, ValueTest test) {
            super(id);
            this.test = test;
        }

        public boolean condition(Map values, Criterion criterion, Evaluator evaluator) throws Exception {
            // The field is looked up by name, dotted paths included, and the criterion's value is
            // used as the operand exactly as stored.
            return test.test(getFieldValue(values, criterion.getFieldName()), criterion.getValue());
        }

        /**
         * The test applied to two values, for the field-to-field operators.
         */
        boolean matches(Object fieldValue, Object operand) throws Exception {
            // FieldOperator calls this with another field's value as the operand.
            return test.test(fieldValue, operand);
        }

        public Criterion parseCriterion(Map raw) {
            // The raw value is kept unconverted; coercion between types happens at match time in
            // the helpers.
            return new SimpleCriterion((String) raw.get("fieldName"), getID(), raw.get("value"));
        }
    }

    /**
     * and / or / not over child criteria (LogicalCriterion); the map form is
     * {operator, criteria:[...]}.
     */
    private static class LogicalOperator extends OperatorBase implements CanParseCriterion {

        LogicalOperator(String id) {
            super(id);
        }

        public boolean condition(Map values, Criterion criterion, Evaluator evaluator) throws Exception {
            // Only a LogicalCriterion carries children. Any other criterion, or a null child list,
            // is treated as having none.
            List<Criterion> children = criterion instanceof LogicalCriterion
                    ? ((LogicalCriterion) criterion).getCriteria() : null;
            if (children == null) children = new ArrayList<Criterion>();
            // The ID chooses how children combine. "and" needs every child to match and is true
            // with none. "or" needs one match. Any other ID acts as not, which is true only when
            // no child matches, so not over several children means none of them.
            if (getID().equals("and")) {
                for (Criterion c : children) {
                    // Evaluation stops at the first child that decides the result, so later
                    // children are not evaluated.
                    if (!evaluator.evaluateCriterion(values, c)) return false;
                }
                return true;
            } else if (getID().equals("or")) {
                // an "or" without children places no restriction
                if (children.isEmpty()) return true;
                for (Criterion c : children) {
                    if (evaluator.evaluateCriterion(values, c)) return true;
                }
                return false;
            } else {
                for (Criterion c : children) {
                    if (evaluator.evaluateCriterion(values, c)) return false;
                }
                return true;
            }
        }

        public Criterion parseCriterion(Map raw) {
            List<Criterion> children = new ArrayList<Criterion>();
            Object subCriteria = raw.get("criteria");
            // A single criteria map is accepted and treated as a one-item list.
            if (subCriteria instanceof Map) {
                subCriteria = Collections.singletonList(subCriteria);
            }
            if (subCriteria instanceof Collection) {
                for (Object o : (Collection) subCriteria) {
                    // Entries that are already Criterion objects are kept, maps are parsed
                    // recursively through Evaluator.parseCriterion, and anything else is dropped.
                    if (o instanceof Criterion) children.add((Criterion) o);
                    else if (o instanceof Map) children.add(Evaluator.parseCriterion((Map) o));
                }
            }
            if (getID().equals("and")) return new AndCriterion(children);
            if (getID().equals("or")) return new OrCriterion(children);
            // Any ID other than and or or yields a NotCriterion.
            return new NotCriterion(children);
        }

        public Map<String, Object> convertToMap(Criterion criterion) {
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("operator", getID());
            List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
            if (criterion instanceof LogicalCriterion && ((LogicalCriterion) criterion).getCriteria() != null) {
                for (Criterion c : ((LogicalCriterion) criterion).getCriteria()) {
                    // Children that getCriteriaAsMap turns into null are skipped. The criteria key
                    // is always written, as an empty list when there are no children.
                    Map<String, Object> child = AdvancedCriteria.getCriteriaAsMap(c);
                    if (child != null) children.add(child);
                }
            }
            result.put("criteria", children);
            return result;
        }
    }

    /**
     * between / betweenInclusive (RangeCriterion); a missing bound leaves that side open. The map
     * form is {fieldName, operator, start, end}.
     */
    private static class RangeOperator extends OperatorBase implements CanParseCriterion {
        private final boolean inclusive;
        private final boolean ignoreCase;

        RangeOperator(String id, boolean inclusive, boolean ignoreCase) {
            super(id);
            this.inclusive = inclusive;
            this.ignoreCase = ignoreCase;
        }

        public boolean condition(Map values, Criterion criterion, Evaluator evaluator) throws Exception {
            Object min, max;
            if (criterion instanceof RangeCriterion) {
                min = ((RangeCriterion) criterion).getMin();
                max = ((RangeCriterion) criterion).getMax();
            } else if (criterion instanceof Map) {
                min = ((Map) criterion).get("start");
                max = ((Map) criterion).get("end");
            } else {
                throw new Exception("Operator " + getID() + " needs a range criterion");
            }
            Object value = getFieldValue(values, criterion.getFieldName());
            // A null field value lies outside every range, even a fully open one.
            if (value == null) return false;
            if (ignoreCase) {
                // Only text is lowercased, so numbers and dates compare as without ignoreCase.
                value = lowerCaseIfText(value);
                min = lowerCaseIfText(min);
                max = lowerCaseIfText(max);
            }
            if (min != null) {
                int c = compare(value, min);
                // With min 1, a field value of 1 gives c = 0, which fails between's exclusive test
                // c <= 0, while betweenInclusive rejects only c < 0. A null bound skips its check,
                // leaving that side open.
                if (inclusive ? c < 0 : c <= 0) return false;
            }
            if (max != null) {
                int c = compare(value, max);
                if (inclusive ? c > 0 : c >= 0) return false;
            }
            return true;
        }

        public Criterion parseCriterion(Map raw) {
            // Bounds that are not Comparable are stored as their text.
            return new RangeCriterion((String) raw.get("fieldName"), getID(),
                    asComparable(raw.get("start")), asComparable(raw.get("end")));
        }

        public Map<String, Object> convertToMap(Criterion criterion) {
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("fieldName", criterion.getFieldName());
            result.put("operator", getID());
            if (criterion instanceof RangeCriterion) {
                result.put("start", ((RangeCriterion) criterion).getMin());
                result.put("end", ((RangeCriterion) criterion).getMax());
            } else if (criterion instanceof Map) {
                result.put("start", ((Map) criterion).get("start"));
                result.put("end", ((Map) criterion).get("end"));
            }
            return result;
        }
    }

    /**
     * inSet / notInSet (SetCriterion); the map form carries the list under "value".
     */
    private static class SetOperator extends OperatorBase implements CanParseCriterion {
        private final boolean negate;

        SetOperator(String id, boolean negate) {
            super(id);
            this.negate = negate;
        }

        public boolean condition(Map values, Criterion criterion, Evaluator evaluator) throws Exception {
            // Without a SetCriterion, the criterion's value is turned into a collection. Null
            // gives an empty set, so inSet never matches and notInSet always does. An array is
            // copied into a list, and a single value becomes a one-item set.
            Collection set = criterion instanceof SetCriterion
                    ? ((SetCriterion) criterion).getValues() : asCollection(criterion.getValue());
            Object value = getFieldValue(values, criterion.getFieldName());
            boolean found = false;
            if (set != null) {
                for (Object member : set) {
                    // valuesEqual lets "5" in the set match a field value of 5.
                    if (valuesEqual(value, member)) {
                        found = true;
                        break;
                    }
                }
            }
            return negate ? !found : found;
        }

        public Criterion parseCriterion(Map raw) {
            return new SetCriterion((String) raw.get("fieldName"), getID(), asCollection(raw.get("value")));
        }

        public Map<String, Object> convertToMap(Criterion criterion) {
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("fieldName", criterion.getFieldName());
            result.put("operator", getID());
            Collection set = criterion instanceof SetCriterion
                    ? ((SetCriterion) criterion).getValues() : asCollection(criterion.getValue());
            // The values are copied into a new list, so the map does not share the criterion's
            // collection.
            result.put("value", set == null ? new ArrayList() : new ArrayList(set));
            return result;
        }
    }

    /**
     * isNull / notNull / isBlank / notBlank: no operand; blank means null or an empty string. The
     * map form is {fieldName, operator}.
     */
    private static class NullOperator extends OperatorBase implements CanParseCriterion {

        NullOperator(String id) {
            super(id);
        }

        public boolean condition(Map values, Criterion criterion, Evaluator evaluator) throws Exception {
            Object value = getFieldValue(values, criterion.getFieldName());
            if (getID().equals(IsNullCriterion.ID)) return value == null;
            if (getID().equals(NotNullCriterion.ID)) return value != null;
            // String.valueOf turns any non-null value into text, so 0 and false are not blank.
            boolean blank = value == null || String.valueOf(value).length() == 0;
            return getID().equals("isBlank") ? blank : !blank;
        }

        public Criterion parseCriterion(Map raw) {
            String fieldName = (String) raw.get("fieldName");
            if (getID().equals(IsNullCriterion.ID)) return new IsNullCriterion(fieldName);
            if (getID().equals(NotNullCriterion.ID)) return new NotNullCriterion(fieldName);
            // isBlank and notBlank have no criterion class of their own and are held as a
            // SimpleCriterion with a null value.
            return new SimpleCriterion(fieldName, getID(), null);
        }

        public Map<String, Object> convertToMap(Criterion criterion) {
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("fieldName", criterion.getFieldName());
            result.put("operator", getID());
            return result;
        }
    }

    /**
     * Compares a field with another field of the same record (OtherFieldCriterion); the map form
     * names the other field under "value".
     */
    private static class FieldOperator extends OperatorBase implements CanParseCriterion {
        private final ValueOperator valueOperator;

        FieldOperator(String id, OperatorBase valueOperator) {
            super(id);
            this.valueOperator = (ValueOperator) valueOperator;
        }

        public boolean condition(Map values, Criterion criterion, Evaluator evaluator) throws Exception {
            String otherField = otherFieldName(criterion);
            // When no other field is named, the operand is null, so equalsField does not match a
            // non-null field and notEqualField does.
            Object other = otherField == null ? null : getFieldValue(values, otherField);
            return valueOperator.matches(getFieldValue(values, criterion.getFieldName()), other);
        }

        public Criterion parseCriterion(Map raw) {
            Object other = raw.get("value");
            // The other field's name is kept as text.
            return new OtherFieldCriterion((String) raw.get("fieldName"), getID(),
                    other == null ? null : String.valueOf(other));
        }

        public Map<String, Object> convertToMap(Criterion criterion) {
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("fieldName", criterion.getFieldName());
            result.put("operator", getID());
            result.put("value", otherFieldName(criterion));
            return result;
        }

        private String otherFieldName(Criterion criterion) {
            // A criterion that is not an OtherFieldCriterion names the other field in its value.
            if (criterion instanceof OtherFieldCriterion) return ((OtherFieldCriterion) criterion).getOtherFieldName();
            Object other = criterion.getValue();
            return other == null ? null : String.valueOf(other);
        }
    }

    // =======================================================================================
    // value helpers
    // =======================================================================================

    /**
     * The record's value for a field; a dotted name that is not itself a key walks nested maps
     * ("address.city"), giving null where a level is missing.
     */
    static Object getFieldValue(Map values, String fieldName) {
        // A null record or a null field name gives null, which the null tests read as a missing
        // value.
        if (values == null || fieldName == null) return null;
        // A key equal to the whole name wins, so a key literally named "address.city" is read
        // before any nested lookup. Names without a dot are read directly.
        if (values.containsKey(fieldName) || fieldName.indexOf('.') < 0) return values.get(fieldName);
        Object current = values;
        for (String part : fieldName.split("\\.")) {
            // A level that is not a Map ends the walk with null. So does a missing level, since
            // null is not a Map.
            if (!(current instanceof Map)) return null;
            current = ((Map) current).get(part);
        }
        return current;
    }

    static boolean valuesEqual(Object a, Object b) {
        // Null equals only null.
        if (a == null || b == null) return a == null && b == null;
        if (a.equals(b)) return true;
        try {
            // Falling back to compare lets values of different types be equal: 5 and "5.0" both
            // become 5 as BigDecimal and compare to 0. A RuntimeException from compare, such as a
            // ClassCastException, counts as not equal.
            return compare(a, b) == 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    static boolean valuesEqualIgnoreCase(Object a, Object b) {
        if (a == null || b == null) return a == null && b == null;
        // Once either side is text, both sides are compared as text ignoring case, so 5 matches
        // "5" but not "5.0".
        if (a instanceof CharSequence || b instanceof CharSequence) {
            return String.valueOf(a).equalsIgnoreCase(String.valueOf(b));
        }
        return valuesEqual(a, b);
    }

    /**
     * Orders two non-null values: numbers numerically (also against numeric text), dates by time
     * (also against numbers of milliseconds and ISO-8601 text), booleans as false before true,
     * other comparable values of one class naturally, anything else by its text.
     */
    static int compare(Object a, Object b) {
        // The number rule comes first: 10 against "9" compares 10 > 9 numerically, where text
        // order would put "10" first. If either side is not numeric, the next rule is tried.
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = asDecimal(a), y = asDecimal(b);
            if (x != null && y != null) return x.compareTo(y);
        }
        // A Date against a Number is already settled by the number rule, since asDecimal reads a
        // Date as its milliseconds. This rule adds Date against date text.
        if (a instanceof Date || b instanceof Date) {
            Long x = asMillis(a), y = asMillis(b);
            if (x != null && y != null) return x.compareTo(y);
        }
        // A Boolean against text other than true or false falls through, since asBoolean then
        // gives null.
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = asBoolean(a), y = asBoolean(b);
            if (x != null && y != null) return x.compareTo(y);
        }
        // Natural order is used only when b is an instance of a's class; any other mix goes to
        // text order.
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        // As a last resort, the toString forms are compared in lexicographic order, so "10" sorts
        // before "9".
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal asDecimal(Object o) {
        try {
            if (o instanceof BigDecimal) return (BigDecimal) o;
            if (o instanceof Double || o instanceof Float) {
                double d = ((Number) o).doubleValue();
                // BigDecimal.valueOf goes through the double's shortest text, so 0.1 stays exactly
                // 0.1. NaN and infinities have no BigDecimal form and count as not numeric.
                return Double.isNaN(d) || Double.isInfinite(d) ? null : BigDecimal.valueOf(d);
            }
            // Other Number types are parsed from their toString, and a form BigDecimal cannot read
            // counts as not numeric.
            if (o instanceof Number) return new BigDecimal(o.toString());
            if (o instanceof Date) return BigDecimal.valueOf(((Date) o).getTime());
            // Text is trimmed first, so " 12 " reads as 12.
            if (o instanceof CharSequence) return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            // not numeric
        }
        return null;
    }

    private static Long asMillis(Object o) {
        if (o instanceof Date) return ((Date) o).getTime();
        // A Number is taken as epoch milliseconds, truncated to a long.
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof CharSequence) {
            String s = o.toString().trim();
            // Date text is tried in four ISO-8601 forms in turn: with an offset, as a UTC instant,
            // as a local date-time and as a local date. The two local forms use the JVM's default
            // zone, so their result depends on that setting, and a bare date means the start of
            // that day.
            try {
                return OffsetDateTime.parse(s).toInstant().toEpochMilli();
            } catch (RuntimeException e) { /* next form */ }
            try {
                return Instant.parse(s).toEpochMilli();
            } catch (RuntimeException e) { /* next form */ }
            try {
                return LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            } catch (RuntimeException e) { /* next form */ }
            try {
                return LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            } catch (RuntimeException e) { /* not a date */ }
        }
        return null;
    }

    private static Boolean asBoolean(Object o) {
        if (o instanceof Boolean) return (Boolean) o;
        if (o instanceof CharSequence) {
            String s = o.toString().trim();
            if ("true".equalsIgnoreCase(s)) return Boolean.TRUE;
            if ("false".equalsIgnoreCase(s)) return Boolean.FALSE;
        }
        // A Number is narrowed to int first, so 0.5 reads as false and 2 as true.
        if (o instanceof Number) return ((Number) o).intValue() != 0;
        return null;
    }

    private static Object lowerCaseIfText(Object o) {
        return o instanceof CharSequence ? o.toString().toLowerCase(Locale.ROOT) : o;
    }

    private static Comparable asComparable(Object o) {
        if (o == null || o instanceof Comparable) return (Comparable) o;
        return String.valueOf(o);
    }

    private static Collection asCollection(Object o) {
        // Null gives an empty list, and a Collection is returned itself, not copied.
        if (o == null) return new ArrayList();
        if (o instanceof Collection) return (Collection) o;
        if (o instanceof Object[]) {
            List list = new ArrayList();
            Collections.addAll(list, (Object[]) o);
            return list;
        }
        List list = new ArrayList();
        list.add(o);
        return list;
    }
}
