package util.core;

import functions.Function;

import retrofit2.ThrowNullPointer;

public final class ObjectUtils {

    /**
     * Compares two int values.
     *
     * @return -1, 0 or 1 if a < b, a == b, a > b respectively.
     */
    public static int compareInts(int a, int b) {
        // Explicit branches avoid the overflow of a - b; e.g. Integer.MIN_VALUE - 1 wraps to a
        // positive value.
        if (a < b) {
            return -1;
        } else if (a > b) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Compares two long values.
     *
     * @return -1, 0 or 1 if a < b, a == b, a > b respectively.
     */
    public static int compareLongs(long a, long b) {
        if (a < b) {
            return -1;
        } else if (a > b) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Returns {@code true} if the arguments are equal to each other; the check
     * acts exactly like {@link Object#equals(Object)} except that both values
     * may be {@code null}.
     */
    public static boolean equalsNullSafe(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }

    /**
     * Only a null obj reaches ThrowNullPointer.withMessage with the message; otherwise obj is returned as given.
     */
    public static <T> T requireNonNull(T obj, String message) {
        if (obj == null) {
            ThrowNullPointer.withMessage(message);
        }
        return obj;
    }

    /**
     * Returns the argument if it is positive, otherwise reports an
     * <code>IllegalArgumentException</code> built from the description.
     */
    public static int checkPositive(int arg, String description) {
        // Zero is rejected along with negative values.
        if (arg > 0) {
            return arg;
        }

        // Builds a message such as "count > 0 required but it was -3".
        ThrowHelper.throwIllegalArgument(description, " > 0 required but it was ", arg);
        // Never reached, since throwIllegalArgument always throws; Java still requires a return
        // here.
        return 0;
    }

    public static final class IdentityConverter
            implements Function<Object, Object> {
        @Override
        public Object apply(Object o) {
            return o;
        }
    }

    public static final Function<Object, Object> IDENTITY_CONVERTER =
            new IdentityConverter();


}
