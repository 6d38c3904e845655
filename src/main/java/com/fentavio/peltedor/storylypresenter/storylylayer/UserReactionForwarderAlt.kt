/*
 * Passes a user reaction's five arguments, including the optional completion callback, unchanged
 * to presenter.onUserReaction, which is read at call time. It is wired to color layers; if the
 * handler is null nothing runs and onComplete is not called from here.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData
import interaction.InteractionEvent

internal class UserReactionForwarderAlt(
    private val presenter: PeltedorLayerPresenter
) : (AnalyticsEvent, StoryData?, StoryComponent?, InteractionEvent?, ((Boolean) -> Unit)?) -> Unit {
    override fun invoke(
        analyticsEvent: AnalyticsEvent,
        storyData: StoryData?,
        storyComponent: StoryComponent?,
        interactionEvent: InteractionEvent?,
        onComplete: ((Boolean) -> Unit)?
    ) {
        presenter.onUserReaction?.invoke(
            analyticsEvent, storyData, storyComponent, interactionEvent, onComplete
        )
    }
}
