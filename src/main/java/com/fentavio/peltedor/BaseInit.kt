package com.fentavio.peltedor

import com.fentavio.peltedor.config.STRConfig

/**
 * What a data manager is started with: the token of the story list and the component's config.
 */
open class BaseInit(
    val peltedorId: String,
    open val config: STRConfig
)
