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

    /** Drops what is cached under the album (FlowAlbumEdit and FlowAlbumThemeChange after the album changed on the server). */
    public void invalidate(String albumId) {
        entries.remove(albumId);
    }
}
