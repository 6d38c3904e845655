/*
 * Forwards a list of (Int, Float) pairs to the container's onMetadataPartsReady callback; when
 * that callback is null, nothing happens.
 */
package com.fentavio.peltedor.verticalfeed.layer

import kotlin.Pair

internal class MetadataPartsHandler(
    private val feed: LayerContainer,
) : (List<Pair<Int, Float>>) -> Unit {

    override fun invoke(parts: List<Pair<Int, Float>>) {
        feed.onMetadataPartsReady?.invoke(parts)
    }
}
