package com.fentavio.peltedor.analytics

enum class PeltedorEvent {
    StoryGroupOpened,
    StoryGroupClosed,
    StoryViewed,
    StoryCTAClicked,
    StoryInteractiveEvent,
    StoryProductAdded,
    StoryProductRemoved,
    StoryProductUpdated
}
