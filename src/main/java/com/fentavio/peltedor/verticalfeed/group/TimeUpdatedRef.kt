/*
 * Forwards both time values from each update, unchanged, to the group view.
 */
package com.fentavio.peltedor.verticalfeed.group

internal class TimeUpdatedRef(private val receiver: VerticalFeedGroupView) :
    (Long, Long) -> Unit {

    override fun invoke(p1: Long, p2: Long) {
        receiver.onTimeUpdated(p1, p2)
    }
}
