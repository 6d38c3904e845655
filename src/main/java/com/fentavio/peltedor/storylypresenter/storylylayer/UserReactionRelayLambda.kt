/*
 * Relays a user reaction, made of an analytics event with optional story data, component,
 * interaction event and reply callback, in the same order to the presenter's onUserReaction.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData
import interaction.InteractionEvent

internal class UserReactionRelayLambda internal constructor(
    private val presenter: PeltedorLayerPresenter
) : Function5<AnalyticsEvent, StoryData?, StoryComponent?, InteractionEvent?, Function1<Any?, Unit>?, Unit> {
    override operator fun invoke(
        event: AnalyticsEvent,
        storyData: StoryData?,
        storyComponent: StoryComponent?,
        interactionEvent: InteractionEvent?,
        interactionCallback: Function1<Any?, Unit>?
    ) {
        // The handler is looked up at each call, so one set or cleared after construction takes
        // effect; when it is null, the reaction is dropped and interactionCallback is not invoked
        // here.
        presenter.onUserReaction?.invoke(
            event,
            storyData,
            storyComponent,
            interactionEvent,
            interactionCallback
        )
    }
}
