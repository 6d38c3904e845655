/*
 * Notifies the presenter's onUserReaction of a reaction by passing along the event, story,
 * component, interaction event and optional result callback as received.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData
import events.InteractionEvent
import callbacks.FiveArgHandler

internal class UserReactionNotifier(val presenter: PeltedorLayerPresenter) :
    FiveArgHandler<AnalyticsEvent, StoryData?, StoryComponent?, InteractionEvent?, ((Any?) -> Unit)?, Unit> {
    override fun invoke(
        event: AnalyticsEvent,
        story: StoryData?,
        component: StoryComponent?,
        componentEvent: InteractionEvent?,
        callback: ((Any?) -> Unit)?
    ) {
        // A null onUserReaction makes this a no-op, so the callback passed in is not run by this
        // code.
        presenter.onUserReaction?.invoke(event, story, component, componentEvent, callback)
    }
}
