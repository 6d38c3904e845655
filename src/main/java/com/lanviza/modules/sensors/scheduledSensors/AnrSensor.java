/*
 * Detects main-thread stalls by timing how long a runnable posted to the main Looper waits before
 * it runs. When no check is outstanding (pingStartTime is -1), collect() posts a PendingCheck.
 * While a check is outstanding, collect() records the current time, and once more than TIMEOUT_MS
 * has passed it queues a single ANR event with every thread's stack trace and flushes the queue.
 * When the main thread finally runs the check, it queues delay events and resets the state for the
 * next round. pingStartTime is guarded by lock, while pingTimes and anrReported are guarded by the
 * pingTimes monitor shared by both threads.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import android.os.Handler;
import android.os.Looper;

import com.lanviza.net.payload.EventPayload;
import com.lanviza.net.payload.ThreadInfoList;
import com.lanviza.events.Event;
import com.lanviza.util.tools.StackTraceFormatter;
import com.lanviza.queue.EventQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnrSensor extends ScheduledSensor {
    /**
     * A stall counts only when the wait is strictly greater than this, so 4001 ms is reported but
     * 4000 ms is not.
     */
    private final static long TIMEOUT_MS = 4 * 1000;

    /**
     * -1 means no check is outstanding, and collect() treats any other value as the start time of
     * the posted check.
     */
    void setPingStartTime(long pingStartTime) {
        synchronized (lock) {
            this.pingStartTime = pingStartTime;
        }
    }

    private void addDelayEvent(long delay, long eventTime) {
        final Map<String, Object> map = new HashMap<>(1);
        map.put(DELAY_KEY, delay);

        final Event event = new Event(20, map);
        // Event time is in seconds since session start: an eventTime of 12,500 ms with a session
        // start of 10,000 ms gives 2.5.
        event.setEventTime((float) (eventTime - stateProvider.getSessionStartTime()) / 1000.0f);
        getQueue().add(event);
    }

    private final AnrSensorStateProvider stateProvider;

    private class PendingCheck implements Runnable {
        private final long startTime;

        /**
         * Runs on the collecting thread before the post, so the next collect() already sees the
         * check as outstanding even if the main thread has not picked it up yet.
         */
        public PendingCheck(long startTime) {
            this.startTime = startTime;

            markPingStart();
        }

        private void markPingStart() {
            setPingStartTime(startTime);
        }

        @Override
        public void run() {

            final long endTime = System.currentTimeMillis();
            // This is how long the runnable waited in the main Looper's queue, and the event is
            // dated at the moment of posting.
            final long delay = endTime - startTime;
            addDelayEvent(delay, startTime);

            finishCheck(delay);
        }

        private void finishCheck(long delay) {
            // Cleared first so the next collect() posts a fresh check; collect() rechecks this
            // value under the pingTimes monitor before reporting.
            setPingStartTime(-1);

            // Report the delay at the last time the app was seen alive, then reset the ping history.
            synchronized (pingTimes) {
                if (!pingTimes.isEmpty())
                    addDelayEvent(delay, pingTimes.get(pingTimes.size() - 1));
                pingTimes.clear();

                anrReported = false;
            }
        }
    }

    private static final String DELAY_KEY = "delay";

    private Handler mainHandler = null;
    private long pingStartTime = -1;
    private final Object lock = new Object();

    /**
     * Also used as the monitor for compound updates together with anrReported.
     */
    private final List<Long> pingTimes = Collections.synchronizedList(new ArrayList<Long>());

    private boolean anrReported = false;

    private EventPayload threadInfo(Thread thread) {
        final EventPayload info = new EventPayload();
        info.put("name", thread.getName());
        info.put("id", thread.getId());
        info.put("stacktrace", StackTraceFormatter.format(thread.getStackTrace()));
        return info;
    }

    public AnrSensor(EventQueue queue, AnrSensorStateProvider stateProvider) {
        super(queue);
        this.stateProvider = stateProvider;
    }

    /**
     * Called only from collect() while holding the pingTimes monitor, so setting anrReported
     * cannot interleave with finishCheck.
     */
    private void reportAnr() {
        final EventPayload data = new EventPayload();
        data.put("type", 7);

        // collect all traces
        ThreadInfoList traces = collectThreads();

        // put traces as data
        data.put("data", traces);

        Event event = new Event(16, data);
        getQueue().add(event);

        anrReported = true;
    }

    private long getPingStartTime() {
        synchronized (lock) {
            return pingStartTime;
        }
    }

    /**
     * Created lazily on first use; it stays null, and no check is posted, if there is no main
     * Looper.
     */
    private Handler getMainHandler() {
        if (null == mainHandler) {
            final Looper looper = Looper.getMainLooper();
            if (null != looper) {
                mainHandler = new Handler(looper);
            }
        }
        return mainHandler;
    }

    /**
     * If no thread named "main" is among the live threads, the main Looper's thread is added
     * explicitly.
     */
    private ThreadInfoList collectThreads() {
        final Set<Thread> threads = Thread.getAllStackTraces().keySet();

        boolean foundMainThread = false;

        ThreadInfoList result = new ThreadInfoList();

        for (final Thread thread : threads) {
            if ("main".equals(thread.getName())) {
                foundMainThread = true;
            }

            result.put(threadInfo(thread));
        }

        if (!foundMainThread) {
            result.put(threadInfo(Looper.getMainLooper().getThread()));
        }

        return result;
    }

    @Override
    public void collect() {
        // Read once so the timeout test and the later recheck compare against the same start time.
        final long start = getPingStartTime();

        // don't start ANR loop if already crashed
        if (stateProvider.hasAppCrashed()) return;

        if (start != -1) {
            final long now = System.currentTimeMillis();
            // This list grows on every call while the check is outstanding and is cleared when the
            // check completes.
            pingTimes.add(now); // keep track of the last time we observed that the app was alive

            long delay = now - start;
            // Example: start 1000 and now 5500 give a delay of 4500, which is above 4000, so an
            // ANR is considered.
            if (delay > TIMEOUT_MS) {
                boolean reported = false;
                synchronized (pingTimes) {
                    // the main thread has not run the posted check for more than 4 seconds. ANR!
                    if (getPingStartTime() == start && !anrReported) {
                        reportAnr();
                        reported = true;
                    }
                }
                // The flush runs after the monitor is released, and only when this call itself
                // reported.
                if (reported) getQueue().flush();
            }
        } else if (null != getMainHandler()) {
            mainHandler.post(new PendingCheck(System.currentTimeMillis()));
        }
    }

    /**
     * The session start time anchors delay event times, and a crash stops all further checks.
     */
    public interface AnrSensorStateProvider {
        long getSessionStartTime();

        boolean hasAppCrashed();
    }
}
