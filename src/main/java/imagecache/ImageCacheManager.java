package imagecache;

import android.graphics.Bitmap;

import app.image.HeaderImageLoader;

import com.android.volley.RequestQueue;

import media.cache.CopyingDiskCache;
import media.cache.ImageLoader;

import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.ClearCacheRequest;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import java.io.File;

/**
 * This class contains the logic for setting up the disk and memory image caches.
 */
public class ImageCacheManager {

    public final int memoryCacheSize;
    public final int diskCacheSize;
    public final String cacheDir;
    public final ImageLoader.HeaderProvider config;
    public final CopyingDiskCache diskCache;
    public final RequestQueue requestQueue;
    public HeaderImageLoader imageLoader;
    public com.android.volley.toolbox.ImageLoader.ImageCache imageCache;

    /**
     * @param memoryCacheSize number of bytes for the cache in memory, or 0 to disable the memory cache.
     * @param diskCacheSize   number of bytes for the disk cache, or 0 to disable the disk cache.
     * @param cacheDir        directory in which to store disk cache files.
     * @param config          handles providing headers to the http loader.
     */
    public ImageCacheManager(
            int memoryCacheSize,
            int diskCacheSize,
            String cacheDir,
            ImageLoader.HeaderProvider config) {

        this.memoryCacheSize = memoryCacheSize;
        this.diskCacheSize = diskCacheSize;
        this.cacheDir = cacheDir;
        this.config = config;

        BasicNetwork network = new BasicNetwork(new HurlStack(config));

        com.android.volley.Cache diskCacheToUse = null;
        CopyingDiskCache localDiskCache = null;

        // Any size of 0 or below leaves diskCache null, which disables disk caching.
        if (diskCacheSize > 0) {
            localDiskCache = new CopyingDiskCache(new File(cacheDir), diskCacheSize);
            diskCacheToUse = localDiskCache;
        }
        diskCache = localDiskCache;

        // With no disk cache the queue gets a NoCache, so it is never given null.
        if (diskCache == null) {
            diskCacheToUse = new NoCache();
        }

        requestQueue = new RequestQueue(
                diskCacheToUse,
                network
        );

        // The queue is created and started before setupCaches, which hands it to the loader.
        requestQueue.start();

        this.setupCaches();
    }

    /**
     * Clears out the image caches.
     */
    public void clearCache() {
        // Replaces the memory cache and loader with new ones. Loaders obtained earlier from
        // getImageLoader keep the old memory cache.
        setupCaches();
        if (this.diskCache != null) {
            // Disk clearing is submitted to the request queue rather than run inline.
            this.requestQueue.add(new ClearCacheRequest(this.diskCache, null));
        }
    }

    /**
     * Trims the memory cache down to the current size.
     */
    public void trimMemory() {

        // Only LruImageCache can be trimmed; the no-op cache holds nothing.
        if (imageCache instanceof LruImageCache) {
            ((LruImageCache) imageCache).trimToCurrentSize();
        }

    }

    /**
     * Sets up the caches as per the arguments passed into the constructor.
     */
    public final void setupCaches() {
        // Only exactly 0 selects the no-op cache; every other value goes to LruImageCache.
        if (memoryCacheSize == 0) {
            // Lookups always miss and stores are dropped, so every image is fetched through the
            // queue.
            imageCache = new com.android.volley.toolbox.ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String key) {
                    return null;
                }

                @Override
                public void putBitmap(String key, Bitmap bitmap) {

                }
            };
        } else {
            imageCache = new LruImageCache(memoryCacheSize);
        }

        imageLoader = new HeaderImageLoader(requestQueue, imageCache, config);
    }

    /**
     * @return the {@link com.android.volley.toolbox.ImageLoader} configured according
     * to the constructor arguments.
     */
    public com.android.volley.toolbox.ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Removes the cached image from both disk and memory, if it's there.
     *
     * @param key the identifier.
     */
    public void invalidateImage(String key, String uri) {
        // The disk entry is removed by key and the memory entry by uri. Callers must pass both
        // identifiers for the same image.
        if (diskCache != null) {
            diskCache.remove(key);
        }

        if (imageCache instanceof LruImageCache) {
            ((LruImageCache) imageCache).removeBitmap(uri);
        }
    }

}
