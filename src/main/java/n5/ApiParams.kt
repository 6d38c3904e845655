package n5

import android.content.Context
import android.os.Build
import com.fentavio.peltedor.config.STRConfig
import java.util.Locale
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The body of a list request. It is a JsonObject, so its toString() is the JSON text that is
 * sent.
 */
internal fun buildApiParams(context: Context, config: STRConfig, abTestSets: Map<String, String>): Map<String, Any> =
    buildJsonObject {
        put("app_id", context.packageName)
        put("platform", "android")
        put("os_version", Build.VERSION.RELEASE)
        put("sdk_version", "4.19.3")
        put("locale", Locale.getDefault().toLanguageTag())
        put("test_mode", config.isTestMode)
        config.customParameter?.let { put("custom_parameter", it) }
        config.labels?.let { labels -> putJsonArray("labels") { labels.forEach { add(JsonPrimitive(it)) } } }
        putJsonObject("ab_sets") { abTestSets.forEach { (key, value) -> put(key, value) } }
    }
