package com.fentavio.peltedor

import com.fentavio.peltedor.config.PeltedorConfig

class PeltedorInit @JvmOverloads constructor(
    peltedorId: String,
    override val config: PeltedorConfig = PeltedorConfig.Builder().build()
) : BaseInit(peltedorId, config)
