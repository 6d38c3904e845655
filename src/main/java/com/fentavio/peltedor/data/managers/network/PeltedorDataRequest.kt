/*
 * Builds the POST request for peltedor data: the URL comes from config with "{token}" replaced by
 * the peltedor id, the body comes from stored A/B sets, and the headers carry the id and any
 * cached ETag. A config-derived cache key decides whether a cached entry may be reused.
 * PeltedorNetworkManager calls getValidCache first, and calls buildParams and buildHeaders only
 * when it actually sends the request.
 */
package com.fentavio.peltedor.data.managers.network

import android.content.Context
import com.android.volley.Request
import com.fentavio.peltedor.BaseInit
import com.fentavio.peltedor.data.managers.processing.DataSource2
import com.fentavio.peltedor.util.toBase64
import com.fentavio.peltedor.util.toMD5
import n5.ApiRequest
import n5.buildApiParams
import com.fentavio.peltedor.data.managers.storage.LocalStorage
import dataprocessing.CacheEntry

internal class PeltedorDataRequest(
    context: Context,
    init: BaseInit,
    cachedEntry: CacheEntry?
) : ApiRequest(
    context = context,
    init = init,
    method = Request.Method.POST,
    url = init.config.network.listUrl.replace("{token}", init.peltedorId),
    type = DataSource2.PeltedorData,
    cachedEntry = cachedEntry
) {

    private val abTestSets: LocalStorage by lazy {
        LocalStorage(context, "stryly-ab-sets")
    }

    /**
     * Computed once at construction, so a later change to labels or customParameter does not
     * affect this request; for example, labels ["a","b"] with customParameter "x" hash the text
     * "[a, b]x".
     */
    private val cacheKey: String =
        init.let {
            (it.config.labels?.toList()?.toString() ?: "") + (it.config.customParameter ?: "")
        }.toMD5().toBase64()

    override fun buildParams(): Map<String, Any> {
        // Stored A/B sets have the form "key-value/key-value/..."
        val abSets = (abTestSets.get(init.peltedorId) as? String)?.split("/")
        val abSetsMap = mutableMapOf<String, String>()
        abSets?.forEach {
            val splitKeyValue = it.split("-")
            if (splitKeyValue.size == 2) abSetsMap[splitKeyValue[0]] = splitKeyValue[1]
        }

        return buildApiParams(context, init.config, abTestSets = abSetsMap)
    }

    override fun getCacheKey(): String {
        return cacheKey
    }

    override fun buildHeaders(): Map<String, String> {
        return mapOf(
            "Authorization" to init.peltedorId,
            "If-None-Match" to (cachedEntry?.metadata?.etag ?: "")
        )
    }

    override fun getValidCache(): CacheEntry? {
        // Test mode always forces a network request.
        if (init.config.isTestMode) return null

        cachedEntry?.metadata?.let { localCache ->
            if (System.currentTimeMillis() < (localCache.expiresAt
                    ?: 0L) && cacheKey == localCache.cacheKey
            ) return cachedEntry
        }
        return null
    }

}
