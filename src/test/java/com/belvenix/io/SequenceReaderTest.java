/*
 * Checks that SequenceReader returns its prefix string, then the wrapped reader's content, then
 * the suffix, and reports end of stream afterwards.
 */
package com.belvenix.io;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.*;

public class SequenceReaderTest {

    @Test
    void readsPrefixReaderAndSuffixInTurn() throws Exception {
        SequenceReader reader = new SequenceReader("<a>", new StringReader("<b/><c/>"), "</a>");
        assertEquals("<a><b/><c/></a>", IOUtils.toString(reader));
        assertEquals(-1, reader.read());
    }
}
