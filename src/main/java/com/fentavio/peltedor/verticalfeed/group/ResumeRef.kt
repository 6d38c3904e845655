/*
 * A callback object that calls resume on the group view each time.
 */
package com.fentavio.peltedor.verticalfeed.group

internal class ResumeRef(private val receiver: VerticalFeedGroupView) : Function0<Unit> {
  override fun invoke() = receiver.resume()
}
