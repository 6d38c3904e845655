/*
 * Callback that asks the owning group to refresh its view.
 */
package com.fentavio.peltedor.verticalfeed.group

internal class HostRefreshAction(
    private val group: VerticalFeedGroupView
) : () -> Unit {

    override fun invoke() {
        group.refreshGroupView()
    }
}
