package com.fentavio.peltedor

enum class StoryGroupType(internal val apiName: String) {
    Default("default"),
    Ad("ad"),
    AUTOMATED_SHOPPABLE("automated_shoppable");

    internal companion object {
        fun from(apiName: String?): StoryGroupType = entries.firstOrNull { it.apiName == apiName } ?: Default
    }
}
