/*
 * Checks how Operation turns a Selenese command, target and value into a line of Java driver code.
 * It covers renamed operators, an and-wait flag, locator prefixes mapped to By classes, typed
 * numeric operands and key placeholders. It also covers reflective execution against
 * SmartClientWebDriver, where the operand types pick the method. The second test covers
 * ByScLocator edge locators, quote handling and the matching rules of
 * SmartClientWebDriver.matches.
 */
package com.belvenix.webdriver;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class SeleneseParsingTest {

    @Test
    public void commandsAndOperandsBecomeDriverCalls() throws Exception {
        Operation open = new Operation("open", "page.html", null);
        assertEquals("driver.get(\"page.html\");", open.toJavaString());

        Operation click = new Operation("clickAndWait", "scLocator=Menu[ID=m]/item", null);
        // The AndWait suffix is dropped from the generated call and kept as a flag.
        assertTrue(click.getAndWait());
        assertEquals("driver.click(ByScLocator.scLocator(\"Menu[ID=m]/item\"));", click.toJavaString());

        assertEquals("dragAndDrop", new Operation("dragAndDropToObject", "id=a", "id=b").getOperator());
        // The target "ListGrid_1.2.3" is split into the locator ListGrid_1 and the long operands
        // 2L and 3L, followed by the value "x".
        assertEquals("driver.verifyTable(ByScLocator.scLocator(\"ListGrid_1\"), 2L, 3L, \"x\");",
                new Operation("verifyTable", "scLocator=ListGrid_1.2.3", "x").toJavaString());
        // numbers and booleans are typed, except for string-only commands
        assertEquals("driver.pause(500L);", new Operation("pause", "500", null).toJavaString());
        assertEquals("driver.click(ByIdentifier.identifier(\"q\"));", new Operation("click", "identifier=q", null).toJavaString());
        // The value "123" stays a string because type is a string-only command.
        assertEquals("driver.type(By.id(\"f\"), \"123\");", new Operation("type", "id=f", "123").toJavaString());

        // the operands' types pick the driver method: an unknown command or form is refused
        assertEquals(Boolean.TRUE, new Operation("verifyTitle", "t", null).execute(null, SmartClientWebDriver.class));
        // verifyTitle with a plain string finds a method and returns TRUE, but a locator operand
        // matches no method, so NoSuchMethodException is thrown.
        assertThrows(NoSuchMethodException.class,
                () -> new Operation("verifyTitle", "id=x", null).execute(null, SmartClientWebDriver.class));
    }

    @Test
    public void keySequencesAndLocators() {
        Operation keys = new Operation("sendKeys", "id=f", "ab${KEY_ENTER}${KEY_ESC}");
        assertEquals("driver.sendKeys(By.id(\"f\"), \"ab\" + Keys.ENTER + Keys.ESCAPE);", keys.toJavaString());

        // "grid/TL" is an edge locator on the base "grid", and with the arguments 100 and 5 its X
        // offset comes out as 5; the reversed suffix "LT" is not recognised.
        ByScLocator edge = (ByScLocator) ByScLocator.scLocator("grid/TL");
        assertTrue(edge.isEdgeLocator());
        assertEquals(5, edge.getEdgeOffsetX(100, 5));
        assertEquals("grid", edge.getBaseLocator());
        assertFalse(((ByScLocator) ByScLocator.scLocator("grid/LT")).isEdgeLocator());
        // Double quotes inside the locator become single quotes in the generated Java string
        // literal.
        assertEquals("ByScLocator.scLocator(\"a[title='x']\")",
                ((ByScLocator) ByScLocator.scLocator("a[title=\"x\"]")).toJavaString());

        // A plain pattern is matched as a glob, the regexp: prefix as a regular expression, and
        // exact: turns the asterisk into a literal.
        assertTrue(SmartClientWebDriver.matches("Hello*", "Hello World"));
        assertTrue(SmartClientWebDriver.matches("regexp:W.rld", "Hello World"));
        assertFalse(SmartClientWebDriver.matches("exact:Hello*", "Hello World"));
    }
}
