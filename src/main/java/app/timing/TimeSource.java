package app.timing;

/**
 * Gives the current time in milliseconds.
 */
public interface TimeSource {
    long now();
}
