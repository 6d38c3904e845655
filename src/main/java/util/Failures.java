package util;

/**
 * Shared throw helper: called where an argument has no valid result.
 */
public final class Failures {

    /**
     * Never returns normally.
     */
    public static void fail() {
        throw new IllegalArgumentException();
    }
}
