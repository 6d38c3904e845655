/*
 * Adapts the container's optional reaction property to FiveArgHandler, passing all five arguments
 * through unchanged.
 */
package com.fentavio.peltedor.verticalfeed.layer

import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData
import handler.FiveArgHandler
import interaction.InteractionEvent

// Forwards a user reaction to the container's listener, if one is set
internal class UserReactionInvoker(
    private val host: LayerContainer
) : FiveArgHandler<AnalyticsEvent, StoryData, StoryComponent, InteractionEvent, (kotlin.Pair<*, *>) -> Unit> {
    override fun invoke(
        event: AnalyticsEvent,
        storyData: StoryData,
        component: StoryComponent,
        interactionEvent: InteractionEvent,
        callback: (kotlin.Pair<*, *>) -> Unit,
    ) {
        // The property is read on each call, so reassigning it on the host takes effect; while it
        // is null nothing runs and the callback is dropped.
        host.onUserReaction?.invoke(event, storyData, component, interactionEvent, callback)
    }
}
