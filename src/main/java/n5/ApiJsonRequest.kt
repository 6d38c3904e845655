package n5

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

/**
 * A response as the component reads it; ttl is the max-age of Cache-Control in ms, null without
 * one.
 */
internal class ApiResponse(
    val statusCode: Int,
    val headers: Map<String, String>?,
    val body: String?,
    val ttl: Long?
)

/**
 * A Volley request that hands over status, headers and body as they came, 304 included.
 */
internal open class ApiJsonRequest(
    method: Int,
    url: String,
    private val requestBody: String?,
    private val listener: Response.Listener<ApiResponse>,
    errorListener: Response.ErrorListener
) : Request<ApiResponse>(method, url, errorListener) {

    override fun getBody(): ByteArray? = requestBody?.toByteArray(Charsets.UTF_8)

    override fun getBodyContentType(): String = "application/json; charset=utf-8"

    override fun parseNetworkResponse(response: NetworkResponse): Response<ApiResponse> {
        val body = response.data?.let { String(it, charset(HttpHeaderParser.parseCharset(response.headers, "UTF-8"))) }
        val maxAge = response.headers?.get("Cache-Control")?.split(",")
            ?.map { it.trim() }
            ?.firstOrNull { it.startsWith("max-age=") }
            ?.removePrefix("max-age=")?.toLongOrNull()
        return Response.success(
            ApiResponse(response.statusCode, response.headers, body, maxAge?.let { it * 1000 }),
            HttpHeaderParser.parseCacheHeaders(response)
        )
    }

    override fun deliverResponse(response: ApiResponse) {
        listener.onResponse(response)
    }
}
