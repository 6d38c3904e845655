/*
 * Forwards each invocation to the owner group view's onDismissed.
 */
package com.fentavio.peltedor.verticalfeed.group

internal class DismissForwarder(
    private val owner: VerticalFeedGroupView
) : () -> Unit {

    override fun invoke() {
        owner.onDismissed()
    }
}
