/*
 * Calls showLayer on the presenter again with the StoryLayerOverlay captured at construction.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

internal class ReloadLayerLambda internal constructor(
    private val `this`: PeltedorLayerPresenter, private val `$layerItem`: StoryLayerOverlay
) : Function0<Unit> {
    override operator fun invoke() {
        `this`.showLayer(`$layerItem`)
    }
}
