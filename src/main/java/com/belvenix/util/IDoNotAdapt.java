package com.belvenix.util;

/**
 * Marker for objects that reflective argument adaptation passes on as they are (a DSField is a
 * Map, but never a bag of bean properties).
 */
public interface IDoNotAdapt {
}
