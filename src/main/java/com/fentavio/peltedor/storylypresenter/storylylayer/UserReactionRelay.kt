package com.fentavio.peltedor.storylypresenter.storylylayer

import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData
import jp.InteractionEvent
import no.FiveArgHandler

internal class UserReactionRelay(
    private val layer: PeltedorLayerPresenter
) : FiveArgHandler<AnalyticsEvent, StoryData?, StoryComponent?, InteractionEvent?, ((tag: Any?) -> Unit)?, Unit> {
    override fun invoke(
        event: AnalyticsEvent,
        story: StoryData?,
        component: StoryComponent?,
        interactionEvent: InteractionEvent?,
        callback: ((tag: Any?) -> Unit)?
    ) {
        // Forwards all five arguments unchanged; with no reaction handler on the presenter,
        // nothing runs, including the callback.
        layer.onUserReaction?.invoke(event, story, component, interactionEvent, callback)
    }
}
