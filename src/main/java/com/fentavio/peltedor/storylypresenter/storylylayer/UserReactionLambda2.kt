/*
 * Adapts a five-argument handler to the presenter's onUserReaction listener, passing the analytics
 * event, story, component, interaction event and callback through in the same order.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData
import jp.InteractionEvent
import no.FiveArgHandler

internal class UserReactionLambda2(
    private val owner: PeltedorLayerPresenter
) : FiveArgHandler<AnalyticsEvent, StoryData, StoryComponent, InteractionEvent, (Any?) -> Unit, Unit> {
    override fun invoke(
        analyticsEvent: AnalyticsEvent,
        storyData: StoryData,
        peltedorComponent: StoryComponent,
        interactionEvent: InteractionEvent,
        callback: (Any?) -> Unit
    ) {
        // When onUserReaction is null nothing runs, so the callback is not invoked here.
        owner.onUserReaction?.invoke(
            analyticsEvent,
            storyData,
            peltedorComponent,
            interactionEvent,
            callback
        )
    }
}
