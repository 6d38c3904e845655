/*
 * Forwards each invocation to the recycler view owner's onClosed.
 */
package com.fentavio.peltedor.verticalfeed.group

internal class OnClosedForwarder(
    private val owner: PeltedorGroupRecyclerView
) : () -> Unit {

    override fun invoke() {
        owner.onClosed()
    }
}
