/*
 * Builds a data source factory that serves video bytes from a disk cache. On a miss it fetches
 * from the network and writes what it fetches back into the cache. Every instance shares one
 * process-wide SimpleCache, created the first time it is needed, so different cache names only
 * change the HTTP user agent.
 */
package com.fentavio.peltedor.data.managers.cache

import android.content.Context
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSink
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor

internal class VideoCacheManager(val context: Context, val cacheName: String) {
    private val cacheLazy = lazy {
        val cache = obtainCache(context)

        val cacheSinkFactory = CacheDataSink.Factory()
            .setCache(cache)

        val upstreamFactory = DefaultDataSource.Factory(
            context, DefaultHttpDataSource.Factory().setUserAgent(cacheName)
        )

        // Cached files are read through a file source. Misses go to the upstream HTTP source, and
        // the sink writes their bytes into the cache.
        CacheDataSource.Factory()
            .setCache(cache)
            .setCacheWriteDataSinkFactory(cacheSinkFactory)
            .setCacheReadDataSourceFactory(FileDataSource.Factory())
            .setUpstreamDataSourceFactory(upstreamFactory)
            .setFlags(2)
    }

    internal val cache by cacheLazy

    private companion object {
        @Deprecated("This is used to support legacy poor implementation of VideoCacheManager.")
        @Volatile
        private var sharedCache: SimpleCache? = null

        fun obtainCache(context: Context): SimpleCache {
            sharedCache?.let { return it }

            // The cache is checked again under the lock so that threads racing on first use all
            // receive one instance. It keeps at most 200 MiB of videos and evicts the least
            // recently used.
            return synchronized(this) {
                sharedCache?.let { return@synchronized it }
                val directory = File(context.cacheDir, "stryly_videos")
                SimpleCache(directory, LeastRecentlyUsedCacheEvictor(200 * 1024 * 1024L), StandaloneDatabaseProvider(context)).also {
                    sharedCache = it
                }
            }
        }
    }
}
