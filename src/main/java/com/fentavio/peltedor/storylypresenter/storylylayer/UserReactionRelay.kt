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
        segue: StoryData?,
        item: StoryComponent?,
        contentType: InteractionEvent?,
        sourceSegue: ((tag: Any?) -> Unit)?
    ) {
        // Forwards all five arguments unchanged; with no reaction handler on the presenter,
        // nothing runs, including sourceSegue.
        layer.onUserReaction?.invoke(event, segue, item, contentType, sourceSegue)
    }
}
