/*
 * Forwards a seek-ended notification to the group view.
 */
package com.fentavio.peltedor.verticalfeed.group

internal class SeekEndedRef(private val receiver: VerticalFeedGroupView) : () -> Unit {

    override fun invoke() {
        receiver.onSeekEnded()
    }
}
