/*
 * Forwards each user reaction, analytics event first, unchanged to the container's onUserReaction
 * callback, using the imported InteractionEvent type.
 */
package com.fentavio.peltedor.verticalfeed.layer

import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData
import jp.InteractionEvent

internal class UserReactionDispatcher(private val verticalFeedLayer: LayerContainer) : (AnalyticsEvent, StoryData?, StoryComponent?, InteractionEvent?, Function1<*, *>?) -> Unit {
    override fun invoke(
        p1: AnalyticsEvent,
        p2: StoryData?,
        p3: StoryComponent?,
        p4: InteractionEvent?,
        p5: Function1<*, *>?
    ) {
        // All five arguments keep their order; only the event is non-null, and nothing is sent
        // while onUserReaction is null.
        verticalFeedLayer.onUserReaction?.invoke(p1, p2, p3, p4, p5)
    }
}
