package n5

import android.content.Context
import com.fentavio.peltedor.BaseInit
import com.fentavio.peltedor.data.managers.processing.DataSource2
import dataprocessing.CacheEntry

/**
 * A request of the component to one of its services; cachedEntry is the last response, if any.
 */
internal abstract class ApiRequest(
    val context: Context,
    val init: BaseInit,
    val method: Int,
    val url: String,
    val type: DataSource2,
    val cachedEntry: CacheEntry?
) {
    abstract fun buildParams(): Map<String, Any>

    abstract fun getCacheKey(): String

    abstract fun buildHeaders(): Map<String, String>

    /** The cached entry when it may answer the request without the network; null otherwise. */
    abstract fun getValidCache(): CacheEntry?
}

/** The outcome of a request: what was asked and the response it got. */
internal class NetworkResult(
    val type: DataSource2,
    val entry: CacheEntry
)
