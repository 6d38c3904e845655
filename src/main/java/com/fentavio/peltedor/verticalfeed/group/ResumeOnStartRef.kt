/*
 * A no-argument callback that resumes the group view, regardless of its state.
 */
package com.fentavio.peltedor.verticalfeed.group

internal class ResumeOnStartRef(private val receiver: VerticalFeedGroupView) : Function0<Unit> {
  override fun invoke() = receiver.resume()
}
