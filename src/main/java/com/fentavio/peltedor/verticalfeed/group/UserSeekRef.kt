/*
 * Forwards the Long value of a user seek to the group view's onUserSeek.
 */
package com.fentavio.peltedor.verticalfeed.group

internal class UserSeekRef(private val receiver: VerticalFeedGroupView) : Function1<Long, Unit> {
  override fun invoke(p1: Long) = this.receiver.onUserSeek(p1)
}
