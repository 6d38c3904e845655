package stacktrace;

/**
 * Shortens a stack trace; a trace may come back unchanged.
 */
public interface StackTraceFilter {
    StackTraceElement[] trim(StackTraceElement[] stackTrace);
}
