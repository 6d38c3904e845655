/*
 * Sends ApiRequests through a Volley queue and reports outcomes only through the onResult and
 * onError callbacks, which must be set before a request is made or the outcome is dropped.
 * fetchData first asks the request for a valid cache and, on a hit, reports it as a Cache result
 * without any network call. On a miss it builds a JSON request whose body and headers come from
 * the ApiRequest. A 304 answer reuses the cached data, while any other success uses the response
 * body, and both get fresh cache metadata. Network callbacks run in coroutines on the given
 * dispatcher, whereas the cache-hit path calls onResult on the caller's thread.
 */
package com.fentavio.peltedor.data.managers.network

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import com.fentavio.peltedor.log.PeltedorLogger
import java.net.HttpURLConnection
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import n5.ApiJsonRequest
import n5.ApiRequest
import n5.ApiResponse
import n5.NetworkResult
import dataprocessing.CacheEntry
import dataprocessing.CacheMetadata

internal class PeltedorNetworkManager(
    context: Context,
    private val dispatcher: CoroutineDispatcher
) {

    internal var onError: ((String) -> Unit)? = null
    internal var onResult: ((NetworkResult) -> Unit)? = null

    /**
     * One queue per manager instance, created from the given context.
     */
    private val requestQueue = Volley.newRequestQueue(context)

    internal fun fetchData(request: ApiRequest) {
        request.getValidCache()?.let {
            PeltedorLogger.log("Network cache is still valid, will use local data")

            // Keeps the cached data, metadata and isLocal flag, changing only the source to Cache.
            val newEntry = CacheEntry(
                data = it.data,
                source = DataSource.Cache,
                metadata = it.metadata,
                isLocal = it.isLocal
            )
            onResult?.invoke(
                NetworkResult(
                    type = request.type,
                    entry = newEntry
                )
            )
            return
        }

        PeltedorLogger.log("Network cache is not valid, will send a network request...")

        val jsonRequest = object : ApiJsonRequest(
            request.method,
            request.url,
            null,
            Response.Listener<ApiResponse> { response ->
                CoroutineScope(dispatcher).launch {
                    PeltedorLogger.log("Network response is ready with code: ${response.statusCode}")

                    // A 304 answer means the locally cached data is still current
                    val (responseBody, dataSource, isStale) =
                        if (response.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                            // A 304 is only usable with a cached body; without one, onError fires
                            // and onResult is never called for this request.
                            val cachedEntry = request.cachedEntry
                            cachedEntry?.data?.let { cachedData ->
                                Triple(cachedData, DataSource.ETag, cachedEntry.isLocal)
                            } ?: run {
                                onError?.invoke("API data load failed: Local cache not found: ${response.statusCode}}")
                                return@launch
                            }
                        } else {
                            Triple(response.body, DataSource.Network, false)
                        }

                    // Expiry restarts from now: with no ttl, a response at time T expires at T +
                    // 180000 ms, which is three minutes.
                    val cacheMetadata = CacheMetadata(
                        etag = response.headers?.get("Etag"),
                        expiresAt = System.currentTimeMillis() + (response.ttl ?: 180000L),
                        cacheKey = request.getCacheKey(),
                        sdkVersion = "4.19.3"
                    )

                    val cacheEntry = CacheEntry(
                        data = responseBody ?: "",
                        source = dataSource,
                        metadata = cacheMetadata,
                        isLocal = isStale
                    )

                    onResult?.invoke(
                        NetworkResult(
                            type = request.type,
                            entry = cacheEntry
                        )
                    )
                }
            },
            Response.ErrorListener {
                CoroutineScope(dispatcher).launch {
                    // Any request other than PeltedorDataRequest is labeled "product fallback".
                    val processType = if (request is PeltedorDataRequest) "peltedor data" else "product fallback"
                    onError?.invoke("API data load failed for $processType: $it:${it.networkResponse?.statusCode}")
                }
            }
        ) {

            override fun getBody(): ByteArray {
                // The body is the string form of the params map, encoded as UTF-8.
                return request.buildParams().toString().toByteArray(Charsets.UTF_8)
            }

            override fun getHeaders(): MutableMap<String, String> {
                val defaultHeaders = mutableMapOf<String, String>()
                defaultHeaders["Content-Type"] = "application/json"
                defaultHeaders["Accept"] = "application/json"
                // Added after the defaults, so request headers with the same name override them.
                defaultHeaders.putAll(request.buildHeaders())
                return defaultHeaders
            }
        }.apply {
            // 10000 ms timeout, one retry, backoff multiplier 1.0.
            setRetryPolicy(DefaultRetryPolicy(10000, 1, 1.0f))
            setShouldCache(true)
            // Server errors are retried, but connection errors are not.
            setShouldRetryServerErrors(true)
            setShouldRetryConnectionErrors(false)
        }

        requestQueue.add(jsonRequest)
    }

    internal fun requestData(request: ApiRequest) {
        // Only PeltedorDataRequest is logged as peltedor data; every other ApiRequest is logged as
        // product fallback.
        val processType = if (request is PeltedorDataRequest) "peltedor data" else "product fallback"
        PeltedorLogger.log("Starting network request for $processType...")
        fetchData(request)
    }
}
