/*
 * Sets up Json decoding to skip keys that the target classes do not declare.
 */
package com.fentavio.peltedor.data.managers.ad

import kotlinx.serialization.json.JsonBuilder

internal object AdOptionsInitializer: (JsonBuilder) -> Unit {
    override fun invoke(options: JsonBuilder) {
        options.ignoreUnknownKeys = true
    }
}
