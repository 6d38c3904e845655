/*
 * Releases every value in the map; each value must be a LayerImageView or the cast throws.
 */
package com.fentavio.peltedor.verticalfeed.layer

import peltedor.layer.callbacks.LayerImageView

internal object ReleaseAllPlayersAction : (Map<*, *>) -> Unit {
    override fun invoke(data: Map<*, *>) {
        data.values.forEach {
            (it as LayerImageView).release()
        }
    }
}
