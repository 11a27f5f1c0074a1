package com.belvenix.util;

import java.util.Date;

/**
 * A logical date: a Date whose time of day carries no meaning. Values of fields whose type is
 * (or derives from) "date" are narrowed to this class so that they are written to the client as
 * dates without a time.
 */
public class ISCDate extends Date {

    public ISCDate() {
        super();
    }

    public ISCDate(long time) {
        super(time);
    }
}
