/*
 * Forwards to the group view's onTimeCompleted as a no-argument callback.
 */
package com.fentavio.peltedor.verticalfeed.group

internal class TimeCompletedRef(private val receiver: VerticalFeedGroupView) : Function0<Unit> {
  override fun invoke() = this.receiver.onTimeCompleted()
}
