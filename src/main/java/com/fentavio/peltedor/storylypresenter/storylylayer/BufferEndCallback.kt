/*
 * Forwards buffer end to the presenter's onBufferEnd handler, if one is set.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

internal class BufferEndCallback(
    private val presenter: PeltedorLayerPresenter
) : Function0<Unit> {

    override fun invoke() {
        presenter.onBufferEnd?.invoke()
    }
}
