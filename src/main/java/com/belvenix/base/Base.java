package com.belvenix.base;

/**
 * Common superclass of framework classes: gives them the global configuration as {@code config}.
 */
public class Base {

    public static Config config = Config.getGlobal();

}
