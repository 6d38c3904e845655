/*
 * Supplies a Json instance that ignores unknown keys when decoding.
 */
package com.fentavio.peltedor.data.managers.processing

import kotlinx.serialization.json.Json

internal object CacheServiceInitializer : () -> Json {
    override fun invoke(): Json {
        return Json { EnableSetter(this) }
    }
}
