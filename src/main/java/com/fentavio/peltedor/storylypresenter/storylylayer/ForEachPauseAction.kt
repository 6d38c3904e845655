/*
 * Singleton action that pauses every image view in a component map.
 */
package com.fentavio.peltedor.storylypresenter.storylylayer

import com.fentavio.peltedor.StoryComponent
import peltedor.layer.callbacks.LayerImageView

internal object ForEachPauseAction : (Map<StoryComponent, LayerImageView>) -> Unit {
    override fun invoke(view: Map<StoryComponent, LayerImageView>) {
        // Keys are unused; an empty map does nothing.
        view.values.forEach { it.pause() }
    }
}
