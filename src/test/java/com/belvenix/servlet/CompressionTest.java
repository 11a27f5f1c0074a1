/*
 * Checks that InterfaceProvider resolves "ICompression" to Compression, and that compressBuffer
 * and compressStream both produce gzip data that inflates back to the exact input bytes.
 */
package com.belvenix.servlet;

import com.belvenix.interfaces.ICompression;
import com.belvenix.interfaces.InterfaceProvider;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.*;

public class CompressionTest {

    /**
     * Inflates a whole gzip buffer in memory; readAllBytes reads to the end of the stream.
     */
    private static byte[] gunzip(byte[] gz) throws Exception {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gz))) {
            return in.readAllBytes();
        }
    }

    @Test
    public void gzipsABufferAndAStreamThroughTheInterfaceProvider() throws Exception {
        ICompression compression = (ICompression) InterfaceProvider.load("ICompression");
        assertTrue(compression instanceof Compression);
        // One 24-byte line repeated 100 times gives 2400 highly repetitive bytes, so the gzip
        // output must come out shorter than the input.
        byte[] text = "var a = 1; // assembled\n".repeat(100).getBytes(StandardCharsets.UTF_8);

        byte[] fromBuffer = compression.compressBuffer(text, "application/javascript").toByteArray();
        assertTrue(fromBuffer.length < text.length);
        assertArrayEquals(text, gunzip(fromBuffer));
        byte[] fromStream = compression.compressStream(new ByteArrayInputStream(text), "application/javascript").toByteArray();
        assertArrayEquals(text, gunzip(fromStream));
    }
}
