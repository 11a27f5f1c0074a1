package com.belvenix.log;

import java.io.Serializable;

/**
 * A log level by number: the lower the number, the more severe (FATAL 0, ERROR 3, WARN 4,
 * INFO 6, DEBUG 7). Levels with the same number are equal.
 */
public class Level implements Serializable {

    private final int level;

    public Level(int level) {
        this.level = level;
    }

    /**
     * Whether this level is at least as severe as the other.
     */
    public boolean isGreaterOrEqual(Level other) {
        return level <= other.level;
    }

    public int toInt() {
        return level;
    }

    public boolean equals(Object o) {
        return o instanceof Level && ((Level) o).level == level;
    }

    public int hashCode() {
        return level;
    }
}
