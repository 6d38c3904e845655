package media.cache;

import com.android.volley.Cache;

import toolbox.DiskCache;

import java.io.File;

/**
 * Every entry a caller gets from get() is a detached CopyEntry, so changes to the returned fields
 * do not reach the stored entry.
 */
public class CopyingDiskCache extends DiskCache {
    public CopyingDiskCache(File rootDirectory, int maxCacheSizeInBytes) {
        super(rootDirectory, maxCacheSizeInBytes);
    }

    // Hands out a copy of the stored entry whose a() check always yields false
    @Override
    public synchronized Cache.Entry get(String key) {
        Cache.Entry entry = super.get(key);
        Cache.Entry copy = null;
        if (entry != null) {
            copy = new CopyEntry();
            copy.a = entry.a;
            copy.b = entry.b;
            copy.c = entry.c;
            copy.d = entry.d;
            copy.e = entry.e;
            copy.f = entry.f;
            copy.g = entry.g;
        }
        return copy;
    }

    /**
     * Overrides a() to always return false, whatever the copied fields hold.
     */
    public static class CopyEntry extends Cache.Entry {
        @Override
        public boolean a() {
            return false;
        }
    }
}
