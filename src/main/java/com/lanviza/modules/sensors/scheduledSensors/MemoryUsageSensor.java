/*
 * Samples the process's resident set size from /proc/<pid>/status and the JVM heap in use, and
 * queues a type-2 event only when either value differs from the last one queued.
 */
package com.lanviza.modules.sensors.scheduledSensors;

import android.app.ActivityManager;

import com.lanviza.events.Event;
import com.lanviza.util.common.IoUtils;
import com.lanviza.queue.EventQueue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MemoryUsageSensor extends ScheduledSensor {
    private static final String SHARED_KEY = "shared";
    private static final String PRIVATE_KEY = "private";
    private static final String JAVA_MEMORY_KEY = "javaUsedMemory";
    private static final Pattern VM_RSS_PATTERN = Pattern.compile("VmRSS:\\s*(\\d+)\\s*kB");

    /**
     * Both start at -1, a value no sample produces, so the first successful sample is always
     * queued.
     */
    private long lastPrivateMemory = -1;
    private long lastJavaMemory = -1;
    private final int[] pid = new int[1];

    public MemoryUsageSensor(EventQueue queue) {
        this(queue, null);
    }

    public MemoryUsageSensor(EventQueue queue, ActivityManager activityManager) {
        super(queue);
        pid[0] = android.os.Process.myPid();
    }

    @Override
    public void collect() {
        String file = "/proc/" + pid[0] + "/status";
        // Holds the sum of every matching VmRSS line in bytes, and stays 0 if no line matches.
        long privateMemory = 0;

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file), 8 * 1024);
            String line;
            while ((line = reader.readLine()) != null) {

                Matcher matcher = VM_RSS_PATTERN.matcher(line);
                // Example: "VmRSS:   51200 kB" adds 51200 * 1024 = 52,428,800 bytes; lines that do
                // not match the whole pattern are ignored.
                if (matcher.matches()) {

                    // resident set size, reported in kB
                    privateMemory += Long.valueOf(matcher.group(1)) * 1024L;
                }
            }

            // get JVM used memory
            final long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

            // first event after the app has been loaded, or memory state has just changed since the last one
            if (lastPrivateMemory != privateMemory || lastJavaMemory != usedMemory) {

                // These are updated only when an event is queued, so each sample is compared with
                // the last values sent.
                lastPrivateMemory = privateMemory;
                lastJavaMemory = usedMemory;

                final Map<String, Object> map = new HashMap<>(4);

                map.put(SHARED_KEY, 0L);                    // not in use
                map.put(PRIVATE_KEY, lastPrivateMemory);
                map.put(JAVA_MEMORY_KEY, usedMemory);

                Event event = new Event(2, map);
                getQueue().add(event);
            }
        } catch (Throwable t) {
        }

        // Closed after the try so both the normal and the failing path release the reader; it is
        // still null if opening the file threw. Any failure above skips the sample without queuing
        // an event.
        IoUtils.closeQuietly(reader);
    }
}
