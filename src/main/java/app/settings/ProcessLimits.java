package app.settings;

/**
 * Limits on how many image work threads and crop helper processes run at once.
 */
public final class ProcessLimits {

    /** Processor count the image work pools are sized for (the gallery pool runs twice as many threads). */
    public static final int REQUIRED_NUMBER_OF_PROCESSORS = 4;

    /** Upper bound on parallel crop helpers: one per processor of this device. */
    public static int maxProcesses = Math.max(1, Runtime.getRuntime().availableProcessors());

    private ProcessLimits() {
    }
}
