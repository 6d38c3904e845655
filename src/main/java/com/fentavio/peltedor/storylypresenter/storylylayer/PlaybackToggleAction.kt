/*
 * Calls togglePlayback(false) on the presenter and returns whatever that call returns.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

internal class PlaybackToggleAction(
    private val presenter: PeltedorLayerPresenter
) : Function0<Any> {

    override fun invoke(): Any {
        return presenter.togglePlayback(false)
    }
}
