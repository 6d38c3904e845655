package com.fentavio.peltedor

data class StoryGroup(
    val uniqueId: String,
    val title: String,
    val index: Int,
    val iconUrl: String?,
    val seen: Boolean,
    val pinned: Boolean,
    val stories: List<Story>
)
