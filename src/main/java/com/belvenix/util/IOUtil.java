/*
 * Helpers that move text and bytes between readers, writers and streams, built on two fixed-buffer
 * copy loops that the other methods call. The string readers and addOutput close the sources they
 * consume, while the copy loops and toByteArray leave closing to the caller. addOutput picks its
 * handling by the runtime type of the value and recurses, so wrapped or nested values such as
 * files, streams and collections end up in the text or byte branches. isTmpFileName stands apart
 * and only inspects a file name.
 */
package com.belvenix.util;

import com.belvenix.io.ISCFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;

/**
 * Stream helpers.
 */
public class IOUtil {

    /**
     * Copies in 8192-char chunks until read returns -1, then flushes; neither side is closed, so
     * the caller still owns both.
     */
    public static void copyCharacterStreams(Reader in, Writer out) throws IOException {
        char[] buffer = new char[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        out.flush();
    }

    public static void copyStreams(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        out.flush();
    }

    /**
     * The input stream is read to its end but left open.
     */
    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStreams(in, out);
        return out.toByteArray();
    }

    /**
     * Reads the reader to its end and closes it.
     */
    public static String readerToString(Reader reader) throws IOException {
        // A null reader yields null, not an empty string; the finally block closes the reader even
        // when the copy throws.
        if (reader == null) return null;
        try {
            StringWriter out = new StringWriter();
            copyCharacterStreams(reader, out);
            return out.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * Reads the stream, as UTF-8, to its end and closes it.
     */
    public static String inputStreamToString(InputStream in) throws IOException {
        if (in == null) return null;
        return readerToString(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /**
     * True for names editors and tools leave behind: hidden ("."), backup ("~", ".bak"), swap,
     * lock ("#name#", ".#name") and ".tmp" files.
     */
    public static boolean isTmpFileName(String name) {
        if (name == null) return false;
        // Only the part after the last '/' or '\' is tested, lowercased, so "dir\\Notes.BAK" gives
        // base "notes.bak" and matches; a name ending in a slash leaves an empty base and returns
        // false.
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(slash + 1).toLowerCase();
        if (base.length() == 0) return false;
        return base.startsWith(".") || base.startsWith("~") || base.endsWith("~")
            || (base.startsWith("#") && base.endsWith("#"))
            || base.endsWith(".tmp") || base.endsWith(".temp") || base.endsWith(".bak")
            || base.endsWith(".swp") || base.endsWith(".swo");
    }

    /**
     * Writes an output piece: a String (or any other value, as text), a Reader, an InputStream, a
     * byte array, an ISCFile's contents or, in order, every item of a collection.
     */
    public static void addOutput(Writer out, Object output) throws Exception {
        // Null pieces are skipped silently, which also drops null items inside collections.
        if (output == null) return;
        if (output instanceof String) {
            out.write((String) output);
        } else if (output instanceof Reader) {
            Reader reader = (Reader) output;
            try {
                copyCharacterStreams(reader, out);
            } finally {
                reader.close();
            }
        } else if (output instanceof InputStream) {
            // The stream is wrapped and handed to the Reader branch, whose close of the
            // InputStreamReader also closes the stream.
            addOutput(out, new InputStreamReader((InputStream) output, StandardCharsets.UTF_8));
        } else if (output instanceof byte[]) {
            out.write(new String((byte[]) output, StandardCharsets.UTF_8));
        } else if (output instanceof ISCFile) {
            // The file's reader is consumed and closed by the Reader branch.
            addOutput(out, ((ISCFile) output).getReader());
        } else if (output instanceof Collection) {
            // Items are written in iteration order and each recurses, so nested collections are
            // flattened.
            for (Iterator i = ((Collection) output).iterator(); i.hasNext(); ) addOutput(out, i.next());
        } else {
            out.write(output.toString());
        }
    }

    /**
     * As addOutput(Writer, Object), writing text as UTF-8 and streams as raw bytes.
     */
    public static void addOutput(OutputStream out, Object output) throws Exception {
        if (output == null) return;
        // Streams and byte arrays are copied as raw bytes with no charset conversion.
        if (output instanceof InputStream) {
            InputStream in = (InputStream) output;
            try {
                copyStreams(in, out);
            } finally {
                in.close();
            }
        } else if (output instanceof byte[]) {
            out.write((byte[]) output);
        } else if (output instanceof ISCFile) {
            addOutput(out, ((ISCFile) output).getInputStream());
        } else if (output instanceof Collection) {
            for (Iterator i = ((Collection) output).iterator(); i.hasNext(); ) addOutput(out, i.next());
        } else {
            // Everything else is written as UTF-8 text through the Writer overload; the writer is
            // flushed so its buffered bytes reach out, but not closed, because that would close
            // out as well.
            Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
            addOutput(writer, output);
            writer.flush();
        }
    }
}
