package dataprocessing

import com.fentavio.peltedor.data.managers.network.DataSource
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A raw list response; isLocal is true once it is saved to the local cache file.
 */
internal data class CacheEntry(
    val data: String,
    val source: DataSource,
    val metadata: CacheMetadata?,
    val isLocal: Boolean
)

@Serializable
internal data class CacheMetadata(
    @SerialName("etag") val etag: String?,
    @SerialName("expires_at") val expiresAt: Long?,
    @SerialName("cache_key") val cacheKey: String?,
    @SerialName("sdk_version") val sdkVersion: String?
)
