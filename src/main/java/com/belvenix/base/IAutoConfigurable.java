package com.belvenix.base;

/**
 * Marker for classes whose public fields are filled from a configuration block.
 */
public interface IAutoConfigurable {
}
