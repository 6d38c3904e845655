package com.fentavio.peltedor

/**
 * Where the story groups given to PeltedorListener.peltedorLoaded came from.
 */
enum class PeltedorDataSource(val value: String) {
    /** the file saved on the device by an earlier run */
    Local("local"),
    /** the last response, still within its time to live */
    Cache("cache"),
    /** a new response of the list service */
    Network("network"),
    /** the list service answered 304: the last response is still current */
    ETag("etag")
}
