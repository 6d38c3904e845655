/*
 * Forwards overlay visibility changes, shown or hidden, to the group view's handler.
 */
package com.fentavio.peltedor.verticalfeed.group

internal class OverlayVisibilityRef(private val receiver: VerticalFeedGroupView) : Function1<Boolean, Unit> {
  override fun invoke(p1: Boolean) = this.receiver.onOverlayVisibilityChange(p1)
}
