/*
 * TimeSource that reports System.currentTimeMillis, the wall-clock milliseconds since the Unix
 * epoch.
 */
package app.timing;

public class SystemClock implements TimeSource {
    @Override
    public long now() {
        return System.currentTimeMillis();
    }
}
