/*
 * Adapts the presenter's optional user-reaction handler to the five-argument handler interface and
 * passes every argument through unchanged.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData
import jp.InteractionEvent
import no.FiveArgHandler

internal class UserReactionForwarder3(
    private val layer: PeltedorLayerPresenter
) : FiveArgHandler<AnalyticsEvent, StoryData?, StoryComponent?, InteractionEvent?, ((tag: Any?) -> Unit)?, Unit> {
    override fun invoke(
        event: AnalyticsEvent,
        story: StoryData?,
        component: StoryComponent?,
        interactionEvent: InteractionEvent?,
        callback: ((tag: Any?) -> Unit)?
    ) {
        // The handler is read on each call. If it is null, the reaction is dropped, and this class
        // never calls the callback itself.
        layer.onUserReaction?.invoke(event, story, component, interactionEvent, callback)
    }
}
