package com.belvenix.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Stream helpers.
 */
public class IOUtil {

    public static void copyCharacterStreams(Reader in, Writer out) throws IOException {
        char[] buffer = new char[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        out.flush();
    }
}
