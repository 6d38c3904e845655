/*
 * Receives a layer's analytics event and always passes it to the tracker, together with the view's
 * current group and story items. It then tells the view about the interaction.
 */
package com.fentavio.peltedor.verticalfeed.group

import com.fentavio.peltedor.StoryComponent
import com.fentavio.peltedor.analytics.AnalyticsEvent
import com.fentavio.peltedor.data.StoryData
import payload.InteractionEvent

internal class StoryLayerInteractionHandler(private val view: VerticalFeedGroupView) : Function5<AnalyticsEvent, StoryData?, StoryComponent?, InteractionEvent?, Function1<Any, Unit>?, Unit> {
  override fun invoke(
    p1: AnalyticsEvent,
    p2: StoryData?,
    p3: StoryComponent?,
    p4: InteractionEvent?,
    p5: Function1<Any, Unit>?
  ) {
    view.peltedorTracker.trackEvent(
      p1,
      view.peltedorGroupItem,
      view.currentStoryItem,
      p2,
      p3,
      p4,
      p5
    )
    val storyGroup = view.peltedorGroupItem?.toStoryGroup()
    val story = view.currentStoryItem?.toStory()

    // The view is notified only when a group, a current story and a component are all present.
    // Tracking above still happens when any of them is null.
    if (storyGroup != null && story != null && p3 != null) {
      view.onStoryLayerInteraction(storyGroup, story, p3)
      view.handleLayerInteraction()
    }
  }
}
