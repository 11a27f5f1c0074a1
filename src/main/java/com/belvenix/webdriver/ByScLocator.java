package com.belvenix.webdriver;

import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.Point;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

/**
 * Locates webdriver elements by their scLocator. The scLocator is resolved in the page through
 * isc.AutoTest.getElement. A trailing part after the last slash (/) may name an edge of the element (T, B, L, R).
 */
public class ByScLocator extends By {

    public static final String GET_ELEMENT = "isc.AutoTest.getElement";

    // The scLocator that we want to match.
    private final String scLocator;

    /**
     * Constructs an instance of this class with the supplied scLocator. Double quotes are replaced by single quotes.
     *
     * scLocator is the scLocator to search against
     */
    ByScLocator(String scLocator) {
        // Double quotes become single quotes because findElements and findElement put the locator
        // inside a double-quoted JavaScript string literal. A double quote left in the locator
        // would end that literal early.
        this.scLocator = scLocator.replaceAll("\\\"", "'").replaceAll("\\'", "'").trim();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public List<WebElement> findElements(SearchContext context) {
        
        JavascriptExecutor js = (JavascriptExecutor) context;

        List<WebElement> list = new ArrayList<WebElement>();

        // The locator is spliced into the script text between double quotes, so this depends on
        // the constructor's quote replacement. At most one element is ever returned, and a null
        // result gives an empty list rather than an exception.
        Object element = js.executeScript("return " + GET_ELEMENT + "(\"" + scLocator + "\")", new Object[0]);
        if (element != null) {
            list.add((WebElement)element);
        } // Else a null node is found and an empty list is returned

        return list;
    }

    // pause time in milliseconds, and the maximum number of times to check for locator to resolve (resolution attempts)
    private static final int WAIT_QUANTUM_MILLIS = 200;
    private static final int WAIT_TIMEOUT_MILLIS = 5000;

    /**
     * {@inheritDoc}
     */
    public WebElement findElement(SearchContext context) {

        JavascriptExecutor js = (JavascriptExecutor) context;
        // With 5000 and 200 this is 25. The loop bound is inclusive, so the script is run up to 26
        // times.
        int maxAttempts = WAIT_TIMEOUT_MILLIS / WAIT_QUANTUM_MILLIS;

        for (int i = 0; i <= maxAttempts; i++) {
            // A script error is logged and counts as one failed attempt. It does not end the
            // search, so an error on every attempt still ends in NoSuchElementException.
            try {
                Object element = js.executeScript("return " + GET_ELEMENT + "(\"" + scLocator + "\")", new Object[0]);

                if (element != null) {
                    return (WebElement) element;
                }
            } catch (Exception ex) {
                System.err.println("ByScLocator.findElement failed:" + ex);
            }
            if (i < maxAttempts) {
                try {
                    Thread.sleep(WAIT_QUANTUM_MILLIS);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        throw new NoSuchElementException(scLocator);
    }
    
    /**
     * @return a point object representing the offset of the element in the page
     */
    public Point findElementCoordinates(JavascriptExecutor js) {
    	String javascript = "isc.AutoTest.getPageCoords(arguments[0])";
        @SuppressWarnings("unchecked")
		List<Long> coords = (List<Long>)js.executeScript("return " + javascript, new Object[] {scLocator});
    	// Returns null unless exactly two values, x then y, come back.
    	if (coords == null || coords.size() != 2) return null;
        return new Point(coords.get(0).intValue(), coords.get(1).intValue());
    }

	/**
	 * Return Java-esque representation for the locator. E.g.,
	 *
	 * @return "ByScLocator.scLocator(\"we\")"
	 */
	public String toJavaString() {
		// Escapes double quotes so the result stays a valid Java string literal.
		return "ByScLocator.scLocator(\"" + scLocator.replace("\"", "\\\"") + "\")";
	}

	/**
     * @return Human-esque representation for the locator (no quotes). E.g.,
     *
     * @return "By.scLocator: ListGrid_1.0.0"
     */
    public String toString() {
        return "By.scLocator: " + scLocator;
    }

    /**
     * @return The locator string used to construct an instance of this class, without backslashes
     */
    public String getLocatorString() {

        return scLocator.replace("\\", "");
    }
    
     /**
     * Creates a locator for the given scLocator.
     *
     * scLocator e.g., "WindowID/isc_1234" or "users_listGrid/TL"
     * @return an appropriate by matching the provided scLocator
     * @see {@link By#id}
     */
    public static By scLocator(String scLocator) {
        if (scLocator == null) {
            throw new IllegalArgumentException("Cannot find elements with a null scLocator attribute.");
        }

        return new ByScLocator(scLocator);
    }

    // If the scLocator ends with an alphabetic string, use the "edge" location associated with the part locator (TBLR)
    int getEdgeOffsetX(long width, long edgeSize) {
        // L is tested before R, so "TL" gives the left edge. With width 100 and edgeSize 5: L
        // gives 5, R gives 95, neither gives 50. The letter may appear anywhere in the trailing
        // part; isEdgeLocator is what limits it to the T, B, L, R forms.
        if (getPartLocator().contains("L")) return (int)edgeSize;
        if (getPartLocator().contains("R")) return (int)(width - edgeSize);
        return (int)(width / 2);
    }

    int getEdgeOffsetY(long height, long edgeSize) {
        if (getPartLocator().contains("T")) return (int)edgeSize;
        if (getPartLocator().contains("B")) return (int)(height - edgeSize);
        return (int)(height / 2);
    }

    boolean isEdgeLocator() {
        String partLocator = getPartLocator();
        // Accepted forms are one of T, B, L or R, or two letters with T or B first and L or R
        // second. So "TL" and "BR" pass and "LT" fails. A locator with no slash has an empty part
        // and is never an edge locator.
        if (partLocator.length() == 1) return "TBLR".contains(partLocator);
        if (partLocator.length() == 2) return (partLocator.startsWith("T") || partLocator.startsWith("B")) &&
                (partLocator.endsWith("L") || partLocator.endsWith("R"));
        return false;
    }

    /**
     * @return the scLocator with the part selector (such as (T,L) edge locators removed
     */
    String getBaseLocator() {
        // The locator must contain a slash. Otherwise lastIndexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        return scLocator.substring(0, scLocator.lastIndexOf('/'));
    }

    /**
     * Determine the last part's part locator for the scLocator
     * @return the last part's part locator (e.g., "isc_8lnB" in "grid1[4].row[2]/isc_8lnB" or an empty string
     * if no part locator
     */
    private String getPartLocator() {

        String partLocator = "";

        if (scLocator != null) {
            if (scLocator.contains("/")) {
                // This is the text after the last slash. It is empty when the locator ends with a
                // slash.
                partLocator = scLocator.substring(scLocator.lastIndexOf('/') + 1);
            }
        }

        return partLocator;
    }
}
