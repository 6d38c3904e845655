/*
 * Builds the Json used by PlaceholderResolver, ignoring unknown keys.
 */
package com.fentavio.peltedor.data.managers.processing

import kotlinx.serialization.json.Json

internal object ResolverInitializer : () -> Json {
    override fun invoke(): Json {
        return Json { EnableSetter(this) }
    }
}
