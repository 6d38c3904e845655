package com.fentavio.peltedor.data.managers.processing

import kotlinx.serialization.json.JsonBuilder

internal object EnableSetter : (JsonBuilder) -> Unit {
    /**
     * Sets ignoreUnknownKeys on every builder it receives.
     */
    override fun invoke(plus: JsonBuilder) {
        plus.ignoreUnknownKeys = true
    }
}
