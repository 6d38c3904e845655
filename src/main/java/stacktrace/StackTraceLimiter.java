/*
 * Shortens stack traces that are longer than maxFrames. Filters are tried in order, and the
 * StackTraceTrimmer is the fallback.
 */
package stacktrace;

public class StackTraceLimiter implements StackTraceFilter {

    public final int maxFrames;
    public final StackTraceFilter[] filters;
    public final StackTraceTrimmer trimmer;

    public StackTraceLimiter(int maxFrames, StackTraceFilter... filters) {
        this.maxFrames = maxFrames;
        this.filters = filters;
        this.trimmer = new StackTraceTrimmer(maxFrames);
    }

    @Override
    public StackTraceElement[] trim(final StackTraceElement[] stackTrace) {
        if (stackTrace.length <= maxFrames) {
            return stackTrace;
        }

        StackTraceElement[] trimmed = stackTrace;
        for (StackTraceFilter filter : filters) {
            if (trimmed.length <= maxFrames) {
                break;
            }

            // Each filter is given the original trace, not the previous filter's output. With
            // maxFrames 10, a 50-frame trace and filters returning 30 and then 8 frames, the
            // result is the 8-frame output.
            trimmed = filter.trim(stackTrace);
        }

        // If no filter brings the trace within maxFrames, or there are no filters, the last result
        // goes to the trimmer built with maxFrames.
        return trimmed.length > maxFrames ? trimmer.trim(trimmed) : trimmed;
    }
}
