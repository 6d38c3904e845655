package com.fentavio.peltedor.verticalfeed.group

/**
 * Stops the recycler view and its parents from intercepting the current touch gesture.
 */
internal class DisallowInterceptAction(
    private val owner: PeltedorGroupRecyclerView
) : () -> Unit {

    override fun invoke() {
        owner.requestDisallowInterceptTouchEvent(true)
    }
}
