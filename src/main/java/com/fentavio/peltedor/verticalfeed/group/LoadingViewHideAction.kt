/*
 * Callback that hides the owning group's loading view when invoked.
 */
package com.fentavio.peltedor.verticalfeed.group

internal class LoadingViewHideAction(private val group: VerticalFeedGroupView) : () -> Unit {

    override fun invoke() {
        group.loadingView.hide()
    }
}
