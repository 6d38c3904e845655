package cachestore;

import java.util.HashMap;

/**
 * Pages cached for the signed-in user; logout clears them.
 */
public class CacheStore {
    public final HashMap<String, Object> entries = new HashMap<>();

    public void clear() {
        entries.clear();
    }
}
