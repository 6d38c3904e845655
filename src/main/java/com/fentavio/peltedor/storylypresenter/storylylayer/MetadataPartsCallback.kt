/*
 * Passes the list of Int/Float pairs unchanged to the presenter's metadata handler, when one is
 * set.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

internal class MetadataPartsCallback(
    private val presenter: PeltedorLayerPresenter
) : (List<Pair<Int, Float>>) -> Unit {
    override fun invoke(metadataParts: List<Pair<Int, Float>>) {
        presenter.onMetadataPartsReady?.invoke(metadataParts)
    }
}
