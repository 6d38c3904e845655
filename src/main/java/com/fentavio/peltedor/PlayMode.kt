package com.fentavio.peltedor

enum class PlayMode {
    /** from the given group on, then the following groups */
    Default,
    /** the given group only */
    StoryGroup,
    /** the given story only */
    Story
}
