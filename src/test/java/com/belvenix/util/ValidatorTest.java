/*
 * Tests the built-in validation rules of Validator.validateField, and the error texts they
 * produce. The error helpers run a list of validators on one field of a record and return the
 * first error text, or null if it passes. The one-value form puts the value into a new record
 * under "f". The helper v builds a validator map from alternating keys and values. Beyond the
 * table of rules, the tests check that type rules rewrite the value in the record, how empty
 * values, clientOnly and stopIfFalse are handled, and custom rules that call a static method named
 * by a string.
 */
package com.belvenix.util;

import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The built-in validation rules that field validators run on the server, and their error texts. */
public class ValidatorTest {

    /**
     * Only the first error is returned, so a field failing several validators shows just one
     * message.
     */
    private static String error(Map record, String field, Object... validators) throws Exception {
        List errors = Validator.validateField(record, field, List.of(validators)).getErrors(field);
        return errors.isEmpty() ? null : ((ErrorMessage) errors.get(0)).getErrorString();
    }

    private static String error(Object value, Object validator) throws Exception {
        Map record = new HashMap();
        record.put("f", value);
        return error(record, "f", validator);
    }

    /**
     * Arguments alternate between key and value, so v("type", "isDate") gives a map with a single
     * type entry.
     */
    private static Map v(Object... settings) {
        return DataTools.buildMap(settings);
    }

    @Test
    public void eachRuleFailsWithItsMessageAndPassesGoodValues() throws Exception {
        // A null message means only that some error occurs is checked. A null passing value skips
        // the pass check.
        Object[][] cases = {
            // validator, failing value, its message, passing value
            {"required", "", "Field is required", "x"},
            {"isBoolean", List.of(), "Must be a true/false value", "false"},
            {"isInteger", "4.2", "Must be a whole number.", "42"},
            {"isDate", "soon", "Must be a date.", "2024-05-02"},
            {"isTime", "late", "Must be a time.", "10:30:00"},
            {v("type", "integerRange", "min", "1", "max", "100"), "101", "Must be less than 100", "100"},
            {v("type", "integerRange", "min", 1), 0, "Must be greater than 1", 1},
            {v("type", "integerRange", "max", 9), "x", "Must be a whole number", null},
            {v("type", "regexp", "expression", "^a+$"), "ab", "Validation failed", "aa"},
            {v("type", "regex", "expression", "^a+$", "errorMessage", "Only a"), "b", "Only a", "a"},
            {v("type", "lengthRange", "min", 2, "max", 3), "abcd", "Must be between 2-3 characters long", "abc"},
            {v("type", "isOneOf", "list", List.of("a", 2)), "c", "Must be one of [a, 2].", 2},
            {v("type", "inValueMap", "valueMap", Map.of("a", "A")), "A", "Must be one of [a].", "a"},
            {v("type", "contains", "substring", "@"), "ab", "Must contain '@'", "a@b"},
            {v("type", "doesntContain", "substring", " "), "a b", "Must not contain ' '", "ab"},
            {v("type", "substringCount", "substring", "a", "operator", ">=", "count", 2), "abc",
                "Must contain >= 2 instances of 'a'", "aba"},
            {v("type", "mask", "mask", "^[0-9]{3}$"), "12", "Validation failed", "123"},
            {v("type", "floatLimit", "max", 10, "precision", 2), "3.14159",
                "No more than 2 digits after the decimal point.", "3.14"},
            {v("type", "floatPrecision", "precision", 1), 2.25, "No more than 1 digits after the decimal point.", 2.5},
            {v("type", "floatRange", "min", 0, "max", 1, "errorMessage", "0 to 1"), "1.5", "0 to 1", "0.5"},
            {"isFloat", "abc", "Must be a valid decimal.", "3.5"},
            {"isIdentifier", "1abc", "Not a valid identifier", "abc1"},
            {"isURL", "nowhere", "no protocol: nowhere", "http://localhost/"},
            {"isRegexp", "(", null, "a+"},
            {"integerOrAuto", "x", "Must be a whole number or \"auto\"", "AUTO"},
            {"isMeasure", "x%", "Must be a whole number, percentage, \"*\" or \"auto\"", "50%"},
            {"isColor", "#12G", "Not a valid color", "#12aF00"},
            {"noSuchRule", "x", "No built-in validator named 'noSuchRule' was found. Set the clientOnly property"
                + " to true if this is a custom validator.", null},
        };
        for (Object[] c : cases) {
            // A bare rule name is wrapped as {type: name} before use.
            Object validator = c[0] instanceof String ? v("type", c[0]) : c[0];
            String message = error(c[1], validator);
            assertNotNull(message, validator + " passed " + c[1]);
            if (c[2] != null) assertEquals(c[2], message, validator.toString());
            // Each pass check gets a fresh record, so conversions made by the failing run have no
            // effect on it.
            if (c[3] != null) assertNull(error(c[3], validator), validator + " failed " + c[3]);
        }
    }

    @Test
    public void typeRulesConvertTheValueInTheRecord() throws Exception {
        // Every value here is valid for its rule, and validation is expected to replace it in this
        // same map with the converted value.
        Map record = DataTools.buildMap("i", "42", "b", "TRUE", "d", "2024-05-02 10:30:00", "f", "3.5", "s", 7);
        assertNull(error(record, "i", "isInteger"));
        assertNull(error(record, "b", "isBoolean"));
        assertNull(error(record, "d", "isDate"));
        assertNull(error(record, "f", "isFloat"));
        assertNull(error(record, "s", "isString"));
        // The integer rule stores a Long, so 42L is expected rather than an Integer.
        assertEquals(42L, record.get("i"));
        assertEquals(Boolean.TRUE, record.get("b"));
        assertEquals(new Date(1714645800000L), record.get("d"));   // read as GMT
        assertEquals(3.5, record.get("f"));
        // isString turns the number 7 into the text "7".
        assertEquals("7", record.get("s"));
    }

    @Test
    public void emptyValuesSkipClientOnlyAndStopIfFalse() throws Exception {
        Map record = DataTools.buildMap("f", "", "p", "secret", "q", "other");
        // On an empty value both rules pass, even though "" is shorter than the minimum of 2 and
        // is not a number.
        assertNull(error(record, "f", v("type", "lengthRange", "min", 2), v("type", "isInteger")));
        // The clientOnly required rule and requiredIf both give no error on the empty value here.
        assertNull(error(record, "f", v("type", "required", "clientOnly", true), "requiredIf"));
        assertEquals("Does not match value in field 'p'", error(record, "q", v("type", "matchesField", "otherField", "p")));
        // A validator without a type fails even when clientOnly is the string "false".
        assertTrue(error(record, "q", v("clientOnly", "false")).startsWith("Validator missing type property"));

        record.put("f", "x");
        // "x" fails both rules, but stopIfFalse on the first one keeps the second from running,
        // giving 1 error against 2 below.
        ErrorReport report = Validator.validateField(record, "f", List.of(
                v("type", "lengthRange", "min", 2, "stopIfFalse", true), v("type", "isInteger")));
        assertEquals(1, report.getErrors("f").size());
        report = Validator.validateField(record, "f", List.of(v("type", "lengthRange", "min", 2), v("type", "isInteger")));
        assertEquals(2, report.getErrors("f").size());
    }

    /**
     * Custom functions take the validator, value and record, and return null to pass or an
     * ErrorMessage to fail.
     */
    public static ErrorMessage startsWithA(Map validator, Object value, Map record) {
        return value.toString().startsWith("a") ? null : new ErrorMessage("Must start with a");
    }

    public static ErrorMessage endsWithZ(Map validator, Object value, Map record) {
        return value.toString().endsWith("z") ? null : new ErrorMessage("Must end with z");
    }

    @Test
    public void customRulesRunTheirOwnServerValidationFunction() throws Exception {
        String cls = ValidatorTest.class.getName();
        // serverValidationFunction is the class name, a dot, then the static method name.
        Map first = v("type", "custom", "serverValidationFunction", cls + ".startsWithA");
        Map second = v("type", "custom", "serverValidationFunction", cls + ".endsWithZ");
        assertEquals("Must start with a", error("bz", first));
        assertEquals("Must end with z", error("ab", second));
        assertNull(error("az", second));
        // A method that cannot be found gives an error message rather than an exception.
        assertTrue(error("x", v("type", "custom", "serverValidationFunction", cls + ".noSuchMethod"))
                .startsWith("No implementer found for validator named 'custom'"));
    }
}
