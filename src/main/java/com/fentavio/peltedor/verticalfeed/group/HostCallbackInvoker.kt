/*
 * Callback that tells the owning group to notify its host.
 */
package com.fentavio.peltedor.verticalfeed.group

internal class HostCallbackInvoker(
    private val group: VerticalFeedGroupView
) : () -> Unit {

    override fun invoke() {
        group.notifyHost()
    }
}
