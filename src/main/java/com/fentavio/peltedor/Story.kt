package com.fentavio.peltedor

data class Story(
    val uniqueId: String,
    val index: Int,
    val title: String,
    val seen: Boolean,
    val actionUrl: String?
)
