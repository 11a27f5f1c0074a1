package com.belvenix.base;

/**
 * Constants shared by the framework's services.
 */
public class Const {

    /**
     * Marks an int setting or status that was never given a value; no valid value equals it.
     */
    public static final int UNSET = Integer.MIN_VALUE;
}
