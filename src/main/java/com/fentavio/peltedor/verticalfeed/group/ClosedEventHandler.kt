/*
 * Sends a Closed analytics event for the owner's current group item and index, then calls the
 * owner's onClosed.
 */
package com.fentavio.peltedor.verticalfeed.group

import com.fentavio.peltedor.analytics.AnalyticsEvent

internal class ClosedEventHandler(
    private val owner: VerticalFeedGroupView
) : () -> Unit {

    override fun invoke() {
        owner.peltedorTracker.send(
            AnalyticsEvent.Closed,
            owner.peltedorGroupItem,
            owner.currentIndexDelegate,
        )
        owner.onClosed()
    }
}
