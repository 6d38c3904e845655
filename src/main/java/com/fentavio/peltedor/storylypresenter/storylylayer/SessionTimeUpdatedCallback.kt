/*
 * Passes each session time value to the presenter's onSessionTimeUpdated handler, if one is set.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

internal class SessionTimeUpdatedCallback(
    private val presenter: PeltedorLayerPresenter
) : Function1<Long, Unit> {

    override fun invoke(p1: Long) {
        presenter.onSessionTimeUpdated?.invoke(p1)
    }
}
