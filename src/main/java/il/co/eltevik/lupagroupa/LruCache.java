package il.co.eltevik.lupagroupa;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * LRU cache that drops the least recently used items when a threshold is hit.
 *
 * @param <Key> The key used to store an item
 * @param <Value> The item to store.
 */
public class LruCache<Key, Value>
{
    /**
     * lastUsed is a tick from the cache clock. A higher value means more recently used.
     */
    public static class CacheEntry<Value> {
        public final Value value;
        public int lastUsed;

        public CacheEntry(Value value, int lastUsed) {
            this.value = value;
            this.lastUsed = lastUsed;
        }
    }

    public final HashMap<Key, CacheEntry<Value>> entries;
    public final int trimCount;
    public final int capacity;
    public int clock;

    /**
     * Initialize a cache.
     *
     * @param trimCount Number of most recently used items kept when we hit threshold.
     * @param totalCount Size at which we start trimming items.
     */
    public LruCache(int trimCount, int totalCount) {
        entries = new HashMap<>();
        // At least one entry always survives a trim.
        this.trimCount = Math.max(1, trimCount);
        // Capacity always exceeds trimCount. For example, trimCount 10 gives capacity 20 when
        // totalCount is 0, and 11 when totalCount is 5.
        capacity = totalCount <= 0? this.trimCount * 2 : Math.max(this.trimCount + 1, totalCount);
        clock = 0;
    }

    /**
     * Get item by key.
     *
     * @param key Item key.
     * @return Item value.
     */
    public Value get(Key key) {
        if(key == null) {
            return null;
        }

        CacheEntry<Value> entry;
        synchronized (this.entries) {
            entry = this.entries.get(key);
        }

        if(entry == null) {
            return null;
        }
        // Every successful read refreshes the entry's recency.
        synchronized (this.entries) {
            entry.lastUsed = nextTick();
        }
        return entry.value;
    }

    public final int nextTick() {
        // Post-increment, so the first tick handed out is 0.
        return clock++;
    }

    /**
     * Add item by key. If item is null, matching key will be removed.
     *
     * @param key Item key.
     * @param value Item value.
     */
    public void put(Key key, Value value) {
        if(key == null) {
            return;
        }
        HashMap<Key, CacheEntry<Value>> entries = this.entries;
        if(value == null) {
            synchronized (entries) {
                this.entries.remove(key);
            }
        } else {
            synchronized (entries) {
                CacheEntry<Value> result = this.entries.put(key, new CacheEntry<>(value, nextTick()));
                // Trims only when a new key pushes the size to capacity. Replacing an existing key
                // never trims.
                if(result == null && this.entries.size() >= this.capacity) {
                    // Sorting on the negated tick orders newest first, so the trimCount newest
                    // entries are kept. The entry just added has the highest tick and always
                    // survives.
                    HashMap<Key, CacheEntry<Value>> newEntries = this.entries.entrySet()
                            .stream().sorted(Comparator.comparingInt(e -> -e.getValue().lastUsed))
                            .limit(this.trimCount)
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                            ((x, y) -> y), HashMap::new));
                    // Refills the same map, because entries is final and is also the lock object.
                    this.entries.clear();
                    this.entries.putAll(newEntries);
                }
            }
        }
    }
}
