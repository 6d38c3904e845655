package com.fentavio.peltedor.data.managers.network

internal typealias DataSource = com.fentavio.peltedor.PeltedorDataSource
