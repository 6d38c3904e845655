/*
 * Uses the same guard as PauseIfStartedRef: it pauses the group view only while its state is
 * Started.
 */
package com.fentavio.peltedor.verticalfeed.group

internal class PauseOnStartedRef(private val receiver: VerticalFeedGroupView) : Function0<Unit> {
  override fun invoke() {
    if (this.receiver.state == VerticalFeedGroupView.State.Started) {
      this.receiver.pause()
    }
  }
}
