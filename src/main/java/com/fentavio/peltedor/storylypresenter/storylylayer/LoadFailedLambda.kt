/*
 * Sets the presenter's state to LoadFailed first, then calls onLayerLoadFail only if one is set.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

internal class LoadFailedLambda internal constructor(private val presenter: PeltedorLayerPresenter) :
    Function0<Unit> {
    override operator fun invoke() {
        presenter.currentState = PeltedorLayerPresenter.LayerState.LoadFailed
        presenter.onLayerLoadFail?.invoke()
    }
}
