/*
 * Hides the owner's loading view each time it is invoked.
 */
package com.fentavio.peltedor.verticalfeed.group

internal class LoadingViewHider(
    private val owner: VerticalFeedGroupView
) : () -> Unit {

    override fun invoke() {
        owner.loadingView.hide()
    }
}
