package com.fentavio.peltedor.data.managers.processing

import com.fentavio.peltedor.BaseInit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import model.StorylyGroupItems

/**
 * Reads a list response after putting the host's user data in place of its @{name} placeholders;
 * null when that text does not parse.
 */
internal class PeltedorDataParser {
    private val json = Json { ignoreUnknownKeys = true }
    private val placeholderRegex = "@\\{(.+?)\\}".toRegex()

    fun parse(init: BaseInit, data: String): StorylyGroupItems? {
        val userData = init.config.userData
        val text = if (userData.isEmpty()) data else placeholderRegex.replace(data) {
            userData[it.groupValues[1]]?.let { v -> escapeJsonString(v.toString()) } ?: it.value
        }
        return try {
            json.decodeFromString(StorylyGroupItems, text)
        } catch (e: Exception) {
            null
        }
    }
}

// Escapes as a JSON string does (quotes, backslashes, line breaks and other control chars),
// without the surrounding quotes.
internal fun escapeJsonString(value: String): String =
    JsonPrimitive(value).toString().let { it.substring(1, it.length - 1) }
