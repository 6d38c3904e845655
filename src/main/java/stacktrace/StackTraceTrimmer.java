package stacktrace;

/**
 * Keeps the first and last frames of a trace longer than maxFrames and drops the middle; the front
 * keeps the extra frame of an odd limit. A limit of 5 keeps frames 0-2 and the last 2.
 */
public class StackTraceTrimmer implements StackTraceFilter {

    public final int maxFrames;

    public StackTraceTrimmer(int maxFrames) {
        this.maxFrames = maxFrames;
    }

    @Override
    public StackTraceElement[] trim(StackTraceElement[] stackTrace) {
        if (stackTrace.length <= maxFrames) {
            return stackTrace;
        }
        int back = maxFrames / 2;
        int front = maxFrames - back;
        StackTraceElement[] trimmed = new StackTraceElement[maxFrames];
        System.arraycopy(stackTrace, 0, trimmed, 0, front);
        System.arraycopy(stackTrace, stackTrace.length - back, trimmed, front, back);
        return trimmed;
    }
}
