/*
 * Forwards buffer start to the presenter's onBufferStart handler, if one is set.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

internal class BufferStartCallback(
    private val presenter: PeltedorLayerPresenter
) : Function0<Unit> {

    override fun invoke() {
        presenter.onBufferStart?.invoke()
    }
}
