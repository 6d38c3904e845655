/*
 * Switches the group view to the story at the given index. It clears the current story, stores the
 * index, then sets up the story.
 */
package com.fentavio.peltedor.verticalfeed.group

internal class ProgressChangeHandler(private val view: VerticalFeedGroupView) : Function1<Int, Unit> {
  override fun invoke(p1: Int) {
    view.clearStory()
    view.setStoryIndex(p1)
    view.setupStory()
  }
}
