/*
 * Collects events from any thread into a shared in-memory Vector and hands them to one
 * UploadThread per session. add() stamps events with server-relative time and drops them once
 * MAX_PENDING_EVENTS are queued. The upload thread loops, taking a batch when a full batch is
 * waiting or a flush was requested, and either sends it or writes it to disk when offline. Callers
 * must call setOptions before setSession, because setSession reads the batch size, and setSession
 * before start, because it builds the uploader that start() runs. The lock object guards the
 * Vector, the saved-file list and the file counter, and the HTTP callbacks clear the uploading
 * flag and adjust the retry delay.
 */
package com.lanviza.queue;

import android.util.Log;

import com.lanviza.Constants;
import com.lanviza.config.Options;
import com.lanviza.net.server.NetworkUtils;
import com.lanviza.net.server.ServerConnection;
import com.lanviza.engine.Session;
import com.lanviza.events.Event;
import com.lanviza.events.QueueFullEvent;
import com.lanviza.util.LogSanitizer;
import com.lanviza.util.common.ClockSync;
import com.lanviza.util.common.FileUtils;
import com.lanviza.util.lifecycle.Stoppable;
import com.lanviza.util.tools.PrefixFileFilter;
import com.lanviza.library.http.HttpCallback;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buffers events in memory and uploads them in batches from a background thread. Offline or failed
 * batches are saved as files named lanviza-events.<token>.<counter>. Saved files are sent before
 * new in-memory batches.
 */
public class EventQueue implements Stoppable {

    /**
     * add() silently drops events once this many are pending, and sendBatch appends a
     * QueueFullEvent when the count nears it.
     */
    private static final int MAX_PENDING_EVENTS = 4096;
    private static final String EVENTS_KEY = "events";
    private static final String COLLECTOR_KEY = "collector";
    /**
     * The retry delay doubles on each failed upload and returns to this value on success: 1000,
     * 2000, 4000, 8000, then 15000, because 16000 is capped by MAX_BACKOFF_MS.
     */
    private static final int INITIAL_BACKOFF_MS = 1000;
    private static final int MAX_BACKOFF_MS = 15000;

    private UploadThread uploader;
    private String persistentLocation;
    private Options options;

    /**
     * The same Vector is handed to the UploadThread as its queue, so add() and the uploader share
     * it. quit() replaces this field, after which the old uploader keeps draining the previous
     * Vector.
     */
    protected Vector<Event> pendingEvents = new Vector<>();

    private final Object lock = new Object();
    /**
     * Paths of batch files on disk in send order: index 0 is sent next, and a failed upload is put
     * back at index 0.
     */
    private List<String> savedFiles = new Vector<>();
    /**
     * Incremented before each save, so the first file written by this instance gets suffix 000001.
     */
    private int fileCounter = 0;
    private ClockSync clockSync = new ClockSync();
    /**
     * True from the moment a send is issued until the request callback's onStart, and the upload
     * loop does no work while it is set.
     */
    private boolean uploading = false;
    /**
     * Also used as the sleep between loop passes, so after failures the loop itself slows down.
     */
    private int retryDelayMs = INITIAL_BACKOFF_MS;
    private boolean sendingSavedFiles = false;
    private boolean offlineMode = false;

    public void setOfflineMode() {
        Log.v(Constants.TAG, "Enabling offline-mode for this session");

        offlineMode = true; // from now on, batches are saved to disk instead of being sent

        flush(); // cut off all in-memory events, even if queue is not full, and save them to disk
    }

    /**
     * Muting lives on the uploader, so before setSession nothing is muted and setMuted has no
     * effect.
     */
    private boolean isMuted() {
        return uploader != null && uploader.muted;
    }

    public synchronized void add(Event event) {
        add(event, null);
    }

    /**
     * Meta events are type-16 events whose payload carries the meta type.
     */
    public void addMetaEvent(int type) {
        Map<String, Object> metaEvent = new HashMap<String, Object>(1);
        metaEvent.put("type", type);
        add(new Event(16, metaEvent));
    }

    /**
     * Relabels files saved under an anonymous token with the new session's token; setSession
     * assigns uploader just before calling this.
     */
    private void updateUploaderToken() {
        if (null != uploader.session) {
            uploader.renameSavedFiles(uploader.session.getToken());
        }
    }

    private static String tokenOf(final String path) {
        return parseToken(path);
    }

    private static String parseToken(final String path) {
        String token = null;

        // Example: ".../lanviza-events.abc.000003" yields "abc". The token ends at the next dot,
        // so it cannot contain dots. Returns null when the pattern is absent.
        int start = path.lastIndexOf("/lanviza-events.");
        if (start >= 0) {
            start = start + "/lanviza-events.".length();
            int endIndex = path.indexOf('.', start);
            if (endIndex > 0) {
                token = path.substring(start, endIndex);
            }
        }

        if (token == null) {
            Log.e(Constants.TAG, "Could not parse token from " + path);
        }

        return token;
    }

    private static String collectorOf(final String path) {
        return parseCollector(path);
    }

    /**
     * Given a saved batch's JSON text, returns its collector string. It returns null when the text
     * is not a JSON object or has no collector key, and uploadSavedFile then uses the send
     * overload without a collector.
     */
    private static String parseCollector(final String rawData) {
        String collector = null;
        try {
            JSONObject eventHolder = new JSONObject(rawData);
            collector = eventHolder.getString(COLLECTOR_KEY);
        } catch (JSONException e) {
        }
        return collector;
    }

    public synchronized void add(Event event, Long timestamp) {
        // Events are dropped while the uploader is muted.
        if (isMuted()) return;

        if (uploader != null && uploader.session != null) {
            // Only events still at -1 are stamped, and only once a session exists; with no
            // timestamp the current time is used.
            if (event.getEventTime() == -1) {
                long ts = (null == timestamp) ? System.currentTimeMillis() : timestamp;
                event.setEventTime(clockSync.toServerTime(ts, uploader.session.getStartTime()));
            }
        }

        synchronized (lock) {
            // Past the cap the event is discarded with no signal to the caller.
            if (pendingEvents.size() < MAX_PENDING_EVENTS) {
                pendingEvents.add(event);
            }
        }
    }

    private static JSONArray toJsonArray(List<Event> events) {
        JSONArray array = new JSONArray();
        for (Event event : events) {
            array.put(event.toJSONObject());
        }

        return array;
    }

    public void addMetaEvent(int type, String payloadKey, Object payloadValue) {
        Map<String, Object> metaEvent = new HashMap<String, Object>(2);
        metaEvent.put("type", type);
        metaEvent.put(payloadKey, payloadValue);
        add(new Event(16, metaEvent));
    }

    /**
     * Adds every file in the persistent directory whose name has the lanviza-events prefix.
     * File.listFiles returns no particular order, so the send order of these files is unspecified.
     */
    private void loadSavedFiles() {
        if (null == persistentLocation) return;

        File dir = new File(persistentLocation);
        final File[] files = dir.listFiles(new PrefixFileFilter("lanviza-events"));

        if (files != null) {
            synchronized (lock) {
                for (File file : files) {
                    savedFiles.add(file.getAbsolutePath());
                }
            }
        }
    }

    private void saveToDisk(String token, String rawData) {
        if (persistentLocation == null) {
            Log.v(Constants.TAG, "Cannot save events to disk, path is not defined");
            return;
        }

        final int counter;
        // Taken under lock so concurrent saves from the upload thread and the callbacks get
        // distinct file names.
        synchronized (lock) {
            fileCounter += 1;
            counter = fileCounter;
        }
        // Counter is zero-padded to six digits. Example: the seventh file is
        // lanviza-events.<token>.000007.
        String fileName = persistentLocation + "/lanviza-events." + token + "." + String.format("%06d", counter);
        Log.v(Constants.TAG, "Writing " + rawData.length() + " bytes to disk at " + LogSanitizer.sanitize(fileName));

        try {
            // If the write fails, the path is not listed and the batch is only logged.
            FileUtils.writeFile(fileName, rawData.getBytes("UTF-8"));

            Log.v(Constants.TAG, "Saved to disk " + rawData.getBytes().length + " bytes");

            synchronized (lock) {
                // Listed only after the write has returned, so the upload loop does not see the
                // file from this path while it is still being written.
                savedFiles.add(fileName);
            }

        } catch (Exception e) {
            Log.e(Constants.TAG, "Could not save persistent data for token " + LogSanitizer.sanitize(token), e);
        }
    }

    /**
     * Mutes first so no new events arrive, then marks a flush so partial batches qualify. It then
     * writes every remaining in-memory event to disk on the calling thread, in batches of the
     * configured size.
     */
    public void didCrash() {
        setMuted(true);

        if (uploader != null) {
            uploader.flushNow();
            uploader.saveAllToDisk();
        }
    }

    /**
     * Only sets a flag; the upload thread sends the partial batch on its next pass, which may be
     * up to retryDelayMs later.
     */
    public void flush() {
        if (uploader != null) {
            uploader.flushNow();
        }
    }

    /**
     * A read-only view over the live Vector, so it reflects later adds and removals.
     */
    public List<Event> getPendingEvents() {
        return Collections.unmodifiableList(pendingEvents);
    }

    @Override
    public synchronized void quit() {
        // Order matters: muting stops new events, and flushing before requestStop keeps the thread
        // running until the remaining events go out, because run() exits only when no flush is
        // pending and the queue is empty.
        setMuted(true);
        flush();

        if (uploader != null) {
            uploader.requestStop();
            uploader = null;
            pendingEvents = new Vector<>(); // throw away all pending (and future) events because we will never want to upload them again
        }
    }

    public void setMuted(boolean muted) {
        if (uploader == null) return;
        uploader.muted = muted;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public void setPersistentLocation(String location) {
        persistentLocation = location;
    }

    /**
     * Requires setOptions first and a non-null session whose connection the uploader uses. The
     * clock sync is reset so event times restart against this session.
     */
    public void setSession(Session session) {
        uploader = new UploadThread(session, pendingEvents, options.getBatchSize());
        updateUploaderToken();
        clockSync.reset();
    }

    /**
     * Does nothing before setSession has created an uploader.
     */
    public void start() {
        if (uploader != null) {
            uploader.start();
        }
    }

    @Override
    public String toString() {
        String logs = "EventQueue " + super.toString() + " (size of pending events=" + pendingEvents.size() + ")\n";
        synchronized (lock) {
            for (Event event : pendingEvents) {
                logs = logs + event.toString() + "\n";
            }
            logs = logs + " (size = " + pendingEvents.size() + ")";
            return logs;
        }
    }

    /**
     * Background loop that does all sending: on each pass it either saves a batch to disk or sends
     * at most one saved file and one in-memory batch, then sleeps.
     */
    private class UploadThread extends Thread {
        private final Session session;
        private final ServerConnection connection;
        private final Vector<Event> queue;
        private boolean stopRequested = false;
        private boolean flushRequested = false;
        private boolean muted = false;
        private final int batchSize;

        public UploadThread(Session session, Vector<Event> queue, int batchSize) {
            super("lanviza-event-manager");
            this.session = session;
            this.connection = session.getConnection();
            this.queue = queue;
            this.batchSize = batchSize;
        }

        /**
         * Saved files go first. An anonymous file at the head of the list makes the whole pass
         * return, so in-memory batches also wait until renameSavedFiles relabels it. With no
         * connection, saved files are left alone and only the memory batch is handled.
         */
        private void processOnce() {
            if (connection != null) {
                String filePath = null;
                synchronized (lock) {
                    if (savedFiles.size() > 0) {
                        Log.d(Constants.TAG, "There are " + savedFiles.size() + " files on disk, waiting to be sent");
                        filePath = savedFiles.get(0);

                        // server cannot handle anonymous file (anonymous file have not been renamed)
                        if (filePath.contains("anonymous")) {
                            Log.d(Constants.TAG, "Can't send anonymous file to the server, waiting to be renamed");
                            return;
                        }

                        // Removed only once it is sendable; a failed upload puts it back through
                        // FileUploadCallback.
                        savedFiles.remove(0);
                    }
                }

                if (filePath != null) {
                    sendingSavedFiles = true;
                    // The in-memory batch below is still considered in this same pass, even while
                    // this upload is in flight.
                    uploadSavedFile(filePath);
                }
            }

            List<Event> batch = null;
            synchronized (lock) {
                // Example with batchSize 100 and 250 events queued after a flush: the passes take
                // 100, 100 and 50, and the flag is cleared only on the pass that empties the
                // queue.
                if (flushRequested || queue.size() >= batchSize) {
                    Log.d(Constants.TAG, "There are " + queue.size() + " events in memory, sending out a batch of " + batchSize);
                    batch = takeBatch(batchSize);

                    if (queue.isEmpty()) { // reset the flush request only if no more than the batch was flushed
                        flushRequested = false;
                    }
                }
            }

            if (batch != null) {
                if (sendingSavedFiles) {
                    sendingSavedFiles = false;
                    Log.d(Constants.TAG, "All persistent events from disk have been sent to server");
                }

                sendBatch(batch);
            }
        }

        /**
         * The token comes from the file name and the collector from the file's contents. If
         * reading fails, the path has already left savedFiles, so the file is not retried until a
         * later loadSavedFiles finds it.
         */
        private void uploadSavedFile(final String filePath) {
            try {
                String rawData = FileUtils.readFile(filePath);
                String token = tokenOf(filePath);
                String collector = collectorOf(rawData);
                uploading = true;
                if (collector == null) {
                    connection.send("20220519-2173b98", token, rawData, new FileUploadCallback(filePath));
                } else {
                    connection.send("20220519-2173b98", token, collector, rawData, new FileUploadCallback(filePath));
                }
            } catch (Exception e) {
                uploading = false;
                Log.e(Constants.TAG, "Exception while reading persistent file " + filePath, e);
            }
        }

        /**
         * Expects flushRequested to be set, as didCrash does, so that each pass removes events
         * even when only a partial batch remains.
         */
        private void saveAllToDisk() {
            while (!queue.isEmpty()) {
                saveBatchToDisk();
            }
        }

        /**
         * Interruptions are ignored; stopping works through requestStop and the loop's exit test.
         */
        private void sleepQuietly(long duration) {
            try {
                Thread.sleep(duration);
            } catch (InterruptedException e) {
            }
        }

        public void requestStop() {
            stopRequested = true;
        }

        /**
         * The flag is set outside lock, and the synchronized block only logs the current size.
         */
        public void flushNow() {
            flushRequested = true;
            synchronized (lock) {
                Log.d(Constants.TAG, "Forcing a flush of all " + queue.size() + " events that are in memory");

                // request to send all pending events even if we don't have
                // a full batch
            }
        }

        /**
         * Example: with token abc, .../lanviza-events.anonymous.000003 becomes
         * .../lanviza-events.abc.000003. The entry is replaced at the same index, so send order is
         * kept.
         */
        public void renameSavedFiles(String token) {
            Log.v(Constants.TAG, "Update saved file names with new token (" + LogSanitizer.sanitize(token) + ")");
            synchronized (lock) {
                for (int i = 0; i < savedFiles.size(); ++i) {
                    String path = LogSanitizer.sanitize(savedFiles.get(i));
                    if (path.contains("anonymous")) { // previous token was anonymous
                        File file = new File(path);
                        String[] split = path.split("\\.");
                        String suffix = split[split.length - 1]; // get the last suffix

                        String newPath = LogSanitizer.sanitize(file.getParent() + "/" + "lanviza-events" + "." + token + "." + suffix);
                        Log.v(Constants.TAG, "Found matching event file, renaming to " + LogSanitizer.sanitize(newPath));
                        file.renameTo(new File(newPath));
                        savedFiles.remove(i);
                        savedFiles.add(i, newPath);
                    }
                }
            }
        }

        /**
         * Wraps the batch as {"events": [...], "collector": ...}. Without a session, the batch is
         * saved under the fallback token. Any exception before the send completes saves the
         * serialized data to disk, provided serialization succeeded.
         */
        private void sendBatch(final List<Event> batch) {
            String rawData = null;
            try {
                if (batch.size() == 0) return;

                // Example: 4000 events still queued plus a batch of 100 reach 4100, so a
                // QueueFullEvent timed like the batch's first event is appended. takeBatch returns
                // a Vector, so adding to it is allowed.
                if (queue.size() + batch.size() >= MAX_PENDING_EVENTS) {
                    Log.i(Constants.TAG, "Event queue is full, reporting with a meta event");
                    double currentEventTime = batch.get(0).getEventTime();
                    batch.add(new QueueFullEvent(currentEventTime));
                }

                JSONArray events = toJsonArray(batch);

                JSONObject eventHolder = new JSONObject();
                eventHolder.put(EVENTS_KEY, events);
                if (null != connection && null != connection.collector) {
                    eventHolder.put(COLLECTOR_KEY, connection.collector);
                }

                rawData = eventHolder.toString();
                if (session == null) {
                    Log.v(Constants.TAG, "Session has not been started, saving this batch to disk under token " + Session.FALLBACK_TOKEN);
                    saveToDisk(Session.FALLBACK_TOKEN, rawData);
                } else {
                    uploading = true;
                    MemoryUploadCallback callback = new MemoryUploadCallback(rawData);
                    // The callback keeps the body and the token so a failed request can be written
                    // to disk unchanged.
                    callback.sessionToken = session.getToken();
                    connection.send("20220519-2173b98", session.getToken(), rawData, callback);
                }
            } catch (Exception e) {
                Log.e(Constants.TAG, "Failed to send events over the wire", e);
                uploading = false;
                if (rawData != null) {
                    saveToDisk((session != null) ? session.getToken() : Session.FALLBACK_TOKEN, rawData);
                }
            }
        }

        /**
         * The caller must hold lock. Events are removed from the front, so they keep arrival
         * order, and an empty list is returned when the queue is empty.
         */
        private List<Event> takeBatch(int size) {

            Vector<Event> batch = new Vector<>(size);

            for (int i = size; i > 0 && queue.size() > 0; --i) {
                Event event = queue.remove(0);
                batch.add(event);
            }

            return batch;
        }

        /**
         * Uses the same batch selection as processOnce, but writes the batch to disk under the
         * session token or the fallback token.
         */
        private void saveBatchToDisk() {
            try {
                List<Event> batch;
                synchronized (lock) {
                    // this will make sure we don't create empty files on disk, if the queue is empty (i.e. non-send events)
                    if (flushRequested || queue.size() >= batchSize) {
                        batch = takeBatch(batchSize);

                        if (queue.isEmpty()) { // reset the flush request only if no more than the batch was flushed
                            flushRequested = false;
                        }
                    } else {
                        batch = null;
                    }
                }

                if (batch != null) {
                    JSONArray events = toJsonArray(batch);

                    JSONObject eventHolder = new JSONObject();
                    eventHolder.put(EVENTS_KEY, events);
                    if (null != connection && null != connection.collector) {
                        eventHolder.put(COLLECTOR_KEY, connection.collector);
                    }

                    String rawData = eventHolder.toString();
                    String token = (session != null) ? session.getToken() : Session.FALLBACK_TOKEN;
                    saveToDisk(token, rawData);
                }
            } catch (Exception e) {
                Log.e(Constants.TAG, "Failed to save events to disk", e);
            }
        }

        @Override
        public void run() {
            Log.d(Constants.TAG, "Starting event uploader background thread");
            // Files left from earlier runs are listed first and relabeled with this session's
            // token before any sending.
            loadSavedFiles();
            if (session != null) {
                renameSavedFiles(session.getToken());
            }
            boolean finished = false;
            while (!finished) {
                // Skipped while a request is in flight; the callback's onStart clears the flag.
                if (!uploading) {
                    // Read once so the offline test below uses a single Options instance.
                    Options currentOptions = options;

                    // Batches go to disk when offline mode is on, or when offline storage is
                    // allowed and there is no network.
                    if (offlineMode || (currentOptions != null && currentOptions.isOfflineAllowed() && !NetworkUtils.isOnline())) {
                        saveBatchToDisk();
                    } else {
                        processOnce();
                    }
                }

                // Exits only after a stop request with nothing left to flush. Otherwise it sleeps
                // for the current retry delay, including between successful passes.
                if (stopRequested && !flushRequested && queue.isEmpty()) {
                    finished = true;
                } else {

                    // keep retrying the upload
                    sleepQuietly(retryDelayMs);
                }
            }
        }
    }

    /**
     * Clears uploading when the request starts so the loop can continue. On failure the file goes
     * back to the head of the list, to be retried first after a doubled delay; on success the file
     * is deleted and the delay reset.
     */
    private class FileUploadCallback extends HttpCallback {
        private String filePath;

        private FileUploadCallback(String path) {
            this.filePath = path;
        }

        @Override
        public void onStart() {
            super.onStart();
            uploading = false;
        }

        @Override
        public void onFailure(Throwable e, String error) {
            Log.d(Constants.TAG, "Failed to send " + filePath + " over the wire, adding back to queue");

            super.onFailure(e, error);

            synchronized (lock) {
                savedFiles.add(0, filePath);
            }

            retryDelayMs = Math.min(retryDelayMs * 2, MAX_BACKOFF_MS);
        }

        @Override
        public void onSuccess(String result) {
            super.onSuccess(result);

            Log.d(Constants.TAG, "Successfully sent " + filePath + " over the wire");
            File file = new File(filePath);
            file.delete();
            retryDelayMs = INITIAL_BACKOFF_MS;
        }
    }

    /**
     * A failed in-memory batch is written to disk under the session token, or the fallback token
     * if none was set, so it is retried later through the saved-file path.
     */
    private class MemoryUploadCallback extends HttpCallback {
        private String body;
        private String sessionToken;

        @Override
        public void onStart() {
            super.onStart();
            uploading = false;
        }

        @Override
        public void onFailure(Throwable e, String error) {
            super.onFailure(e, error);

            Log.d(Constants.TAG, "Failed to send some events over the wire, saving to disk");

            String token = (sessionToken != null) ? sessionToken : Session.FALLBACK_TOKEN;
            saveToDisk(token, body);
            retryDelayMs = Math.min(retryDelayMs * 2, MAX_BACKOFF_MS);
        }

        @Override
        public void onSuccess(String result) {
            super.onSuccess(result);

            Log.d(Constants.TAG, "Successfully sent events from memory over the wire");
            retryDelayMs = INITIAL_BACKOFF_MS;
        }

        public MemoryUploadCallback(String rawData) {
            this.body = rawData;
        }
    }
}
