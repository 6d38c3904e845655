/*
 * Builds a set of image caches once, at construction, and sizes each one from the device. Memory
 * limits come from the heap left under the large memory class, and disk limits come from free
 * space on one cache root. Every cache gets a fixed share of those totals, capped, plus its own
 * subdirectory of that root. Eight of the twelve get a header provider from the application, its
 * protocol or its user settings, and the rest get null; afterwards the object hands the caches out
 * and trims or clears them on request.
 */
package imagecache2;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import imagecache.ImageCacheManager;
import media.cache.ImageLoader;

import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaApplication;

import java.io.File;

public class ImageCache {
    public final Context context;

    public final ImageCacheManager sessionCache;
    public final ImageCacheManager picasaCache;
    public final ImageCacheManager coverCache;
    public final ImageCacheManager productCardCache;
    public final ImageCacheManager calendarCache;
    public final ImageCacheManager themesCache;
    public final ImageCacheManager themeBackCache;

    public final ImageLoader picasaFullCache;
    public final ImageLoader welsaVioCache;
    public final ImageLoader tilesCache;
    public final ImageLoader picasaDiskCache;
    public final ImageLoader originalCache;

    /**
     * Creates all image caches.
     *
     * @param application The Application instance.
     */
    public ImageCache(LupaApplication application) {
        // Assigned first because getMemoryCacheSize and getCacheDirPath both read context.
        this.context = application;

        long maxMemory = this.getMemoryCacheSize();
        String cachePath = this.getCacheDirPath() + File.separator;
        // Free space is measured on the cache root itself, so all disk caches share one total; if
        // StatFs fails it is 0, and every disk limit below becomes 0.
        long maxDisk = this.getDiskCacheSize(cachePath);

        // Gets zero memory and disk limits and no directory, so its setup uses none of the sizes
        // computed above.
        this.sessionCache = new ImageCacheManager(0, 0, null, application.getProtocol());
        // Each createCache call takes a share of memory (here one eighth) and of disk (one
        // eighth), each capped; the memory cap of Integer.MAX_VALUE only keeps the value in int
        // range.
        this.picasaCache = this.createCache(maxMemory, 8, Integer.MAX_VALUE, maxDisk, 8, 128 * 1024 * 1024, cachePath + "picasa-cache", application.getUserSettings());
        // Cover images get a larger memory share, half of the computed free heap instead of an
        // eighth.
        this.coverCache = this.createCache(maxMemory, 2, Integer.MAX_VALUE, maxDisk, 8, 128 * 1024 * 1024, cachePath + "cover-cache", application.getProtocol());
        this.productCardCache = this.createCache(maxMemory, 8, Integer.MAX_VALUE, maxDisk, 16, 128 * 1024 * 1024, cachePath + "product-card-cache", null);
        this.calendarCache = this.createCache(maxMemory, 8, Integer.MAX_VALUE, maxDisk, 8, 128 * 1024 * 1024, cachePath + "calendar-cache", application.getProtocol());
        this.themesCache = this.createCache(maxMemory, 8, Integer.MAX_VALUE, maxDisk, 8, 128 * 1024 * 1024, cachePath + "themes-cache", application.getProtocol());
        this.themeBackCache = this.createCache(maxMemory, 8, Integer.MAX_VALUE, maxDisk, 8, 128 * 1024 * 1024, cachePath + "theme-back-cache", application.getProtocol());

        // Disk-only loaders are sized by computeMaxSize alone: free space divided by 8 or 16,
        // never above 128 MiB.
        this.picasaFullCache = new ImageLoader(computeMaxSize(maxDisk, 8, 128 * 1024 * 1024), cachePath + "picasa-full-cache", application.getUserSettings());
        this.welsaVioCache = new ImageLoader(computeMaxSize(maxDisk, 16, 128 * 1024 * 1024), cachePath + "personal-date-cache", null);
        this.tilesCache = new ImageLoader(computeMaxSize(maxDisk, 8, 128 * 1024 * 1024), cachePath + "tiles-cache", null);
        this.picasaDiskCache = new ImageLoader(computeMaxSize(maxDisk, 16, 128 * 1024 * 1024), cachePath + "picasa-cache", null);
        this.originalCache = new ImageLoader(computeMaxSize(maxDisk, 8, 128 * 1024 * 1024), cachePath + "original-cache", application.getProtocol());
    }

    /**
     * Trims every ImageCacheManager cache.
     */
    public void clearAllCaches() {
        // Only the six managers built by createCache are trimmed; sessionCache and the ImageLoader
        // fields are left alone.
        this.picasaCache.trimMemory();
        this.coverCache.trimMemory();
        this.productCardCache.trimMemory();
        this.calendarCache.trimMemory();
        this.themesCache.trimMemory();
        this.themeBackCache.trimMemory();
    }

    public void clearPicasaFullCache() {
        Loggy.error("LupaImageCache", "clear google photo full images cache");
        this.picasaFullCache.clearCache();
    }

    public ImageCacheManager getThemeBackCache() {
        return themeBackCache;
    }

    public final String getCacheDirPath() {
        String cachePath;
        // External cache storage is used only when it is mounted and the Context returns a
        // directory; otherwise the internal cache directory is the fallback.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File externalCacheFolder = context.getExternalCacheDir();
            cachePath = externalCacheFolder == null ? null : externalCacheFolder.getAbsolutePath();
        } else {
            cachePath = null;
        }
        if (cachePath == null) {
            File cacheFolder = context.getCacheDir();
            cachePath = cacheFolder.getAbsolutePath();
        }
        return cachePath;
    }

    public ImageCacheManager getCalendarCache() {
        return calendarCache;
    }

    public ImageCacheManager getCoverCache() {
        return coverCache;
    }

    public final long getDiskCacheSize(String path) {
        try {
            // StatFs throws IllegalArgumentException for a path it cannot read, and the catch
            // turns that into a size of 0.
            StatFs stat = new StatFs(path);
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            // Bytes available to the app; for example, 4096-byte blocks times 1,000,000 free
            // blocks gives about 4 GB.
            return blockSize * availableBlocks;
        } catch (IllegalArgumentException exception) {
            Loggy.info("LupaImageCache", "Can't getDiskCacheSize " + path + " exception: " + exception);
        }
        return 0;
    }

    public final long getMemoryCacheSize () {
        // heap limit in the large memory class, minus what the app already uses
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getLargeMemoryClass is in megabytes: a class of 512 gives 536,870,912 bytes, and with
        // 100 MiB already in use the result is about 412 MiB.
        long appMaxMemory = 1048576L * activityManager.getLargeMemoryClass();

        Runtime r = Runtime.getRuntime();
        long memoryUsedByApp = r.totalMemory() - r.freeMemory();
        return appMaxMemory - memoryUsedByApp;
    }

    public ImageLoader getTilesCache() {
        return tilesCache;
    }

    public ImageLoader getPicasaDiskCache() {
        return picasaDiskCache;
    }

    public ImageCacheManager getSessionCache() {
        return sessionCache;
    }

    public ImageLoader getOriginalCache() {
        return originalCache;
    }

    public ImageLoader getWelsaVioCache() {
        return welsaVioCache;
    }

    public ImageLoader getPicasaFullCache() {
        return picasaFullCache;
    }

    public ImageCacheManager getPicasaCache() {
        return picasaCache;
    }

    public ImageCacheManager getProductCardCache() {
        return productCardCache;
    }

    public ImageCacheManager getThemesCache() {
        return themesCache;
    }

    public final int computeMaxSize(long maxDisk, int maxDiskDivider, int max) {
        // Dividing before capping means the long is cast only once it fits: 4 GiB / 8 = 512 MiB is
        // capped to a max of 128 MiB, while 400 MiB / 8 = 50 MiB is kept.
        long result = maxDisk / maxDiskDivider;
        return result > max ? max : (int) result;
    }

    public final ImageCacheManager createCache(
            long maxMemory,
            int maxMemoryDivider,
            int maxMemoryLimit,
            long maxDisk,
            int maxDiskDivider,
            int maxDiskLimit,
            String diskCacheDir,
            ImageLoader.HeaderProvider headerProvider
    ) {
        int maxCacheSize;
        // Applies the same divide-then-cap rule to memory; with 412 MiB free and a divider of 8,
        // the limit is about 51.5 MiB.
        long cacheSize = maxMemory / maxMemoryDivider;
        if (cacheSize > maxMemoryLimit) {
            maxCacheSize = maxMemoryLimit;
        } else {
            maxCacheSize = (int) cacheSize;
        }

        int maxDiskSize = computeMaxSize(maxDisk, maxDiskDivider, maxDiskLimit);

        return new ImageCacheManager(maxCacheSize, maxDiskSize, diskCacheDir, headerProvider);
    }
}
