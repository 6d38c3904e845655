/*
 * Throws IllegalArgumentException whose message joins all three arguments without separators.
 */
package util.core;

public final class ThrowHelper {
	public static void throwIllegalArgument(Object before, Object at, int after) {
		throw new IllegalArgumentException("" + before + at + after);
	}

}
