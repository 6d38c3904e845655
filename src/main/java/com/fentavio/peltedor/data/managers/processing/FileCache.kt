/*
 * Stores and consumes cache files in the app's private storage, keyed by hashed ids, with every
 * access guarded by one process-wide read-write lock. Keys come from localCacheKey and
 * metaCacheKey. writeFile saves a string under a key, and readFile returns it once and then
 * deletes the file. Every failure, including failure to take a lock, is reported to analytics as a
 * ParseFailed event whose error text names the step. The method then returns false or null instead
 * of throwing.
 */
package com.fentavio.peltedor.data.managers.processing

import android.content.Context
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.analytics.AnalyticsTracker
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class FileCache(
    private val context: Context,
    var analytics: AnalyticsTracker
) {
    /**
     * Json built on first access, set by EnableSetter to ignore unknown keys.
     */
    val service by lazy(CacheServiceInitializer)

    fun String.md5(): String {
        val bytes = MessageDigest.getInstance("MD5").digest(this.toByteArray())
        // BigInteger drops leading zeros in hex, so padStart restores the fixed 32-character
        // digest length.
        return BigInteger(1, bytes).toString(16).padStart(32, '0')
    }

    fun localCacheKey(peltedorId: String): String {
        // takeLast(8) returns the whole id when it has fewer than 8 characters, so id "abc" ends
        // the key with "-abc".
        return "stryly-local-cache-${peltedorId.md5()}-${peltedorId.takeLast(8)}"
    }

    fun metaCacheKey(peltedorId: String): String {
        return "stryly-meta-cache-${peltedorId.md5()}-${peltedorId.takeLast(8)}"
    }

    fun writeFile(path: String, data: String): Boolean {
        return try {
            lock.writeLock().lock()
            try {
                // MODE_PRIVATE replaces any existing file with the same name rather than appending
                // to it.
                val fileOutputStream = context.openFileOutput(path, Context.MODE_PRIVATE)
                fileOutputStream.use {
                    it.write(data.toByteArray())
                    it.flush()
                }
                true
            } catch (ex: Exception) {
                val log = buildJsonObject {
                    put("error", "local:writeFile:write:${ex.message}")
                }
                analytics.trackEvent(AnalyticsEvent.ParseFailed, null, null,
                    payload = log)
                false
            } finally {
                lock.writeLock().unlock()
            }
        } catch (ex: Exception) {
            val log = buildJsonObject {
                put("error", "local:writeFile:writelock:${ex.message}")
            }
            analytics.trackEvent(AnalyticsEvent.ParseFailed, null, null,
                payload = log)
            false
        }
    }

    // The file is consumed: once read, it is deleted.
    // The write lock is held across the read and the delete so no write lands in between.
    fun readFile(path: String): String? {
        lock.writeLock().lock()
        try {
            return readFileLocked(path)
        } finally {
            lock.writeLock().unlock()
        }
    }

    private fun readFileLocked(path: String): String? {
        val f = File(context.filesDir, path)
        var json: String? = null
        // The calling thread already holds the write lock, and ReentrantReadWriteLock lets a
        // writer also take the read lock.
        try {
            lock.readLock().lock()
            try {
                // A missing file returns null without deleting anything; the finally still
                // releases the read lock.
                if (!f.exists()) return null
                val fileInputStream = context.openFileInput(path)
                fileInputStream.use {
                    json = it.bufferedReader().readText()
                }
            } catch (ex: Exception) {
                val log = buildJsonObject {
                    put("error", "local:readFile:read:${ex.message}")
                }
                analytics.trackEvent(AnalyticsEvent.ParseFailed, null, null,
                    payload = log)
            }finally {
                lock.readLock().unlock()
            }
        } catch (ex: Exception) {
            val log = buildJsonObject {
                put("error", "local:readFile:readlock:${ex}")
            }
            analytics.trackEvent(AnalyticsEvent.ParseFailed, null, null,
                payload = log)
            return null
        }

        // The read lock is released before the write lock is re-entered, because a held read lock
        // can't be upgraded; the caller's outer write lock keeps writers out in between.
        try {
            lock.writeLock().lock()
            try {
                f.delete()
            } catch (ex: Exception) {
                val log = buildJsonObject {
                    put("error", "local:readFile:delete:${ex.message}")
                }
                analytics.trackEvent(AnalyticsEvent.ParseFailed, null, null,
                    payload = log)
                return null
            } finally {
                lock.writeLock().unlock()
            }
        } catch (ex: Exception) {
            val log = buildJsonObject {
                put("error", "local:readFile:writelock:${ex}")
            }
            analytics.trackEvent(AnalyticsEvent.ParseFailed, null, null,
                payload = log)
            return null
        }
        return json
    }

    companion object {
        /**
         * Shared by every FileCache instance, so writes and consuming reads exclude each other
         * across instances.
         */
        private val lock = ReentrantReadWriteLock()
    }
}
