package utils

/** The element at index, or null when index is null or outside the list. */
internal fun <T> List<T>.getSafely(index: Int?): T? = index?.let { if (it in indices) get(it) else null }
