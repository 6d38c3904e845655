/*
 * Adapts the untyped five-argument handler to the layer's onUserReaction listener by casting each
 * argument to its expected type.
 */
package com.fentavio.peltedor.verticalfeed.layer

import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData
import jp.InteractionEvent
import no.FiveArgHandler

internal class UserReactionForwarder(
    private val layer: LayerContainer
) : FiveArgHandler {
    override fun invoke(
        analyticsEvent: Any?,
        storyData: Any?,
        storyComponent: Any?,
        interactionEvent: Any?,
        callback: Any?
    ) {

        // Arguments are evaluated only when the listener is set; in that case a null
        // analyticsEvent throws, while the other four may be null.
        layer.onUserReaction?.invoke(
            analyticsEvent as AnalyticsEvent,
            storyData as StoryData?,
            storyComponent as StoryComponent?,
            interactionEvent as InteractionEvent?,
            callback as ((Any?) -> Unit)?
        )
    }
}
