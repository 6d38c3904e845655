/*
 * Pauses the group view unconditionally, whatever its current state.
 */
package com.fentavio.peltedor.verticalfeed.group

internal class PauseRef(private val receiver: VerticalFeedGroupView) : Function0<Unit> {
  override fun invoke() = receiver.pause()
}
