/*
 * Passes a user reaction's analytics event and four optional arguments, in order, to the
 * container's onUserReaction.
 */
package com.fentavio.peltedor.verticalfeed.layer

import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData

internal class UserReactionForwarder3(private val verticalFeedLayer: LayerContainer) : (AnalyticsEvent, StoryData?, StoryComponent?, jp.InteractionEvent?, Function1<*, *>?) -> Unit {
    override fun invoke(
        p1: AnalyticsEvent,
        p2: StoryData?,
        p3: StoryComponent?,
        p4: jp.InteractionEvent?,
        p5: Function1<*, *>?
    ) {
        // Null arguments go through as given, and a missing onUserReaction means the reaction is
        // ignored.
        verticalFeedLayer.onUserReaction?.invoke(p1, p2, p3, p4, p5)
    }
}
