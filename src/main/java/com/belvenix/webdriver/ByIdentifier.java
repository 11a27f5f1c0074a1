package com.belvenix.webdriver;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

/**
 * The Selenese "identifier=" locator: the elements whose id is the identifier, or, when there are
 * none, those whose name is.
 */
public class ByIdentifier extends By {

    private final String identifier;

    ByIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public static By identifier(String identifier) {
        if (identifier == null) {
            throw new IllegalArgumentException("Cannot find elements with a null identifier.");
        }
        return new ByIdentifier(identifier);
    }

    public List<WebElement> findElements(SearchContext context) {
        List<WebElement> byId = context.findElements(By.id(identifier));
        return byId.isEmpty() ? context.findElements(By.name(identifier)) : byId;
    }

    public String toString() {
        return "By.identifier: " + identifier;
    }
}
