/*
 * When invoked, refreshes the view's reels list, and does nothing while that list is null.
 */
package com.fentavio.peltedor.verticalfeed.core

internal class ReelsListRefresher(
    private val view: STRVerticalFeedView
) : () -> Unit {

    override fun invoke() {
        view._reelsListRecyclerView?.refresh()
    }
}
