/*
 * Wraps the group view's onClick as a no-argument callback object.
 */
package com.fentavio.peltedor.verticalfeed.group

internal class OnClickRef(private val receiver: VerticalFeedGroupView) : Function0<Unit> {
  override fun invoke() = receiver.onClick()
}
