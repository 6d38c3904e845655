package util

import android.net.Uri

/**
 * Returns the url with an https scheme added when it has none, or null when no host can be read
 * from it.
 */
internal fun String.toValidUrl(): String? {
    val trimmed = trim()
    if (trimmed.isEmpty()) return null
    val withScheme = if (trimmed.contains("://")) trimmed else "https://$trimmed"
    return if (Uri.parse(withScheme).host.isNullOrEmpty()) null else withScheme
}

/**
 * The element at index, or null when index is outside the list.
 */
internal fun <T> List<T>.getSafe(index: Int): T? = if (index in indices) get(index) else null
