/*
 * Records a like analytics event for the group and its currently shown item each time it is
 * invoked.
 */
package com.fentavio.peltedor.verticalfeed.group

import com.fentavio.peltedor.analytics.AnalyticsEvent

internal class LikeAnalyticsAction(private val group: VerticalFeedGroupView) : () -> Unit {

    override fun invoke() {
        group.analyticsTracker.trackEvent(
            AnalyticsEvent.Liked,
            group.peltedorGroupItem,
            group.currentGroupItemData()
        )
    }
}
