package com.fentavio.peltedor.config

import com.fentavio.peltedor.PeltedorLayoutDirection

/**
 * The settings every kind of story view shares.
 */
open class STRConfig(
    val customParameter: String?,
    val labels: Set<String>?,
    val isTestMode: Boolean,
    val layoutDirection: PeltedorLayoutDirection,
    internal val network: PeltedorNetworkConfig,
    internal val userData: Map<String, String>,
    internal val product: PeltedorProductConfig
)
