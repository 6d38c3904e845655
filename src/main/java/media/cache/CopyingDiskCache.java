package media.cache;

import com.android.volley.Cache;

import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

/**
 * Every entry a caller gets from get() is a detached CopyEntry, so changes to the returned fields
 * do not reach the stored entry.
 */
public class CopyingDiskCache extends DiskBasedCache {
    public CopyingDiskCache(File rootDirectory, int maxCacheSizeInBytes) {
        super(rootDirectory, maxCacheSizeInBytes);
    }

    // Hands out a copy of the stored entry whose isExpired() check always yields false
    @Override
    public synchronized Cache.Entry get(String key) {
        Cache.Entry entry = super.get(key);
        Cache.Entry copy = null;
        if (entry != null) {
            copy = new CopyEntry();
            copy.data = entry.data;
            copy.etag = entry.etag;
            copy.serverDate = entry.serverDate;
            copy.lastModified = entry.lastModified;
            copy.ttl = entry.ttl;
            copy.softTtl = entry.softTtl;
            copy.responseHeaders = entry.responseHeaders;
        }
        return copy;
    }

    /**
     * Overrides isExpired() to always return false, whatever the copied fields hold.
     */
    public static class CopyEntry extends Cache.Entry {
        @Override
        public boolean isExpired() {
            return false;
        }
    }
}
