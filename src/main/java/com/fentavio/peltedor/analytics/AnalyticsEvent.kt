package com.fentavio.peltedor.analytics

internal enum class AnalyticsEvent {
    ParseFailed,
    LoadCompleted,
    Selected,
    OnScreen,
    NextSwiped,
    PreviousSwiped,
    Dismissed,
    Closed
}
