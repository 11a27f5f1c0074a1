package com.belvenix.util;

/**
 * Helpers for code that runs several cleanup steps and reports every failure at the end.
 */
public class ExceptionUtil {

    /**
     * Records another failure: the first one stays the primary failure and later ones are added
     * to it as suppressed exceptions.
     */
    public static Throwable addFailure(Throwable primary, Throwable another) {
        if (primary == null) return another;
        if (another != null && another != primary) primary.addSuppressed(another);
        return primary;
    }

    /**
     * Throws the throwable as it is, checked or not, without wrapping it; does nothing for null.
     * Declared to return an exception so callers can write "throw rethrowUnchecked(t)".
     */
    public static RuntimeException rethrowUnchecked(Throwable t) {
        if (t == null) return null;
        ExceptionUtil.<RuntimeException>sneakyThrow(t);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
