package il.co.eltevik.lupagroupa;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import app.settings.AppSettings;
import app.settings.LowMemoryListener;
import cachestore.CacheStore;
import il.co.eltevik.lupagroupa.album.Album;
import il.co.eltevik.lupagroupa.analytics.Analytics;
import il.co.eltevik.lupagroupa.tools.AccountTools;
import il.co.eltevik.image.ImageLoaderFactory;
import image.ImageLoaderManager;
import instagram.ImageLoadCallback;
import photos.network.GooglePhotosProtocol;
import media.cache.FileManager;
import il.co.eltevik.protocol.groupa.LupaGroupaProtocol;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The application: creates the settings, the protocol on the server the settings name, and the
 * app-wide helpers the screens reach through it.
 */
public class LupaApplication extends Application implements androidx.work.Configuration.Provider {
    private static final String TAG = "LupaApplication";

    public AppSettings settings;
    public LupaGroupaProtocol protocol;
    public CharFilterPool charFilterPool;
    public AccountTools accountTools;
    public final EventLog eventLog = new EventLog();
    public final ArrayList<LowMemoryListener> listeners = new ArrayList<>();
    public final ArrayList<Activity> activities = new ArrayList<>();
    public final CacheStore pageSource = new CacheStore();
    public final SessionManager sessionManager = new SessionManager();
    public Analytics analytics;
    public FileManager fileManager;
    public CrashlyticsLogger crashReporter;
    public imagecache2.ImageCache imageCache;
    public ImageLoaderManager mediaSource;
    public ImageLoaderFactory imageLoaderFactory;
    public LupaSessionHelper sessionHelper;
    public boolean networkConnected = true;
    public boolean firstRun = true;
    public int albumReloads;

    @Override
    public void onCreate() {
        super.onCreate();
        // The manifest's application theme, which an application context lacks: the screens read their colours from it (getThemeColor).
        setTheme(getApplicationInfo().theme);
        Loggy.init(this);
        Loggy.installCrashHandler();
        settings = new AppSettings(this);
        charFilterPool = new CharFilterPool(this);
        accountTools = new AccountTools(settings);
        protocol = new LupaGroupaProtocol(this, settings);
        configureServers();
        protocol.setToken(TextUtils.isEmpty(settings.getToken()) ? null : settings.getToken());
        Loggy.dumpAbout(this, TAG);
    }

    /**
     * Points the protocol and the Google Photos client at the servers the settings name (the main server uri when one is set).
     */
    public void configureServers() {
        protocol.configureServers(settings);
        // The Google Photos client, once made, is rebuilt on the servers the settings name now.
        if (sessionHelper != null) {
            sessionHelper.getClient().initClients();
        }
    }

    /**
     * The analytics fan-out (Firebase, AppsFlyer, CleverTap, the session tracker, crash log lines).
     */
    public Analytics getAnalytics() {
        if (analytics == null) {
            analytics = new Analytics();
            analytics.initialize(this, getCrashReporter());
        }
        return analytics;
    }

    public Analytics getAnalytics2() {
        return getAnalytics();
    }

    /**
     * The app's files: logs, snapshots and crops kept under the app's folders.
     */
    public FileManager getFileManager() {
        if (fileManager == null) {
            fileManager = new FileManager(this);
        }
        return fileManager;
    }

    public CrashlyticsLogger getCrashReporter() {
        if (crashReporter == null) {
            crashReporter = new CrashlyticsLogger();
            crashReporter.init(settings.analyticsFirebaseEnabled.getValue(), settings.debugFragmentState.resolveEnabled());
        }
        return crashReporter;
    }

    /**
     * The app's image caches (themes, covers, calendars, picked photos).
     */
    public imagecache2.ImageCache getAppComponent() {
        if (imageCache == null) {
            imageCache = new imagecache2.ImageCache(this);
        }
        return imageCache;
    }

    /**
     * Loads the album images the pages show, through the protocol, into the app's caches.
     */
    public ImageLoaderManager getMediaSource() {
        if (mediaSource == null) {
            imagecache2.ImageCache caches = getAppComponent();
            mediaSource = new ImageLoaderManager(protocol, caches.getSessionCache(), caches.getThemesCache(),
                    caches.getPicasaCache(), caches.getCoverCache(), new ImageCache(this));
        }
        return mediaSource;
    }

    /**
     * Single-shot image loads per source, each through its disk cache: Google Photos with the
     * Google session's headers, personal dates, design tiles, Instagram, and the server's text
     * page images with the protocol's headers.
     */
    public ImageLoaderFactory getImageLoaderFactory() {
        if (imageLoaderFactory == null) {
            imagecache2.ImageCache caches = getAppComponent();
            imageLoaderFactory = new ImageLoaderFactory(caches.getPicasaFullCache(), caches.getWelsaVioCache(),
                    caches.getTilesCache(), caches.getPicasaDiskCache(), caches.getOriginalCache(), this, getCrashReporter());
        }
        return imageLoaderFactory;
    }

    /** The loader of album images (original-cache), sending the protocol's token headers. */
    public media.cache.ImageLoader getImageLoader() {
        return getAppComponent().getOriginalCache();
    }

    public ImageLoaderManager getImageLoaderManager() {
        return getMediaSource();
    }

    /**
     * The Google OAuth client that reads the user's Google Photos (legacy photos mode, uploads).
     */
    public ImageLoadCallback getAuthConfig() {
        return new ImageLoadCallback(settings.googleAuthUri.getValue(), settings.googleTokenUri.getValue(),
                getString(StringIds2.googleServerClientId), null, getPackageName() + ":/oauth2redirect",
                Collections.singletonList("https://www.googleapis.com/auth/photoslibrary.readonly"));
    }

    /**
     * The Instagram OAuth client of the Instagram gallery; its redirect comes back through the site.
     */
    public ImageLoadCallback getInstagramConfig() {
        return new ImageLoadCallback("https://api.instagram.com/oauth/authorize", "https://api.instagram.com/oauth/access_token",
                getString(StringIds2.instagramClientId), getString(StringIds2.instagramClientSecret),
                "https://www.photobook.example/instagram/", Arrays.asList("user_profile", "user_media"));
    }

    /**
     * The Google Photos session (picker and library client) kept in the settings.
     */
    public LupaSessionHelper getSessionHelper() {
        if (sessionHelper == null) {
            sessionHelper = new LupaSessionHelper(this, settings);
        }
        return sessionHelper;
    }

    public GooglePhotosProtocol getUserSettings() {
        return getSessionHelper().getClient();
    }

    /**
     * Network state from the connectivity broadcast; the listeners hear of every change.
     */
    public void setNetworkConnected(boolean connected) {
        networkConnected = connected;
        notifyListeners(connected);
    }

    public void notifyListeners(boolean state) {
        // The network state worker calls from its own thread; the listeners act on screens.
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> notifyListeners(state));
            return;
        }
        for (LowMemoryListener listener : new ArrayList<>(listeners)) {
            listener.onStateChanged(state);
        }
    }

    /**
     * JPEG quality of an album's uploads: the album's own when jpeg_quality_per_album is on and the
     * server gave the album one, else debug_jpeg_quality.
     */
    public int getUploadQuality(Album album) {
        if (settings.jpegQualityPerAlbum.resolveEnabled() && album != null && album.getJpegQuality() > 0) {
            return album.getJpegQuality();
        }
        return settings.debugJpegQuality.getValue();
    }

    /**
     * Longest side an album's uploads are scaled to: upload_image_max_size when upload_image_custom_size
     * is on and it is set, else the album's own.
     */
    public int getUploadMaxSize(Album album) {
        if (settings.uploadImageCustomSize.getValue() && settings.uploadImageMaxSize.getValue() > 0) {
            return settings.uploadImageMaxSize.getValue();
        }
        return album != null ? album.getMaxImageSize() : 0;
    }

    /** Smallest side an upload is scaled down to, chosen like getUploadMaxSize. */
    public int getUploadScaleSize(Album album) {
        if (settings.uploadImageCustomSize.getValue() && settings.uploadImageScaleSize.getValue() > 0) {
            return settings.uploadImageScaleSize.getValue();
        }
        return album != null ? album.getMidImageSize() : 0;
    }

    public AppSettings getSettings() {
        return settings;
    }

    public LupaGroupaProtocol getProtocol() {
        return protocol;
    }

    public Scheduler getIoScheduler() {
        return Schedulers.io();
    }

    public CharFilterPool getCharFilterPool() {
        return charFilterPool;
    }

    public AccountTools getAccountTools() {
        return accountTools;
    }

    public EventLog getEventLog() {
        return eventLog;
    }

    public CacheStore getPageSource() {
        return pageSource;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public LupaApplication getActivityTracker() {
        return this;
    }

    public void register(Activity activity) {
        activities.add(activity);
    }

    public void onMainActivityDestroyed() {
        activities.clear();
    }

    public LupaApplication getStorageCleaner() {
        return this;
    }

    /**
     * Deletes the directory and everything under it; a missing path is left alone.
     */
    public void deleteDirectory(String path) {
        deleteRecursive(new File(path));
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        if (file.exists() && !file.delete()) {
            Loggy.debug(TAG, "deleteDirectory: cannot delete " + file);
        }
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }

    public void addListener(LowMemoryListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LowMemoryListener listener) {
        listeners.remove(listener);
    }

    public void incrementAlbumReloads() {
        albumReloads++;
    }

    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The language the user picked, or the device language; Hebrew's legacy code "iw" reads "he".
     */
    public String getLanguage() {
        String lang = settings != null ? settings.getSelectedLocale() : null;
        if (TextUtils.isEmpty(lang)) {
            lang = Locale.getDefault().getLanguage();
        }
        return "iw".equals(lang) ? "he" : lang;
    }

    public void applyLocale(Configuration configuration) {
        String lang = settings != null ? settings.getSelectedLocale() : null;
        if (!TextUtils.isEmpty(lang)) {
            configuration.setLocale(new Locale(lang));
        }
    }

    public Context wrapContext(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        applyLocale(configuration);
        return context.createConfigurationContext(configuration);
    }

    // ChoiceListFragment: puts the newly selected locale into the application's resources before the screens refresh
    public void setForeground(boolean updateResources) {
        if (updateResources) {
            Resources resources = getResources();
            Configuration configuration = new Configuration(resources.getConfiguration());
            applyLocale(configuration);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }

    // ThemesFragment (theme search test log): the app's fuzzy search, FuzzyWuzzy's strategy
    private final FuzzySearch fuzzySearch = new FuzzySearch("fuzzywuzzy", new FuzzySearchStrategy());

    public FuzzySearch getFuzzySearch() {
        return fuzzySearch;
    }

    // PhotoEditorFragment drops an edited image's cached copies through it
    public ImageLoaderManager getImageCache() {
        return getMediaSource();
    }

    // SnapshotsProcessFragment ignores renders whose key was canceled
    public ImageLoaderManager getRenderTracker() {
        return getImageLoaderManager();
    }

    // UploadImagesFlow, BaseGalleryImages, GPPickerHostFlow: the gallery ids this device already sent
    // to an album (uploaded or queued); it hears the upload service's finished images
    public il.co.eltevik.protocol.groupa.service.UploadStore uploadStore;

    public il.co.eltevik.protocol.groupa.service.UploadStore getUploadStore() {
        if (uploadStore == null) {
            uploadStore = new il.co.eltevik.protocol.groupa.service.UploadStore(getFileManager());
            protocol.setUploadListener(uploadStore);
        }
        return uploadStore;
    }

    // WorkManager starts on demand with the app's configuration (no start-up provider runs it).
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder().build();
    }

    /**
     * Work in place of the connectivity broadcast, which reaches no manifest receiver from Android 7
     * on: once a network is there, the network state worker tells the listeners (MainActivity's
     * pending uploads and basket count), then again every 15 minutes while one is. One such work
     * at a time.
     */
    public void scheduleNetworkStateWorker() {
        androidx.work.PeriodicWorkRequest request = new androidx.work.PeriodicWorkRequest.Builder(
                il.co.eltevik.lupagroupa.tools.NetworkStateWorker.class, 15, java.util.concurrent.TimeUnit.MINUTES)
                .setConstraints(new androidx.work.Constraints.Builder()
                        .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED).build())
                .build();
        androidx.work.WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                "NetworkStateWorker", androidx.work.ExistingPeriodicWorkPolicy.KEEP, request);
    }
}
