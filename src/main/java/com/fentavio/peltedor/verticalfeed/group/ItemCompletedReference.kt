/*
 * Forwards each invocation to the receiver's onItemCompleted.
 */
package com.fentavio.peltedor.verticalfeed.group

internal class ItemCompletedReference(private val receiver: VerticalFeedGroupView) : () -> Unit {
    override fun invoke() {
        receiver.onItemCompleted()
    }
}
