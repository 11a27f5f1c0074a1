package com.belvenix.examples;

import com.belvenix.util.ErrorMessage;

import java.util.Map;

/**
 * Server validation functions named by the validators of webapp/shared/ds/validatedItems.ds.xml
 * (<code>serverValidationFunction="com.belvenix.examples.ItemValidators.isEven"</code>).
 */
public class ItemValidators {

    /**
     * Passes empty values and whole numbers divisible by two; the validator's errorMessage (else
     * "Must be even") otherwise.
     */
    public static ErrorMessage isEven(Map validator, Object value, Map record) {
        if (value == null || "".equals(value)) return null;
        try {
            if (Long.parseLong(value.toString()) % 2 == 0) return null;
        } catch (NumberFormatException e) {
            // not a whole number: not even
        }
        Object message = validator.get("errorMessage");
        return new ErrorMessage(message == null ? "Must be even" : message.toString());
    }
}
