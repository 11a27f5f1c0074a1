package com.belvenix.io;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * A Reader that reads a text, then another Reader to its end, then a closing text: for example an
 * XML fragment between an opening and a closing wrapper tag. Closing it closes the wrapped
 * Reader.
 */
public class SequenceReader extends Reader {

    private final Reader[] parts;
    private int current = 0;

    public SequenceReader(String prefix, Reader reader, String suffix) {
        parts = new Reader[] {
            new StringReader(prefix == null ? "" : prefix),
            reader,
            new StringReader(suffix == null ? "" : suffix)
        };
    }

    public int read(char[] buf, int off, int len) throws IOException {
        if (len == 0) return 0;
        while (current < parts.length) {
            int n = parts[current].read(buf, off, len);
            if (n > 0) return n;
            // an empty part, or the end of one: go on with the next
            current++;
        }
        return -1;
    }

    public void close() throws IOException {
        for (int i = 0; i < parts.length; i++) {
            parts[i].close();
        }
    }
}
