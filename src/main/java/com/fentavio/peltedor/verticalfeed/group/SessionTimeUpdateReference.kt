/*
 * Forwards each session time update, including null, to the receiver's onItemSessionTimeUpdated.
 */
package com.fentavio.peltedor.verticalfeed.group

internal class SessionTimeUpdateReference(private val receiver: VerticalFeedGroupView) : (Long?) -> Unit {

    override fun invoke(sessionTime: Long?) {
        receiver.onItemSessionTimeUpdated(sessionTime)
    }
}
