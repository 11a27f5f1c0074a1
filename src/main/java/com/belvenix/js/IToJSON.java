package com.belvenix.js;

import java.io.IOException;
import java.io.Writer;

/**
 * Implemented by objects that write their own JavaScript/JSON form. JSTranslater calls
 * toJSON instead of serializing the object as a bean.
 */
public interface IToJSON {

    /**
     * Writes this object's JavaScript form to out, using jsTrans for any nested values so that
     * the translater's settings (strict mode, pretty printing, date format) apply.
     */
    public void toJSON(Writer out, JSTranslater jsTrans) throws UnconvertableException, IOException;
}
