package com.belvenix.naming;

/**
 * One object found by JNDI.searchTreeForClass: its name relative to the initial context.
 */
public class JNDISearchResult {

    private final String path;

    public JNDISearchResult(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String toString() {
        return path;
    }
}
