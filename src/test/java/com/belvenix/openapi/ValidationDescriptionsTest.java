/*
 * Checks the text ValidationDescriptions.getDescription builds from a validator's type and
 * settings, and the cases where it returns null. describe() turns alternating keys and values into
 * the Validator's map.
 */
package com.belvenix.openapi;

import com.belvenix.datasource.Validator;
import com.belvenix.util.DataTools;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class ValidationDescriptionsTest {

    private static String describe(Object... keysAndValues) {
        return ValidationDescriptions.getDescription(new Validator(DataTools.buildMap(keysAndValues)));
    }

    @Test
    public void describesByTypeAndSettings() {
        assertEquals("Must be unique.", describe("type", "isUnique"));
        assertEquals("Must match the id of an existing countryDS record.",
                     describe("type", "hasRelatedRecord", "relatedDataSource", "countryDS", "relatedField", "id"));
        assertEquals("Must contain '@'.", describe("type", "contains", "substring", "@"));
        assertEquals("Must be a number at least 1 and at most 10.", describe("type", "integerRange", "min", 1, "max", 10));
        // exclusive 'true' makes the minimum strict, giving 'greater than 0' rather than 'at least
        // 0'.
        assertEquals("Must be a number greater than 0.", describe("type", "floatRange", "min", 0, "exclusive", "true"));
        // With only max set, the text names only the upper bound.
        assertEquals("Length at most 5.", describe("type", "lengthRange", "max", 5));
        assertEquals("Must match the value of field password.", describe("type", "matchesField", "otherField", "password"));
    }

    @Test
    public void ownDescriptionOrErrorMessageWins() {
        // A description setting replaces the text the type would otherwise produce.
        assertEquals("Pick a real country", describe("type", "isUnique", "description", "Pick a real country"));
        // An unknown type falls back to errorMessage. With neither setting, or with a null
        // validator, the result is null.
        assertEquals("Bad value", describe("type", "somethingNew", "errorMessage", "Bad value"));
        assertNull(describe("type", "somethingNew"));
        assertNull(ValidationDescriptions.getDescription(null));
    }
}
