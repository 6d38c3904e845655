package jsonutils

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Each gives null when the element is of another kind (JsonNull counts as a primitive).
internal fun JsonElement.toJsonObject(): JsonObject? = this as? JsonObject

internal fun JsonElement.toJsonArray(): JsonArray? = this as? JsonArray

internal fun JsonElement.toJsonPrimitive(): JsonPrimitive? = this as? JsonPrimitive
