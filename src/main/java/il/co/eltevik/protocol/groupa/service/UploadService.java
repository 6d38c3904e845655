/*
 * Keeps a queue of image uploads, saves it to a JSON file in app storage, runs up to three uploads
 * at once through RxJava pipelines and reports progress with local broadcasts. onStartCommand adds
 * items and calls process(). process() first loads the saved queue, then starts uploads that are
 * not yet running, saves when needSave is set, and stops the service once the queue is empty and
 * on disk. Each pipeline ends in processUploadResponse or processUploadError, both of which lead
 * to completeUpload; that updates the per-album counts, removes the item and calls process()
 * again. An auth error refreshes the token and then refreshes the URLs of "PICASA" items in
 * batches before uploads resume. The stop paths broadcast the result and call reset(), which
 * disposes running tasks and clears counters and flags but leaves the queue as it is.
 */
package il.co.eltevik.protocol.groupa.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.BaseBundle;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.stream.MalformedJsonException;

import il.co.eltevik.app_auth.AppAuth;
import il.co.eltevik.google_photo.GPImage;
import il.co.eltevik.image.CropImageData;
import il.co.eltevik.image.ImageLoaderFactory;
import il.co.eltevik.image.ImageSource;
import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaApplication;
import il.co.eltevik.lupagroupa.MainActivity;
import il.co.eltevik.lupagroupa.R;
import il.co.eltevik.protocol.groupa.AlbumImage;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;
import il.co.eltevik.protocol.groupa.AlbumImageResponse;
import il.co.eltevik.protocol.groupa.UploadListener;

import app.image.EncodedImage;
import app.image.FaceDetectionUtility;
import app.image.FacesResult;
import app.image.ImageGenerator;
import app.image.LoadedImage;
import app.image.Size2;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;

import media.cache.FileManager;

import photos.network.GooglePhotosProtocol;

import rx.RxUtils;

import uploads.UploadImageDataList;

/**
 * Started-only service: onBind returns null, so clients drive it solely through intents to
 * onStartCommand and read its state from local broadcasts.
 */
public class UploadService extends Service {

    /**
     * Pairs a queued item with the Disposable of its running pipeline, so activeUploads can cancel
     * an upload by its original file name.
     */
    static class UploadTask {

        final UploadImageData data;
        /**
         * Becomes null after cancel(), which makes later cancel calls do nothing.
         */
        @Nullable
        Disposable disposable;

        @NonNull
        static UploadTask create(@NonNull UploadImageData data, Disposable disposable) {
            return new UploadTask(data, disposable);
        }

        UploadTask(UploadImageData data, Disposable disposable) {
            this.data = data;
            this.disposable = disposable;
        }

        void cancel() {
            if (disposable != null) {
                // The field is cleared before dispose() so that a repeated or re-entrant cancel
                // disposes the pipeline at most once.
                Disposable current = disposable;
                disposable = null;
                current.dispose();
            }
        }
    }

    private static final String TAG = "UploadService";

    /** UploadService contract with outside */
    static final String UPLOAD_IMAGE_DATA = "UPLOAD_IMAGE_DATA";
    /**
     * Serializable ArrayList extra, read only when the single UPLOAD_IMAGE_DATA extra is absent.
     */
    static final String UPLOAD_IMAGE_DATA_LIST = "UPLOAD_IMAGE_DATA_LIST";
    /**
     * Stops the service, empties the queue and overwrites the saved file with an empty list.
     */
    static final String ACTION_CLEAN = "ACTION_CLEAN";
    /**
     * Boolean extra; when true the service calls doStartForeground before queuing the new items.
     */
    static final String FOREGROUND = "FOREGROUND";

    /** Our own actions */
    private static final String ACTION_STOP = "ACTION_STOP";
    /**
     * Expects an "EVENT_TOKEN" string extra naming the album whose items are removed.
     */
    static final String ACTION_CANCEL_ALBUM = "ACTION CANCEL ALBUM";

    /** Broadcast */
    static final String BROADCAST_ACTION_STATE_CHANGED = "BROADCAST_ACTION_STATE_CHANGED";
    /**
     * Sent by finishUpload on each stop path, carrying the overall success value and the five
     * album flags gathered during the run.
     */
    static final String BROADCAST_ACTION_UPLOAD_FINISHED = "BROADCAST_ACTION_UPLOAD_FINISHED";
    static final String BROADCAST_ACTION_STATE_STOPPED = "BROADCAST_ACTION_STATE_STOPPED";
    static final String BROADCAST_EXTRA_UPLOAD_RESULT = "BROADCAST_EXTRA_UPLOAD_RESULT";
    /**
     * Map from event token to the number of items still queued, rebuilt on each state broadcast by
     * getListOfSizes.
     */
    static final String BROADCAST_EXTRA_UPLOAD_LIST_OF_SIZES = "BROADCAST_EXTRA_UPLOAD_LIST_OF_SIZES";
    /**
     * albumCounts: items added per album, removed once that album has nothing left in the queue.
     */
    static final String BROADCAST_EXTRA_UPLOAD_COUNTS = "BROADCAST_EXTRA_UPLOAD_COUNTS";
    static final String BROADCAST_EXTRA_UPLOAD_HAS_GOOGLE_PHOTOS = "BROADCAST_EXTRA_UPLOAD_HAS_GOOGLE_PHOTOS";
    static final String BROADCAST_EXTRA_UPLOAD_SUCCESS = "BROADCAST_EXTRA_UPLOAD_SUCCESS";
    static final String BROADCAST_EXTRA_UPLOAD_DUPLICATE_EXIST = "BROADCAST_EXTRA_UPLOAD_DUPLICATE_EXIST";
    static final String BROADCAST_EXTRA_NO_ALBUM_ACCESS = "BROADCAST_EXTRA_NO_ALBUM_ACCESS";
    static final String BROADCAST_EXTRA_CLOSED_TO_UPLOAD = "BROADCAST_EXTRA_CLOSED_TO_UPLOAD";
    static final String BROADCAST_EXTRA_ALBUM_IN_PRODUCTION = "BROADCAST_EXTRA_ALBUM_IN_PRODUCTION";
    static final String BROADCAST_EXTRA_NO_ALBUM_EXIST = "BROADCAST_EXTRA_NO_ALBUM_EXIST";

    /** Constants */
    private static final String IMAGE_DATA_FILENAME = "UploadImage.json";
    /**
     * Cap on the size of activeUploads; an exclusive item runs alone no matter what this cap is.
     */
    private static final int MAX_CONCURRENT_UPLOADS = 3;
    private static final int FOREGROUND_NOTIFICATION_ID = 0x01;

    /** Actual list of not done uploads */
    private LinkedList<UploadImageData> uploadQueue;
    /** Condition to save data to the storage */
    private boolean needSave;
    /** Load from storage task */
    private Disposable loadTask;
    /** Data was loaded from the storage */
    private boolean loaded;

    /**
     * Single-thread executor, so cropping, resizing and face detection are serialized across all
     * concurrent uploads.
     */
    private Scheduler imageScheduler;
    /**
     * Separate single-thread executor for face encoding, so encoding one image can overlap with
     * resizing the next.
     */
    private Scheduler conversionScheduler;

    /**
     * These flags are set by processUploadResponse, stay true until reset(), and are reported in
     * the UPLOAD_FINISHED broadcast.
     */
    private boolean duplicateExists = false;
    private boolean noAlbumAccess = false;
    private boolean closedToUpload = false;
    private boolean noAlbumExists = false;
    private boolean albumInProduction = false;
    /** Album whose remaining uploads are dropped after the current one completes */
    private String blockedEventToken;

    /**
     * Non-null while a token refresh is in flight; startRefreshToken uses it to avoid starting a
     * second refresh.
     */
    private Disposable refreshTokenTask;
    /**
     * Non-null while a batch of image URL lookups is in flight.
     */
    private Disposable updateImagesTask;

    /**
     * Non-null while a write is in flight; process() neither starts another save nor stops the
     * service while it is set.
     */
    private Disposable saveTask;
    /**
     * Set by doStartForeground and cleared in onDestroy; used for the idempotence check and as a
     * suffix in crash-report log lines.
     */
    private boolean isForeground;

    private AppAuth appAuth;

    private LocalBroadcastManager broadcastManager;

    /**
     * Keyed by original file name; process() uses the keys to skip items that are already running,
     * and the cancel paths use them to find the task to dispose.
     */
    private final HashMap<String, UploadTask> activeUploads = new HashMap<>();

    /**
     * Per-album success and failure counts, passed to UploadListener.onUploadFinished on each stop
     * path and cleared by reset().
     */
    private HashMap<String, Integer> successCounts = new HashMap<>();
    private HashMap<String, Integer> failureCounts = new HashMap<>();
    private HashMap<String, Integer> albumCounts = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        getApp().getCrashReporter().logLine("Groupa UploadService - onCreate" + (isForeground ? " - foreground" : ""));

        broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        uploadQueue = new LinkedList<>();
        imageScheduler = Schedulers.from(Executors.newSingleThreadExecutor());
        conversionScheduler = Schedulers.from(Executors.newSingleThreadExecutor());

    }

    @Override
    public void onDestroy() {
        getApp().getCrashReporter().logLine("Groupa UploadService - onDestroy" + (isForeground ? " - foreground" : ""));
        isForeground = false;
        // reset() disposes work and clears counters but does not save or clear uploadQueue;
        // whatever was last written to the file is what a later load will see.
        reset();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Each branch is an exclusive command; only the final else branch adds items and
            // triggers processing.
            if (ACTION_CLEAN.equals(action)) {
                getApp().getCrashReporter().logLine("Groupa UploadService - onStartCommand - ACTION_CLEAN" + (isForeground ? " - foreground" : ""));
                stopWithClean();

            } else if (ACTION_CANCEL_ALBUM.equals(action)) {
                getApp().getCrashReporter().logLine("Groupa UploadService - onStartCommand - ACTION_CANCEL_ALBUM" + (isForeground ? " - foreground" : ""));
                final BaseBundle extras = intent.getExtras();
                if (extras != null) {
                    // A null token matches nothing, because the comparison in cancelAlbumUpload is
                    // d.getEventToken().equals(null), which is false; the call then changes
                    // nothing.
                    final String eventToken = extras.getString("EVENT_TOKEN");
                    cancelAlbumUpload(eventToken);
                }

            } else if (ACTION_STOP.equals(action)) {
                getApp().getCrashReporter().logLine("Groupa UploadService - onStartCommand - ACTION_STOP" + (isForeground ? " - foreground" : ""));
                stopByCommand();

            } else {
                getApp().getCrashReporter().logLine("Groupa UploadService - onStartCommand - else action (request foreground: " + intent.getBooleanExtra(FOREGROUND, false)+ ")" + (isForeground ? " - foreground" : ""));
                // Foreground promotion happens before the items are queued, and repeat requests
                // are ignored by doStartForeground.
                if (intent.getBooleanExtra(FOREGROUND, false)) {
                    doStartForeground();
                }
                // When a single item is present, any list extra in the same intent is ignored.
                UploadImageData i = (UploadImageData) intent.getSerializableExtra(UPLOAD_IMAGE_DATA);
                if (i != null) {
                    addUploadImageData(i);
                } else {
                    ArrayList<UploadImageData> list = (ArrayList<UploadImageData>) intent.getSerializableExtra(UPLOAD_IMAGE_DATA_LIST);
                    if (list != null && !list.isEmpty()) {
                        for (UploadImageData u : list) {
                            addUploadImageData(u);
                        }
                    }
                }
                // Broadcasting before process() lets listeners see the new queue sizes even when
                // process() only starts the load from storage.
                sendStateChanged(null);
                process();
            }
        } else {
            getApp().getCrashReporter().logLine("Groupa UploadService - onStartCommand - no intent" + (isForeground ? " - foreground" : ""));
        }

        // After a system restart with a null intent, the else branch below only logs and starts no
        // processing.
        return START_STICKY;
    }

    /**
     * Idempotent: once isForeground is true, later calls return right after logging.
     */
    private void doStartForeground() {

        Loggy.error(TAG, "doStartForeground: already: " + isForeground);
        if (isForeground) {
            return;
        }

        final Context context = this;
        final Intent intent = new Intent(context, MainActivity.class);
        // The notification tap opens MainActivity; FLAG_IMMUTABLE is required for PendingIntents
        // on recent Android versions.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        final String NOTIFICATION_CHANNEL_ID = "UploadService";
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        final NotificationChannel notificationChannel =
            new NotificationChannel(NOTIFICATION_CHANNEL_ID, getText(R.string.upload_channel_name), NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLightColor(R.color.notification_light);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(notificationChannel);

        final Notification notification = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID).
                setContentTitle(getText(R.string.upload_notification_title)).
                setContentText(getText(R.string.upload_notification_text)).
                setSmallIcon(R.drawable.ic_notification).
                setContentIntent(pendingIntent).
                setTicker(getText(R.string.upload_notification_ticker)).
                setOngoing(true).
                build();

        // On API 34 and later startForeground must be given a service type, so data sync is
        // declared here; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(FOREGROUND_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else{
            startForeground(FOREGROUND_NOTIFICATION_ID, notification);
        }

        isForeground = true;
        getApp().getCrashReporter().logLine("Groupa UploadService - doStartForeground - done");
    }

    @NonNull
    private AppAuth getAppAuth() {
        // Built lazily on first use and configured once with the app's auth config; later calls
        // reuse the same instance.
        if (appAuth == null) {
            appAuth = new AppAuth(getApplicationContext());
            appAuth.setConfig(getApp().getAuthConfig());
        }

        return appAuth;
    }

    @NonNull
    private FileManager getFileStorage() {
        return getApp().getFileManager();
    }

    @NonNull
    private GooglePhotosProtocol getGooglePhotosClient() {
        // The user settings object is what serves as the photos client; startRefreshToken also
        // stores the new access token in it.
        return getApp().getUserSettings();
    }

    @NonNull
    private LupaGroupaProtocol getProtocol() {
        return getApp().getProtocol();
    }

    @NonNull
    private LupaApplication getApp() {
        return (LupaApplication) getApplication();
    }

    /**
     * Counts queued items per event token; for example, tokens A, A, B give {A=2, B=1}, and an
     * empty queue gives an empty map.
     */
    @NonNull
    private HashMap<String, Integer> getListOfSizes() {
        HashMap<String, Integer> albumImageCounts = new HashMap<>();
        for (int i = 0; i < uploadQueue.size(); ++i) {
            UploadImageData data = uploadQueue.get(i);
            String eventToken = data.getEventToken();
            Integer count = albumImageCounts.get(eventToken);
            if (count != null) {
                count = count + 1;
            } else {
                count = 1;
            }
            albumImageCounts.put(eventToken, count);
        }
        return albumImageCounts;
    }

    /**
     * Matches on getSourceType(), stopping at the first "PICASA" item; the result goes into each
     * state broadcast.
     */
    private boolean hasGooglePhotos() {
        boolean hasGooglePhotos = false;
        for (UploadImageData i : uploadQueue) {
            if (i.getSourceType().equals("PICASA")) {
                hasGooglePhotos = true;
                break;
            }
        }
        return hasGooglePhotos;
    }

    /**
     * Reads the saved JSON on the io scheduler and, on the main thread, adds each entry through
     * addUploadImageData, so duplicates are skipped, albumCounts grow and needSave is set.
     */
    private Disposable loadImageData() {
        final FileManager storage = getFileStorage();
        return Single.just(new Object())
                .map(new Function<Object, ArrayList<UploadImageData>>() {
                    @Override
                    public ArrayList<UploadImageData> apply(Object o) throws Exception {
                        ArrayList<UploadImageData> d = new ArrayList<>();
                        final String filePath = storage.getFilesPath() + File.separator + IMAGE_DATA_FILENAME;
                        String json = null;
                        if (storage.fileExists(filePath)) {
                            json = storage.readTextFile(filePath, "UTF-8");
                        }
                        // A missing file leaves json null, so the result is an empty list; a read
                        // or parse error is likewise turned into an empty list by
                        // onErrorReturnItem.
                        if (json != null) {
                            final com.google.gson.Gson gson = new com.google.gson.Gson();
                            final UploadImageDataList imageData = gson.fromJson(json, UploadImageDataList.class);
                            if (imageData != null) {
                                d = imageData.getList();
                            }
                        }
                        return d;
                    }
                }).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                onErrorReturnItem(new ArrayList<>()).
                subscribe(new Consumer<ArrayList<UploadImageData>>() {
                    @Override
                    public void accept(ArrayList<UploadImageData> d) throws Exception {
                        Loggy.error(TAG, "onImageDataLoaded " + d.size());
                        for (UploadImageData i : d) {
                            addUploadImageData(i);
                        }
                        // loaded is set only here, so process() keeps returning early until the
                        // load has finished, even when the file was missing or unreadable.
                        loaded = true;
                        loadTask = null;
                        sendStateChanged(null);
                        // Reporting the restored queue and then continuing processing resumes any
                        // uploads left over from the last run.
                        process();
                    }
                });
    }

    /**
     * The listener receives the live successCounts and failureCounts maps, and the stop paths call
     * reset() right after this, which clears them.
     */
    private void finishUpload(boolean success) {
        sendUploadFinished(success);
        final UploadListener uploadStats = getProtocol().getUploadListener();
        if (uploadStats != null) {
            uploadStats.onUploadFinished(successCounts, failureCounts);
        }
    }

    private void sendStopped() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_STATE_STOPPED);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendUploadFinished(boolean success) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_UPLOAD_FINISHED);
        intent.putExtra(BROADCAST_EXTRA_UPLOAD_SUCCESS, success);
        intent.putExtra(BROADCAST_EXTRA_UPLOAD_DUPLICATE_EXIST, duplicateExists);
        intent.putExtra(BROADCAST_EXTRA_NO_ALBUM_ACCESS, noAlbumAccess);
        intent.putExtra(BROADCAST_EXTRA_NO_ALBUM_EXIST, noAlbumExists);
        intent.putExtra(BROADCAST_EXTRA_CLOSED_TO_UPLOAD, closedToUpload);
        intent.putExtra(BROADCAST_EXTRA_ALBUM_IN_PRODUCTION, albumInProduction);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * albumImage is null for a failed item, so the broadcast result then carries only the event
     * token.
     */
    private void sendUploadResult(UploadImageData i, AlbumImage albumImage) {
        ImageUploadResult imageUploadResult = new ImageUploadResult(i.getEventToken(), albumImage);
        sendStateChanged(imageUploadResult);
    }

    /**
     * Each state broadcast carries freshly computed queue sizes and the PICASA flag, plus the
     * albumCounts map; the result extra is added only for a finished item.
     */
    private void sendStateChanged(ImageUploadResult result) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_STATE_CHANGED);
        if (result != null) {
            intent.putExtra(BROADCAST_EXTRA_UPLOAD_RESULT, result);
        }
        intent.putExtra(BROADCAST_EXTRA_UPLOAD_LIST_OF_SIZES, getListOfSizes());
        intent.putExtra(BROADCAST_EXTRA_UPLOAD_COUNTS, albumCounts);
        intent.putExtra(BROADCAST_EXTRA_UPLOAD_HAS_GOOGLE_PHOTOS, hasGooglePhotos());
        broadcastManager.sendBroadcast(intent);
    }

    private void process() {
        Loggy.error(TAG, "process");

        // The first call while unloaded starts the load; later calls during the load return
        // without starting a second one.
        if (!loaded) {
            if (loadTask == null) {
                loadTask = loadImageData();
            }
            return;
        }

        // start uploading
        if (activeUploads.size() < MAX_CONCURRENT_UPLOADS && activeUploads.values().stream().
                noneMatch(task -> task.data.isExclusive())) {
            // Walks the queue in order, skipping items whose original file name is already a key
            // in activeUploads.
            for (UploadImageData i : uploadQueue) {
                final String uri = i.getOriginalFileName();
                if (!activeUploads.containsKey(uri)) {
                    // An exclusive item starts only when nothing is running; for example, with one
                    // normal upload active, a queued exclusive item is skipped and the loop goes
                    // on to later non-exclusive items.
                    if (activeUploads.isEmpty() || !i.isExclusive()) {
                        Loggy.error(TAG, "start " + uri);
                        final int effect = i.getMaxImageSize();

                        // A non-zero upload size selects the pipeline that scales the image and
                        // optionally finds its faces. Size 0 takes the plain load-and-crop path.
                        if (effect != 0) {
                            activeUploads.put(uri, UploadTask.create(i, startProcessedUpload(i)));
                        } else {
                            activeUploads.put(uri, UploadTask.create(i, startUpload(i)));
                        }

                        // Stopping after an exclusive item keeps it as the only active upload
                        // until it completes.
                        if (activeUploads.size() >= MAX_CONCURRENT_UPLOADS || i.isExclusive()) {
                            break;
                        }
                    }
                }
            }
        }

        // Only one save runs at a time; if needSave is set again during a write, the save
        // callback's process() call writes again.
        if (needSave && saveTask == null) {
            saveTask = saveImageData(uploadQueue);
            needSave = false;
        }

        // The service stops with success only when the queue is empty and no save is pending or
        // running, so the final empty state has been written before stopSelf.
        if (uploadQueue.size() == 0 && !needSave && saveTask == null) {
            stopWithSuccess();
        }
    }

    /**
     * Complete upload image processing chain
     * Upload: load -> convert -> upload
     */
    private Disposable startUpload(final UploadImageData data) {

        // Load on io with retries for image-loader network errors, crop on imageScheduler, upload
        // with retries, and deliver the result on the main thread, where the queue is changed.
        return Single.just(data).
                observeOn(Schedulers.io()).
                flatMap(new Function<UploadImageData, SingleSource<LoadedImage>>() {
                    @Override
                    public SingleSource<LoadedImage> apply(UploadImageData i) throws Exception {
                        // Any value other than "PICASA" or "INSTAGRAM", including null, loads from
                        // the gallery, since the constant-first equals is false for null.
                        final String albumSource = i.getImageSource();
                        ImageSource source = ImageSource.GALLERY;
                        if ("PICASA".equals(albumSource)) {
                            source = ImageSource.PICASA;
                        } else if ("INSTAGRAM".equals(albumSource)) {
                            source = ImageSource.INSTAGRAM;
                        }
                        final String uri = i.getOriginalFileName();
                        // firstOrError takes the first loaded image; an empty loader gives a
                        // NoSuchElementException, which processUploadError treats as an other
                        // error, giving the item its second chance.
                        return getApp().getImageLoaderFactory().loadImage(uri, source).firstOrError().
                                retryWhen(new RxUtils.RetryWithDelay(
                                        AndroidSchedulers.mainThread(),
                                        2,
                                        1000L,
                                        10,
                                        ImageLoaderFactory.NetworkError.class));
                    }
                }).
                observeOn(AndroidSchedulers.mainThread()).
                flatMap(new Function<LoadedImage, SingleSource<EncodedImage>>() {
                    @Override
                    public SingleSource<EncodedImage> apply(LoadedImage imageConversionData) throws Exception {
                        // Without stored crop data, a crop is built from the image's own size and
                        // rotation with a 1600 by 1600 target.
                        CropImageData cropJpegData = data.getCropImageData();
                        if (cropJpegData == null) {
                            Size2 size = new Size2(1600, 1600);
                            cropJpegData = new CropImageData(imageConversionData.getSize(), imageConversionData.getRotation(), size);
                        }

                        return ImageGenerator.cropImageAsync(imageConversionData.getBytes(), cropJpegData, data.getJpegQuality(), data.getCreateTime(), true, imageScheduler).firstOrError();
                    }
                }).
                observeOn(AndroidSchedulers.mainThread()).
                flatMap(new Function<EncodedImage, SingleSource<AlbumImageResponse>>() {
                    @Override
                    public SingleSource<AlbumImageResponse> apply(EncodedImage c) throws Exception {
                        // This path sends no faces, passing null for the faces argument and for
                        // the second argument.
                        return getProtocol().uploadImage(data.getEventToken(), null, data.getSourceType(), data.getText(), c.getName(), data.getJpegQuality(), null, c.getData()).
                                retryWhen(new RxUtils.RetryWithDelay(
                                        AndroidSchedulers.mainThread(),
                                        2,
                                        1000L,
                                        10));
                    }
                }).observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Consumer<AlbumImageResponse>() {
                    @Override
                    public void accept(AlbumImageResponse albumImage) throws Exception {
                        processUploadResponse(data, albumImage);
                    }
                },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        processUploadError(data, throwable);
                    }
                });
    }

    /**
     * Complete upload image processing chain
     * Upload: load -> scale -> find faces -> encode -> upload
     */
    private Disposable startProcessedUpload(final UploadImageData i) {

        // Same loading as startUpload, then resize and optional face detection on imageScheduler,
        // face encoding on conversionScheduler, and the upload on the main thread.
        return Single.just(i).
                observeOn(Schedulers.io()).
                flatMap(data -> {
                    final String albumSource = data.getImageSource();
                    ImageSource source = ImageSource.GALLERY;
                    if ("PICASA".equals(albumSource)) {
                        source = ImageSource.PICASA;
                    } else if ("INSTAGRAM".equals(albumSource)) {
                        source = ImageSource.INSTAGRAM;
                    }
                    final String uri = data.getOriginalFileName();
                    return getApp().getImageLoaderFactory().loadImage(uri, source).firstOrError().
                            retryWhen(new RxUtils.RetryWithDelay(
                                    AndroidSchedulers.mainThread(),
                                    2,
                                    1000L,
                                    10,
                                    ImageLoaderFactory.NetworkError.class));
                }).
                observeOn(imageScheduler).
                flatMap(loaded -> ImageGenerator.resizeImage(loaded, i.getMaxImageSize(), i.getMinScaleImageSize()).firstOrError()).
                flatMap(processed -> {
                    // When faces are not wanted, the image is wrapped with an empty face list, so
                    // encodeFaces receives the same type either way.
                    if (!i.isNeedFaces()) {
                        return Single.just(new FacesResult(processed, new ArrayList<>()));
                    }
                    return FaceDetectionUtility.detectFacesFromImage(processed).firstOrError();
                }).
                observeOn(conversionScheduler).
                flatMap(prepared -> ImageGenerator.encodeFaces(prepared, i.getJpegQuality(), i.getCreateTime(), true).firstOrError()).
                observeOn(AndroidSchedulers.mainThread()).
                flatMap(converted -> getProtocol().uploadImage(i.getEventToken(), null, i.getSourceType(), i.getText(),
                        converted.getLabel(), i.getJpegQuality(), converted.getFaces(), converted.getBytes()).
                        retryWhen(new RxUtils.RetryWithDelay(
                                AndroidSchedulers.mainThread(),
                                2,
                                1000L,
                                10))).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(response -> processUploadResponse(i, response),
                        throwable -> processUploadError(i, throwable));
    }

    /**
     * Sorts the failure into one of three outcomes: stop the run with an error, refresh auth and
     * retry, or finish this item as failed.
     */
    private void processUploadError(final UploadImageData i, final Throwable throwable) throws Exception {
        Throwable finalThrowable = throwable;
        if (finalThrowable != null) {
            // Malformed JSON, thrown directly or as the cause, is reported and rewrapped as a
            // protocol NetworkError, so the whole run stops with an error instead of dropping the
            // image.
            if (finalThrowable instanceof MalformedJsonException || finalThrowable.getCause() instanceof MalformedJsonException) {
                final String error = "UploadService.processNetworkError [" + finalThrowable.getClass().getCanonicalName() + "] - " + finalThrowable.getMessage();
                Loggy.info(TAG, "UploadService.processNetworkError: throwable is " +
                        finalThrowable.getClass().getCanonicalName() + " - will make it NetworkError - " + finalThrowable.getMessage());
                getApp().getCrashReporter().recordException(new Exception(error));
                finalThrowable = new LupaGroupaProtocol.NetworkError(new Exception(error));
            }
        }

        // Reached only after the loader's retries are used up; the run stops as failed and the
        // queued items are left in place.
        if (finalThrowable instanceof ImageLoaderFactory.NetworkError) {
            Loggy.errorThrowable(TAG, "image load error", finalThrowable);
            stopWithError();
        } else {
            // Cancels every running upload and the load and save tasks, then refreshes the token;
            // the items stay queued and process() restarts them once the image URLs are updated.
            if (finalThrowable instanceof ImageLoaderFactory.AuthError) {
                stopUploadTasks();
                startRefreshToken();
            } else {
                if (finalThrowable instanceof LupaGroupaProtocol.NetworkError) {
                    Loggy.errorThrowable(TAG, "image upload network error", finalThrowable);
                    stopWithError();
                } else {
                    // Any other error is recorded and passed to completeUpload with the throwable,
                    // which either requeues the item once or counts it as failed.
                    Loggy.errorThrowable(TAG, "process image other error, drop image", finalThrowable);
                    final String uri = i.getOriginalFileName();
                    final Exception ex = new Exception("UploadService error: " + uri, finalThrowable);
                    getApp().getCrashReporter().recordException(ex);
                    completeUpload(i, null, null, finalThrowable);
                }
            }
        }
    }

    /**
     * At most one flag is set per response because the checks form an else-if chain; the duplicate
     * message is tested before the error codes.
     */
    private void processUploadResponse(UploadImageData i, AlbumImageResponse t) {
        final boolean ok = t.isSuccess();
        final int errorCode = t.getErrorCode();
        final String errorString = t.getErrorMessage();

        if (TextUtils.equals(errorString, "ERROR_DUPLICATE_IMAGE")) {
            duplicateExists = true;
        }  else if (errorCode == 102) {
            // Codes 102, 103 and 104, and the in-production message, also set blockedEventToken,
            // so completeUpload drops the rest of that album.
            noAlbumAccess = true;
            blockedEventToken = i.getEventToken();
        }  else if (errorCode == 103) {
            closedToUpload = true;
            blockedEventToken = i.getEventToken();
        }  else if (errorCode == 104) {
            noAlbumExists = true;
            blockedEventToken = i.getEventToken();
        } else if (TextUtils.equals(errorString, "ERROR_ALBUM_IN_PRODUCTION")) {
            albumInProduction = true;
            blockedEventToken = i.getEventToken();
        }

        // The payload is used only on success; a failed response passes a null throwable, so
        // completeUpload skips the second chance and counts the failure at once.
        completeUpload(i, ok ? t.getPayload() : null, t, null);
    }

    /**
     * Drops the album's entry from albumCounts once no queued item still has that token; call it
     * after the finished item has been removed.
     */
    private void removeAlbumCountIfDone(String eventToken) {
        boolean hasGroupLeft = false;
        for (UploadImageData i : uploadQueue) {
            if (i.getEventToken().equals(eventToken)) {
                hasGroupLeft = true;
                break;
            }
        }
        if (!hasGroupLeft) {
            albumCounts.remove(eventToken);
        }
    }

    /**
     * Removes only the first entry with the same original file name and marks the queue for
     * saving; when nothing matches, nothing changes.
     */
    private void removeUploadImageData(UploadImageData uploadImageData) {
        for (int i = 0; i < uploadQueue.size(); ++i) {
            if (uploadQueue.get(i).getOriginalFileName().equals(uploadImageData.getOriginalFileName())) {
                uploadQueue.remove(i);
                needSave = true;
                break;
            }
        }
    }

    /**
     * Iterating from the end means a removal never shifts an index that is still to be visited.
     */
    private void dropAlbum(String token) {
        for (int i = uploadQueue.size() - 1; i >= 0; --i) {
            if (uploadQueue.get(i).getEventToken().equals(token)) {
                uploadQueue.remove(i);
                needSave = true;
            }
        }
        albumCounts.remove(token);
    }

    /**
     * Entries are cloned on the calling thread before switching to io, so later queue changes do
     * not reach the list being written.
     */
    private Disposable saveImageData(@NonNull final List<UploadImageData> data) {
        final FileManager storage = getFileStorage();
        ArrayList<UploadImageData> i = new ArrayList<>(data.size());
        for (UploadImageData d : data) {
            i.add(d.clone());
        }

        return Single.just(i).map(new Function<ArrayList<UploadImageData>, Object>() {
            @Override
            public Object apply(ArrayList<UploadImageData> uploadImageData) throws Exception {
                final com.google.gson.Gson gson = new com.google.gson.Gson();
                final UploadImageDataList imageData = new UploadImageDataList(i);
                final String json = gson.toJson(imageData);
                final String filePath = storage.getFilesPath() + File.separator + IMAGE_DATA_FILENAME;
                storage.writeTextFile(filePath, "UTF-8", json);
                return new Object();
            }
        }).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                onErrorReturnItem(new Object()).
                subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        Loggy.error(TAG, "onSaveImageDataTaskComplete");
                        saveTask = null;
                        process();
                    }
                });
    }

    /**
     * At most one refresh runs at a time; further auth errors during a refresh are ignored here.
     */
    private void startRefreshToken() {
        if (refreshTokenTask != null) {
            return;
        }

        Loggy.error(TAG, "startRefreshToken");

        final String file = getApp().getSettings().getGooglePhoto2RefreshToken();
        refreshTokenTask = getAppAuth().refreshToken(file).
                subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        refreshTokenTask = null;
                        getApp().getUserSettings().setAccessToken(s);
                        // The new access token is stored, then URL refreshing starts from the head
                        // of the queue.
                        startUpdateGPImages(0);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        refreshTokenTask = null;
                        Loggy.info(TAG, "refreshToken error " + throwable);
                        // A failed refresh removes every item whose image source is "PICASA",
                        // running or queued.
                        cancelImageSourceUpload("PICASA");
                    }
                });
    }

    /**
     * Collects up to 32 distinct image ids of PICASA items, starting at index, and asks the photos
     * client for their current URLs.
     */
    private void startUpdateGPImages(final int index) {
        final int count = uploadQueue.size();
        int endIndex = index;
        ArrayList<String> uris = new ArrayList<>();
        for (;endIndex < count;) {
            final UploadImageData i = uploadQueue.get(endIndex);
            ++endIndex;
            final String uri = i.getImageId();
            if (i.isPicasaSource()) {
                if (uri != null) {
                    if (!uris.contains(uri)) {
                        uris.add(uri);
                    }
                }
            }
            // Batches hold at most 32 ids; endIndex records where the scan stopped so the next
            // batch continues from there.
            if (uris.size() == 32) {
                break;
            }
        }

        // Once no ids are left, uploads resume through process().
        if (uris.isEmpty()) {
            process();
            return;
        }

        final int lastIndex = endIndex;
        updateImagesTask = getGooglePhotosClient().getImagesByIds(uris).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Consumer<ArrayList<GPImage>>() {
                    @Override
                    public void accept(ArrayList<GPImage> images) throws Exception {
                        updateImagesTask = null;

                        // The queue may have lost items (a cancelled album, a finished upload)
                        // while the request was in flight, so entries are matched by id over the
                        // whole queue, and the next batch starts as many items earlier as were lost.
                        for (int i = 0; i < uploadQueue.size(); ++i) {
                            final UploadImageData in = uploadQueue.get(i);
                            if (in.isPicasaSource()) {
                                final String uri = in.getImageId();
                                if (uri != null) {
                                    for (GPImage image : images) {
                                        if (uri.equals(image.getId())) {
                                            uploadQueue.set(i, in.withOriginalFileName(image.getUrl()));
                                            needSave = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // Adjusts the next start for items removed meanwhile; for example, count
                        // 50, lastIndex 40 and a queue now of 47 give min(40, 37) = 37, while a
                        // queue grown to 52 keeps 40, and max keeps the index from going negative.
                        startUpdateGPImages(Math.max(0, Math.min(lastIndex, lastIndex - count + uploadQueue.size())));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        updateImagesTask = null;
                        Loggy.info(TAG, "startUpdateGPImages error " + throwable);
                        // A lookup failure removes all "PICASA" items, as a failed token refresh
                        // does.
                        cancelImageSourceUpload("PICASA");
                    }
                });
    }

    /**
     * Disposes all running work and clears counters, flags and the blocked album; uploadQueue,
     * loaded and needSave are kept as they are.
     */
    private void reset() {

        stopUploadTasks();
        stopRefreshToken();
        stopUpdateGPImages();

        // The face detector is closed on each reset, including the one from onDestroy.
        FaceDetectionUtility.closeDetector();

        successCounts.clear();
        failureCounts.clear();
        albumCounts.clear();
        duplicateExists = false;
        noAlbumAccess = false;
        closedToUpload = false;
        noAlbumExists = false;
        albumInProduction = false;
        blockedEventToken = null;
    }

    /**
     * Reports the run as successful, saves the current queue so it can resume later, tells
     * listeners the service stopped, and stops.
     */
    private void stopByCommand() {
        Loggy.error(TAG, "stopByCommand");
        getApp().getCrashReporter().logLine("Groupa UploadService - stopByCommand" + (isForeground ? " - foreground" : ""));
        finishUpload(true);
        reset();

        saveTask = saveImageData(uploadQueue);
        needSave = false;
        sendStopped();

        stopSelf();
    }

    /**
     * Besides uploads, this disposes the load and save tasks; with loadTask cleared, a later
     * process() call can start a new load if loaded is still false.
     */
    private void stopUploadTasks() {
        if (loadTask != null) {
            loadTask.dispose();
            loadTask = null;
        }
        if (saveTask != null) {
            saveTask.dispose();
            saveTask = null;
        }

        // Every task is cancelled before the map is cleared; the items stay in uploadQueue, so
        // process() can start them again.
        activeUploads.forEach((s, task) -> task.cancel());
        activeUploads.clear();
    }

    private void stopRefreshToken() {
        if (refreshTokenTask != null) {
            refreshTokenTask.dispose();
            refreshTokenTask = null;
        }
    }

    private void stopUpdateGPImages() {
        if (updateImagesTask != null) {
            updateImagesTask.dispose();
            updateImagesTask = null;
        }
    }

    /**
     * Unlike the other stop paths, this empties the queue and writes an empty list, so nothing is
     * restored on the next start.
     */
    private void stopWithClean() {
        Loggy.error(TAG, "stopWithSuccess");
        getApp().getCrashReporter().logLine("Groupa UploadService - stopWithSuccess" + (isForeground ? " - foreground" : ""));

        finishUpload(true);
        reset();
        uploadQueue.clear();
        albumCounts.clear();
        sendStateChanged(null);
        ArrayList<UploadImageData> empty = new ArrayList<>();
        saveTask = saveImageData(empty);
        needSave = false;

        stopSelf();
    }

    /**
     * Reports failure without saving; the queue file keeps whatever the last save wrote.
     */
    private void stopWithError() {
        Loggy.error(TAG, "stopWithError");
        getApp().getCrashReporter().logLine("Groupa UploadService - stopWithError" + (isForeground ? " - foreground" : ""));
        finishUpload(false);
        reset();

        stopSelf();
    }

    private void stopWithSuccess() {
        Loggy.error(TAG, "stopWithSuccess");
        getApp().getCrashReporter().logLine("Groupa UploadService - stopWithSuccess" + (isForeground ? " - foreground" : ""));
        finishUpload(true);
        reset();

        stopSelf();
    }

    /**
     * An item whose original file name is already queued is ignored, with no change to counts or
     * needSave.
     */
    private void addUploadImageData(UploadImageData i) {
        final String uri = i.getOriginalFileName();
        for (UploadImageData t : uploadQueue) {
            if (t.getOriginalFileName().equals(uri)) {
                Loggy.info(TAG, "addUploadImageData the same image " + uri);
                return;
            }
        }
        uploadQueue.add(i);
        final String name = i.getEventToken();
        Integer count = albumCounts.get(name);
        // albumCounts counts items added per token; the entry is removed once the album has
        // nothing queued.
        if (count == null) {
            albumCounts.put(name, 1);
        } else {
            albumCounts.put(name, count + 1);
        }
        needSave = true;
    }

    /**
     * Removes each queued item of the album and cancels its running pipeline; the index advances
     * only when nothing was removed at it.
     */
    private void cancelAlbumUpload(final String token) {
        Loggy.error(TAG, "cancelAlbumUpload");
        getApp().getCrashReporter().logLine("Groupa UploadService - cancelAlbumUpload" + (isForeground ? " - foreground" : ""));
        boolean doProcess = false;
        for (int i = 0; i < uploadQueue.size();) {
            UploadImageData d = uploadQueue.get(i);
            if (d.getEventToken().equals(token)) {
                final String uri = d.getOriginalFileName();
                // Taking the task out of activeUploads before cancelling frees its slot for the
                // process() call below.
                Optional.ofNullable(activeUploads.remove(uri)).ifPresent(task -> task.cancel());
                uploadQueue.remove(i);
                doProcess = true;
            } else {
                ++i;
            }
        }

        // When nothing matched, no state changes and no broadcast is sent.
        if (doProcess) {
            albumCounts.remove(token);
            needSave = true;
            sendStateChanged(null);
            process();
        }
    }

    /**
     * Works like cancelAlbumUpload but matches on getImageSource(), and it leaves albumCounts as
     * they are.
     */
    private void cancelImageSourceUpload(final String source) {
        Loggy.error(TAG, "cancelImageSourceUpload");
        getApp().getCrashReporter().logLine("Groupa UploadService - cancelImageSourceUpload - " + source + (isForeground ? " - foreground" : ""));
        boolean doProcess = false;
        for (int i = 0; i < uploadQueue.size();) {
            UploadImageData d = uploadQueue.get(i);
            if (d.getImageSource().equals(source)) {
                final String uri = d.getOriginalFileName();
                Optional.ofNullable(activeUploads.remove(uri)).ifPresent(task -> task.cancel());
                uploadQueue.remove(i);
                doProcess = true;
            } else {
                ++i;
            }
        }

        if (doProcess) {
            needSave = true;
            sendStateChanged(null);
            process();
        }
    }

    /**
     * A null albumImage means failure; extra is the throwable from processUploadError, or null
     * when the server answered.
     */
    private void completeUpload(UploadImageData i, AlbumImage albumImage, AlbumImageResponse t, Throwable extra) {
        boolean ok = albumImage != null;

        final String uri = i.getOriginalFileName();
        activeUploads.remove(uri);

        // a failed image is moved to the end of the queue once, as an exclusive upload
        if (albumImage == null && extra != null && !i.isExclusive() && uploadQueue.remove(i)) {
            Loggy.error(TAG, "completeUpload: give it second chance - ok: " +
                    ok + (i.isExclusive() ? " - exclusive" : "") + " - uri: " + uri);
            uploadQueue.add(i.withExclusive(true));
            needSave = true;
            process();
            return;
        }

        Loggy.error(TAG, "completeUpload: " +
                " - ok: " +
                ok + (i.isExclusive() ? " - exclusive" : "") + " - uri: " + uri);
        final String name = i.getEventToken();
        UploadListener uploadStats;
        if (ok) {
            uploadStats = getProtocol().getUploadListener();
            if (uploadStats != null) {
                // Success is reported with the server's image id and the queued item, and the
                // album's success count is incremented.
                uploadStats.onImageUploaded(albumImage.getImageId(), i);
            }
            Integer count = successCounts.get(name);
            if (count == null) {
                successCounts.put(name, 1);
            } else {
                successCounts.put(name, count + 1);
            }
        } else {
            uploadStats = getProtocol().getUploadListener();
            if (uploadStats != null) {
                // Failure is reported with whichever of response and throwable is present; the
                // other one is null.
                uploadStats.onImageFailed(i, t, extra);
            }
            Integer count = failureCounts.get(name);
            if (count == null) {
                failureCounts.put(name, 1);
            } else {
                failureCounts.put(name, count + 1);
            }
        }

        // The item is removed before removeAlbumCountIfDone, so the last item of an album clears
        // its count.
        removeUploadImageData(i);
        removeAlbumCountIfDone(name);
        // A blocked album is dropped only after this item has been counted, and the token is
        // cleared, so later uploads of other albums are unaffected.
        if (blockedEventToken != null) {
            dropAlbum(blockedEventToken);
            blockedEventToken = null;
        }

        sendUploadResult(i, albumImage);
        // process() starts the next queued items, saves the changed queue, or stops the service
        // when nothing is left.
        process();
    }
}
