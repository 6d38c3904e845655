/*
 * Forwards a quiz layer's user reaction to the container's onUserReaction callback, with all five
 * arguments unchanged, including the nullable ones. If that callback is null, the reaction is
 * dropped.
 */
package com.fentavio.peltedor.verticalfeed.layer

import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData
import event.InteractionEvent
import handler.FiveArgHandler

internal class UserReactionBridge(
    private val feed: LayerContainer,
) : FiveArgHandler<AnalyticsEvent, StoryData?, StoryComponent?, InteractionEvent?, ((Any?) -> Unit)?> {

    override fun invoke(event: AnalyticsEvent, data: StoryData?, component: StoryComponent?, payload: InteractionEvent?, callback: ((Any?) -> Unit)?) {
        feed.onUserReaction?.invoke(event, data, component, payload, callback)
    }
}
