/*
 * Forwards a seek-started notification to the group view when invoked.
 */
package com.fentavio.peltedor.verticalfeed.group

internal class SeekStartedRef(private val receiver: VerticalFeedGroupView) : () -> Unit {

    override fun invoke() {
        receiver.onSeekStarted()
    }
}
