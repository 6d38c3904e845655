/*
 * On invoke, releases every layer image view held as a value in the map and ignores the keys, so
 * an empty map releases nothing.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

import peltedor.layer.callbacks.LayerImageView

internal object ValueReleaseAction : Function1<Map<*, LayerImageView>, Unit> {
    override fun invoke(map: Map<*, LayerImageView>) {
        map.values.forEach { it.release() }
    }
}
