/*
 * When invoked, switches horizontal scrolling on in the group view's story pager.
 */
package com.fentavio.peltedor.verticalfeed.group

internal class EnableHorizontalScrollAction(private val view: VerticalFeedGroupView) : Function0<Unit> {
  override fun invoke() = view.storyPagerView.setHorizontalScrollActive(true)
}
