package com.belvenix.util;

import java.util.Date;

/**
 * A logical time: a Date whose day carries no meaning. Values of fields whose type is (or
 * derives from) "time" are narrowed to this class so that they are written to the client as
 * times of day.
 */
public class ISCTime extends Date {

    public ISCTime() {
        super();
    }

    public ISCTime(long time) {
        super(time);
    }
}
