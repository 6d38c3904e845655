/*
 * Passes a user reaction, made of an analytics event plus optional story data, component,
 * interaction event and reply callback, to the presenter's onUserReaction.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData
import interaction.InteractionEvent

internal class UserReactionLambda internal constructor(
    private val presenter: PeltedorLayerPresenter
) : Function5<AnalyticsEvent, StoryData?, StoryComponent?, InteractionEvent?, Function1<Any?, Unit>?, Unit> {
    override operator fun invoke(
        event: AnalyticsEvent,
        storyData: StoryData?,
        storyComponent: StoryComponent?,
        interactionEvent: InteractionEvent?,
        interactionCallback: Function1<Any?, Unit>?
    ) {
        // onUserReaction is read at each call, so a handler set or cleared later takes effect;
        // when none is set, nothing happens and interactionCallback is not invoked here.
        presenter.onUserReaction?.invoke(
            event, storyData, storyComponent, interactionEvent, interactionCallback
        )
    }
}
