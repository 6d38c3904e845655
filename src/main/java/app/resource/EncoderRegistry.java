/*
 * Holds the process-wide EncoderProvider, marked volatile so that a replaced provider is seen by
 * every thread.
 */
package app.resource;

public final class EncoderRegistry {
    public static final EncoderProvider DEFAULT = new DefaultEncoderProvider(null);

    public static volatile EncoderProvider current = DEFAULT;

    public static EncoderProvider get() {
        return current;
    }
}
