/*
 * Forwards each seek progress value, which may be null, to the group view.
 */
package com.fentavio.peltedor.verticalfeed.group

internal class SeekProgressRef(private val receiver: VerticalFeedGroupView) : (Long?) -> Unit {

    override fun invoke(p1: Long?) {
        receiver.onSeekProgressChanged(p1)
    }
}
