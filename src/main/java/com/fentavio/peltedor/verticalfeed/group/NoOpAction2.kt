package com.fentavio.peltedor.verticalfeed.group

/**
 * Empty () -> Unit for places that require a callback but need no action.
 */
internal object NoOpAction2 : () -> Unit {
    override fun invoke() {
        // no operation
    }
}
