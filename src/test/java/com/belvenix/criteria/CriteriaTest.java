/*
 * Checks criteria matching against three animal records. Criteria written as JavaScript object
 * text are turned into maps by JSTranslater and into AdvancedCriteria by Evaluator; others are
 * built with fromCollections or by hand. Evaluator runs each set over every record, and the test
 * compares the names that match, in record order.
 */
package com.belvenix.criteria;

import com.belvenix.criteria.criterion.SimpleCriterion;
import com.belvenix.js.JSTranslater;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Criteria as clients send them, built into AdvancedCriteria and evaluated in memory against
 * records with the default operators.
 */
public class CriteriaTest {

    /**
     * Koala has a null status and equal weight and life span, and Lion and Koala share a life span
     * of 15; the cases below rely on these values.
     */
    static final List<Map<String, Object>> ANIMALS = Arrays.asList(
        animal("Lion", "Panthera leo", 15, "Vulnerable", 12),
        animal("Tiger", "Panthera tigris", 16, "Endangered", 20),
        animal("Koala", "Phascolarctos cinereus", 15, null, 15));

    static Map<String, Object> animal(String name, String latin, int lifeSpan, String status, int weight) {
        Map<String, Object> record = new LinkedHashMap<String, Object>();
        record.put("commonName", name);
        record.put("scientificName", latin);
        record.put("lifeSpan", lifeSpan);
        record.put("status", status);
        record.put("weight", weight);
        return record;
    }

    /** The common names of the animals that match. */
    static String matching(AdvancedCriteria criteria) throws Exception {
        Evaluator evaluator = new Evaluator();
        StringBuilder names = new StringBuilder();
        for (Map<String, Object> record : ANIMALS) {
            // Names are joined with commas in record order, so when nothing matches the result is
            // an empty string.
            if (evaluator.valuesMatchCriteria(record, criteria)) names.append(names.length() > 0 ? "," : "").append(record.get("commonName"));
        }
        return names.toString();
    }

    static AdvancedCriteria parse(String js) throws Exception {
        return Evaluator.parseAdvancedCriteria((Map) JSTranslater.instance().fromJS(js));
    }

    @Test
    public void evaluatesClientCriteriaInMemory() throws Exception {
        // Traced: PANTHERA matches Lion and Tiger regardless of case. Tiger then passes lifeSpan
        // greaterThan 15 with 16, and Lion, at exactly 15, passes through its Vulnerable status.
        assertEquals("Lion,Tiger", matching(parse("{_constructor:'AdvancedCriteria', operator:'and', criteria:["
            + "{fieldName:'scientificName', operator:'iStartsWith', value:'PANTHERA'},"
            + "{operator:'or', criteria:[{fieldName:'lifeSpan', operator:'greaterThan', value:'15'},"
            + "{fieldName:'status', operator:'inSet', value:['Vulnerable', 'Extinct']}]}]}")));
        // notNull fails only for Koala, whose status is null, so not leaves just Koala.
        assertEquals("Koala", matching(parse("{operator:'not', criteria:[{fieldName:'status', operator:'notNull'}]}")));
        // betweenInclusive from 15 to 15 keeps both 15s. between leaves out both ends, so 15 and
        // 16 both fail and nothing matches.
        assertEquals("Lion,Koala", matching(parse("{fieldName:'lifeSpan', operator:'betweenInclusive', start:15, end:15}")));
        assertEquals("", matching(parse("{fieldName:'lifeSpan', operator:'between', start:15, end:16}")));
        // Only Koala has a weight equal to its life span, 15 and 15; Lion has 12 against 15 and
        // Tiger 20 against 16.
        assertEquals("Koala", matching(parse("{fieldName:'weight', operator:'equalsField', value:'lifeSpan'}")));
        // The pattern ignores case and the star matches any run of characters, so t*G is found in
        // Tiger.
        assertEquals("Tiger", matching(parse("{fieldName:'commonName', operator:'iContainsPattern', value:'t*G'}")));
        // a criterion without operator means equals
        assertEquals("Tiger", matching(parse("{fieldName:'commonName', value:'Tiger'}")));
        // an operator that does not exist fails the evaluation instead of matching nothing
        assertThrows(Exception.class, () -> matching(parse("{fieldName:'commonName', operator:'soundsLike', value:'x'}")));
    }

    @Test
    public void buildsCriteriaFromSimpleCriteriaAndByHand() throws Exception {
        // The map becomes an and of one equals per entry; Koala has life span 15 but a null
        // status, so only Lion matches.
        AdvancedCriteria simple = AdvancedCriteria.fromCollections(Map.of("lifeSpan", 15, "status", "Vulnerable"));
        assertEquals("Lion", matching(simple));
        assertEquals(15, simple.getFieldValue("lifeSpan"));
        Map<String, Object> asMap = simple.getCriteriaAsMap();
        assertEquals("AdvancedCriteria", asMap.get("_constructor"));
        assertEquals("and", asMap.get("operator"));
        assertEquals(2, ((List) asMap.get("criteria")).size());

        // a single criterion stands alone; added criteria join it with "and"
        AdvancedCriteria built = new AdvancedCriteria(DefaultOperators.Or,
            new Criterion[] {new SimpleCriterion("scientificName", DefaultOperators.StartsWith, "Panthera")});
        assertEquals("Lion,Tiger", matching(built));
        // Between leaves out its ends, so 15 to 17 keeps Tiger at 16 and drops Lion at 15.
        built.addCriteria("lifeSpan", DefaultOperators.Between, 15, 17);
        assertEquals("Tiger", matching(built));
        // Between needs two values, so a call with one is refused.
        assertThrows(IllegalArgumentException.class, () -> built.addCriteria("lifeSpan", DefaultOperators.Between, 1));
        // the map form parses back to the same criteria
        assertEquals("Tiger", matching(Evaluator.parseAdvancedCriteria(built.getCriteriaAsMap())));
    }
}
