/*
 * Adapts the group view's controls-visibility toggle into a no-argument callback object.
 */
package com.fentavio.peltedor.verticalfeed.group

internal class ControlsVisibilityRef(private val receiver: VerticalFeedGroupView) : Function0<Unit> {
  override fun invoke() = this.receiver.onControlsVisibilityToggle()
}
