package com.fentavio.peltedor.data.managers.processing

import jp.a_2
import jp.b

/**
 * Builds the service FileCache creates lazily on first access.
 */
internal object CacheServiceInitializer : () -> a_2 {
    override fun invoke(): a_2 {
        return b { CacheJsonConfigurator(this) }
    }
}
