/*
 * Picks the selected group item. If there is one, it sends a Dismissed analytics event for that
 * item and its index, then calls the owner's onDismissed.
 */
package com.fentavio.peltedor.verticalfeed.group

import com.fentavio.peltedor.analytics.AnalyticsEvent
import lists.GroupItemSelector

internal class DismissedHandler(
    private val owner: PeltedorGroupRecyclerView
) : () -> Unit {

    override fun invoke() {
        val item = GroupItemSelector.select(
            owner.peltedorGroupItems,
            owner.selectedPeltedorGroupIndex
        )
        // When no item is selected, nothing happens, and onDismissed is not called either.
        if (item != null) {
            owner.peltedorTracker.send(
                AnalyticsEvent.Dismissed,
                item,
                item.index,
            )
            owner.onDismissed()
        }
    }
}
