package imagecache;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class LruImageCache implements com.android.volley.toolbox.ImageLoader.ImageCache {

    public LruCache<String, Bitmap> lruCache;

    public LruImageCache(int cacheSize) {
        createCache(cacheSize);
    }

    public Bitmap getBitmap(String url) {
        return lruCache.get(url);
    }

    public void putBitmap(String url, Bitmap bitmap) {
        lruCache.put(url, bitmap);
    }

    /**
     * Builds a new, empty cache whose limit is the old cache's size(). No entries are carried
     * over. If the cache holds nothing, it is already empty and is kept as it is.
     */
    public void trimToCurrentSize() {
        int currentSize = lruCache.size();
        if (currentSize > 0) {
            createCache(currentSize);
        }
    }

    /**
     * Entries are weighed by Bitmap.getByteCount, so size is in bytes. For example, a 100x100
     * ARGB_8888 bitmap counts 40,000.
     */
    public final void createCache(int size) {
        lruCache = new LruCache<String, Bitmap>(size) {
            @Override
            public int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public void removeBitmap(String url) {
        lruCache.remove(url);
    }
}
