/*
 * Keeps one CacheEntry per app id, created on first request from the shared context and settings
 * provider.
 */
package app.instances;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import cache.CacheEntry;
import inject.ComponentProvider;
import settings.ClientSettings;

public class InstanceCache {
    public final Context context;
    public final ComponentProvider<ClientSettings> provider;
    public final Map<String, CacheEntry> clients;

    public InstanceCache(Context context, ComponentProvider<ClientSettings> provider) {
        clients = new HashMap<>();
        this.context = context;
        this.provider = provider;
    }

    public CacheEntry createInstance(String appId) {
        return new CacheEntry(context, provider, appId);
    }

    /**
     * Synchronized so that concurrent first calls for one app id create a single entry, and later
     * calls return that same entry.
     */
    public synchronized CacheEntry getInstance(String appId) {
        if (!clients.containsKey(appId)) {
            clients.put(appId, createInstance(appId));
        }
        return clients.get(appId);
    }
}
