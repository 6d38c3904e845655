/*
 * A shared Boolean consumer that ignores every value it receives.
 */
package com.fentavio.peltedor.verticalfeed.group

internal object NoOpBooleanConsumer : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // no operation
    }
}
