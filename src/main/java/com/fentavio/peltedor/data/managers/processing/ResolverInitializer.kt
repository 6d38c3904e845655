package com.fentavio.peltedor.data.managers.processing

import jp.a_2
import jp.b

/**
 * Builds the service PlaceholderResolver creates lazily and uses to parse pages.
 */
internal object ResolverInitializer : () -> a_2 {
    override fun invoke(): a_2 {
        return b { EnableSetter(this) }
    }
}
